/*
 * Reuses the XML tokenizer and completion builder unchanged, supplying HTML tag and attribute
 * names through the getTags and getAttributes hooks. getCompletionItems therefore offers these
 * lists as tags and as name="" attributes. isWordPart drops ':' and '.' from the XML word
 * characters. Because of this, tag and attribute names stop at those characters when highlighting,
 * and a completion prefix such as "a.b" is only "b".
 */
package com.welvaria.editor.langs.html;

import com.welvaria.editor.langs.xml.XmlLanguage;

/**
 * HTML: markup highlighted like XML, completing HTML tags and attributes.
 */
public class HTMLLanguage extends XmlLanguage {

    private static final String[] TAGS = {
            "html", "head", "title", "meta", "link", "style", "script", "body", "div", "span", "p", "a",
            "img", "br", "hr", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "table", "thead",
            "tbody", "tr", "th", "td", "form", "input", "button", "select", "option", "textarea", "label",
            "header", "footer", "nav", "section", "article", "main", "pre", "code", "strong", "em",
            "iframe", "video", "audio", "canvas"
    };
    private static final String[] ATTRIBUTES = {
            "id", "class", "style", "href", "src", "alt", "title", "type", "name", "value", "width",
            "height", "charset", "content", "rel", "target", "onclick", "placeholder", "action", "method",
            "lang", "disabled", "checked"
    };

    @Override
    protected String[] getTags() {
        return TAGS;
    }

    @Override
    protected String[] getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-';
    }
}
