/*
 * Colours one line of Java at a time by scanning it left to right into tokens and writing each
 * token's colour slot into the caller's array. The only state carried from line to line is whether
 * a block comment is still open. Completion offers the fixed keyword list, each item marked
 * "Keyword".
 */
package com.welvaria.editor.langs.java;

import com.welvaria.editor.data.CompletionItem;
import com.welvaria.editor.interfaces.EditorLanguage;
import com.welvaria.editor.widget.EditorColorScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Java: keywords, comments, strings, chars and numbers.
 */
public class JavaLanguage implements EditorLanguage {

    private static final String[] KEYWORDS = {
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
            "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
            "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
            "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
            "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
            "volatile", "while", "var", "true", "false", "null"
    };
    private static final Set<String> KEYWORD_SET = new HashSet<>(Arrays.asList(KEYWORDS));

    /** state: inside a block comment */
    private static final int IN_COMMENT = 1;

    @Override
    public int tokenize(CharSequence line, int state, int[] slots) {
        int len = line.length();
        int i = 0;
        while (i < len) {
            int start = i;
            char c = line.charAt(i);
            int slot;
            if (state == IN_COMMENT) {
                while (i < len && !(line.charAt(i) == '*' && i + 1 < len && line.charAt(i + 1) == '/')) i++;
                if (i < len) {
                    i += 2;
                    state = 0;
                }
                slot = EditorColorScheme.COMMENT;
            } else if (c == '/' && i + 1 < len && line.charAt(i + 1) == '/') {
                i = len;
                slot = EditorColorScheme.COMMENT;
            } else if (c == '/' && i + 1 < len && line.charAt(i + 1) == '*') {
                i += 2;
                state = IN_COMMENT;
                slot = EditorColorScheme.COMMENT;
            } else if (c == '"' || c == '\'') {
                // up to the closing quote, skipping escapes, or to the line's end
                i++;
                while (i < len && line.charAt(i) != c) i += line.charAt(i) == '\\' ? 2 : 1;
                // E.g. for "a\"b" the loop steps over the escape pair and stops on the closing
                // quote, which the +1 includes; a trailing backslash can push i past len, which
                // min caps.
                i = Math.min(i + 1, len);
                slot = EditorColorScheme.LITERAL;
            } else if (Character.isDigit(c)) {
                while (i < len && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '.' || line.charAt(i) == '_')) i++;
                // Digits followed by letters, dots and underscores form one token, so 0x1F, 1_000
                // and 3.5f are each a single number.
                slot = EditorColorScheme.NUMBER;
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < len && Character.isJavaIdentifierPart(line.charAt(i))) i++;
                // Whole identifiers are looked up, so "integer" stays an identifier although it
                // begins with "int".
                slot = KEYWORD_SET.contains(line.subSequence(start, i).toString())
                        ? EditorColorScheme.KEYWORD : EditorColorScheme.IDENTIFIER;
            } else if (Character.isWhitespace(c)) {
                i++;
                slot = EditorColorScheme.TEXT_NORMAL;
            } else {
                i++;
                slot = EditorColorScheme.OPERATOR;
            }
            // Every branch moves i forward, so each char of the line gets exactly one slot; slots
            // must hold at least len entries.
            Arrays.fill(slots, start, i, slot);
        }
        return state;
    }

    @Override
    public List<CompletionItem> getCompletionItems() {
        List<CompletionItem> items = new ArrayList<>();
        for (String k : KEYWORDS) items.add(new CompletionItem(k, "Keyword"));
        return items;
    }
}
