package com.welvaria.editor.widget.schemes;

import com.welvaria.editor.widget.EditorColorScheme;

/**
 * Markup colours (tags, attributes, values, comments, brackets) in mid tones that read on light and dark
 * backgrounds.
 */
public class XmlScheme extends EditorColorScheme {

    public XmlScheme() {
        setColor(HTML_TAG, 0xff3f8ad8);
        setColor(ATTRIBUTE_NAME, 0xff9c6ad8);
        setColor(LITERAL, 0xff4e9a3c);
        setColor(COMMENT, 0xff8c8c8c);
        setColor(OPERATOR, 0xff3f8ad8);
    }
}
