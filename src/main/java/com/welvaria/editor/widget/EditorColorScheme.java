package com.welvaria.editor.widget;

import android.util.SparseIntArray;

/**
 * Colours of a CodeEditor by slot id. The base class is a light scheme; subclasses set their own
 * defaults in their constructors.
 */
public class EditorColorScheme {

    // ---- view colours ----
    /** the line between the line numbers and the text */
    public static final int LINE_DIVIDER = 1;
    /** line numbers */
    public static final int LINE_NUMBER = 2;
    /** behind the line numbers, over the background */
    public static final int LINE_NUMBER_BACKGROUND = 3;
    /** the underline of the input method's composing text */
    public static final int COMPOSING_UNDERLINE = 4;
    /** the caret line's number */
    public static final int LINE_NUMBER_CURRENT = 5;
    /** behind selected text, painted at a third of its alpha */
    public static final int SELECTED_TEXT_BACKGROUND = 6;
    /** the caret */
    public static final int SELECTION_INSERT = 7;
    /** the handles at the ends of a selection */
    public static final int SELECTION_HANDLE = 8;
    /** the tint over the caret line */
    public static final int CURRENT_LINE = 9;
    /** the whole background, also of the completion list */
    public static final int WHOLE_BACKGROUND = 19;
    /** plain text */
    public static final int TEXT_NORMAL = 20;

    // ---- token colours ----
    public static final int COMMENT = 21;
    public static final int OPERATOR = 23;
    public static final int NUMBER = 24;
    /** strings, chars and attribute values */
    public static final int LITERAL = 25;
    public static final int IDENTIFIER = 26;
    public static final int KEYWORD = 27;
    public static final int HTML_TAG = 28;
    public static final int ATTRIBUTE_NAME = 29;

    private final SparseIntArray colors = new SparseIntArray();

    public EditorColorScheme() {
        setColor(LINE_DIVIDER, 0xffdddddd);
        setColor(LINE_NUMBER, 0xff808080);
        setColor(LINE_NUMBER_BACKGROUND, 0xfff0f0f0);
        setColor(COMPOSING_UNDERLINE, 0xff000000);
        setColor(LINE_NUMBER_CURRENT, 0xff333333);
        setColor(SELECTED_TEXT_BACKGROUND, 0xff2196f3);
        setColor(SELECTION_INSERT, 0xff2196f3);
        setColor(SELECTION_HANDLE, 0xff2196f3);
        setColor(CURRENT_LINE, 0x10000000);
        setColor(WHOLE_BACKGROUND, 0xffffffff);
        setColor(TEXT_NORMAL, 0xff333333);
        setColor(COMMENT, 0xffa8a8a8);
        setColor(OPERATOR, 0xff0066d6);
        setColor(NUMBER, 0xff008080);
        setColor(LITERAL, 0xff008000);
        setColor(IDENTIFIER, 0xff333333);
        setColor(KEYWORD, 0xff2196f3);
        setColor(HTML_TAG, 0xff2196f3);
        setColor(ATTRIBUTE_NAME, 0xff9c27b0);
    }

    public void setColor(int id, int color) {
        colors.put(id, color);
    }

    public int getColor(int id) {
        return colors.get(id);
    }
}
