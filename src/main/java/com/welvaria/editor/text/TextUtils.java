package com.welvaria.editor.text;

public class TextUtils {

    /**
     * Whether ch starts an emoji: the high surrogates 0xD83C to 0xD83E lead the emoji planes, so
     * the emoji takes this char and the next (or four chars for flags and modifiers).
     */
    public static boolean isEmoji(char ch) {
        return ch >= 0xd83c && ch <= 0xd83e;
    }
}
