/*
 * Dark colour set for the editor. The base EditorColorScheme constructor runs first and fills
 * every slot with its light defaults. This constructor then overwrites the same nineteen slots
 * through setColor, so no light value is left.
 */
package com.welvaria.editor.widget.schemes;

import com.welvaria.editor.widget.EditorColorScheme;

/**
 * A dark scheme after the Darcula colours.
 */
public class SchemeDarcula extends EditorColorScheme {

    /**
     * A slot id added to the base class but not set here keeps its light default in this scheme,
     * so new slots need a value in both places.
     */
    public SchemeDarcula() {
        setColor(LINE_DIVIDER, 0xff555555);
        setColor(LINE_NUMBER, 0xff606366);
        setColor(LINE_NUMBER_BACKGROUND, 0xff313335);
        setColor(COMPOSING_UNDERLINE, 0xffa9b7c6);
        setColor(LINE_NUMBER_CURRENT, 0xffa4a3a3);
        setColor(SELECTED_TEXT_BACKGROUND, 0xff214283);
        setColor(SELECTION_INSERT, 0xffbbbbbb);
        setColor(SELECTION_HANDLE, 0xffbbbbbb);
        setColor(CURRENT_LINE, 0xff323232);
        setColor(WHOLE_BACKGROUND, 0xff2b2b2b);
        setColor(TEXT_NORMAL, 0xffa9b7c6);
        setColor(COMMENT, 0xff808080);
        setColor(OPERATOR, 0xffa9b7c6);
        setColor(NUMBER, 0xff6897bb);
        setColor(LITERAL, 0xff6a8759);
        setColor(IDENTIFIER, 0xffa9b7c6);
        setColor(KEYWORD, 0xffcc7832);
        setColor(HTML_TAG, 0xffe8bf6a);
        setColor(ATTRIBUTE_NAME, 0xffbababa);
    }
}
