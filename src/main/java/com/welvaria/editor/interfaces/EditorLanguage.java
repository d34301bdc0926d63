package com.welvaria.editor.interfaces;

import com.welvaria.editor.data.CompletionItem;

import java.util.List;

/**
 * What the editor needs from a language: token colours per line and the completion words.
 */
public interface EditorLanguage {

    /**
     * Fills slots[0, line.length()) with EditorColorScheme slot ids.
     *
     * @param state the state returned for the previous line, 0 for the first
     * @return the state at the end of this line (e.g. inside a block comment)
     */
    int tokenize(CharSequence line, int state, int[] slots);

    /**
     * The words offered while typing; the editor filters them by the typed prefix.
     */
    List<CompletionItem> getCompletionItems();

    /**
     * Whether c belongs to a word that completion looks at.
     */
    default boolean isWordPart(char c) {
        return Character.isJavaIdentifierPart(c);
    }
}
