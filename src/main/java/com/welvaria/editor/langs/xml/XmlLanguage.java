/*
 * Highlights XML a line at a time with a small state machine. Outside tags, text runs up to the
 * next '<'. A '<' colours the tag name and switches to IN_TAG, where attribute names, quoted
 * values and punctuation are coloured until '>'. "<!--" switches to IN_COMMENT until "-->". The
 * returned state carries an open tag or comment into the next line. Subclasses supply other names
 * through getTags and getAttributes, which getCompletionItems turns into tag and attribute
 * entries.
 */
package com.welvaria.editor.langs.xml;

import com.welvaria.editor.data.CompletionItem;
import com.welvaria.editor.interfaces.EditorLanguage;
import com.welvaria.editor.widget.EditorColorScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * XML: tags, attributes, values and comments; completes Android layout and manifest names.
 */
public class XmlLanguage implements EditorLanguage {

    private static final String[] TAGS = {
            "manifest", "application", "activity", "service", "receiver", "provider", "uses-permission",
            "intent-filter", "action", "category", "data", "meta-data", "resources", "string", "color",
            "dimen", "style", "item", "LinearLayout", "RelativeLayout", "FrameLayout", "ScrollView",
            "HorizontalScrollView", "TextView", "EditText", "Button", "ImageView", "ImageButton",
            "CheckBox", "Switch", "ProgressBar", "SeekBar", "ListView", "WebView", "View", "include",
            "merge", "selector", "shape", "solid", "corners", "stroke", "vector", "path"
    };
    private static final String[] ATTRIBUTES = {
            "xmlns:android", "android:id", "android:layout_width", "android:layout_height",
            "android:layout_weight", "android:layout_margin", "android:layout_gravity", "android:padding",
            "android:gravity", "android:orientation", "android:text", "android:textSize",
            "android:textColor", "android:background", "android:src", "android:visibility", "android:name",
            "android:label", "android:icon", "android:theme", "android:hint", "android:color", "name",
            "version", "encoding", "package"
    };

    /** states: inside a comment, inside a tag (after its name) */
    private static final int IN_COMMENT = 1, IN_TAG = 2;

    /**
     * Hook for subclasses; getCompletionItems reads the tag names through it rather than the
     * field.
     */
    protected String[] getTags() {
        return TAGS;
    }

    protected String[] getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public int tokenize(CharSequence line, int state, int[] slots) {
        int len = line.length();
        int i = 0;
        while (i < len) {
            int start = i;
            char c = line.charAt(i);
            int slot;
            if (state == IN_COMMENT) {
                // Without "-->" on this line the rest is comment and IN_COMMENT carries on;
                // otherwise the scan resumes just past the three chars.
                int end = indexOf(line, "-->", i);
                i = end < 0 ? len : end + 3;
                if (end >= 0) state = 0;
                slot = EditorColorScheme.COMMENT;
            } else if (startsWith(line, "<!--", i)) {
                i += 4;
                state = IN_COMMENT;
                slot = EditorColorScheme.COMMENT;
            } else if (state == IN_TAG) {
                if (c == '"' || c == '\'') {
                    // A value ends at the next matching quote; without one the rest of the line is
                    // the value and IN_TAG carries on to the next line.
                    int end = indexOf(line, String.valueOf(c), i + 1);
                    i = end < 0 ? len : end + 1;
                    slot = EditorColorScheme.LITERAL;
                } else if (isWordPart(c)) {
                    while (i < len && isWordPart(line.charAt(i))) i++;
                    slot = EditorColorScheme.ATTRIBUTE_NAME;
                } else if (Character.isWhitespace(c)) {
                    i++;
                    slot = EditorColorScheme.TEXT_NORMAL;
                } else {
                    // Only '>' closes the tag, so in "/>" the '/' is a plain operator and the '>'
                    // ends the state.
                    if (c == '>') state = 0;
                    i++;
                    slot = EditorColorScheme.OPERATOR;
                }
            } else if (c == '<') {
                // "<", "</", "<?" or "<!" then the tag name
                i++;
                // E.g. "</item>" gives "</" as operator and "item" as tag name; the '>' is then
                // coloured in IN_TAG and ends the tag.
                if (i < len && "/?!".indexOf(line.charAt(i)) >= 0) i++;
                Arrays.fill(slots, start, i, EditorColorScheme.OPERATOR);
                // start moves past the operator chars so the fill below colours only the name; a
                // '<' with no name after it still enters IN_TAG.
                start = i;
                while (i < len && isWordPart(line.charAt(i))) i++;
                state = IN_TAG;
                slot = EditorColorScheme.HTML_TAG;
            } else {
                while (i < len && line.charAt(i) != '<') i++;
                slot = EditorColorScheme.TEXT_NORMAL;
            }
            Arrays.fill(slots, start, i, slot);
        }
        return state;
    }

    @Override
    public List<CompletionItem> getCompletionItems() {
        List<CompletionItem> items = new ArrayList<>();
        for (String tag : getTags()) items.add(new CompletionItem(tag, "Tag"));
        // attributes commit name="" with the caret between the quotes
        for (String attr : getAttributes())
            items.add(new CompletionItem(attr, attr + "=\"\"", "Attribute").shiftCount(1));
        return items;
    }

    @Override
    public boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':' || c == '.';
    }

    private static boolean startsWith(CharSequence s, String prefix, int at) {
        // False when the prefix would run past the end, so callers may test any index up to the
        // length.
        if (at + prefix.length() > s.length()) return false;
        for (int k = 0; k < prefix.length(); k++) if (s.charAt(at + k) != prefix.charAt(k)) return false;
        return true;
    }

    private static int indexOf(CharSequence s, String what, int from) {
        // Tries each start from from on; returns -1 when what does not occur at or after from.
        for (int k = from; k + what.length() <= s.length(); k++) if (startsWith(s, what, k)) return k;
        return -1;
    }
}
