/*
 * Copies a character sequence to the system clipboard as a plain-text clip labeled "text",
 * replacing the current primary clip.
 */
package com.welvaria.util.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class TextUtils {

	/**
	 * 复制文字到剪贴板
	 */
	public static void setCopyText(Context context, CharSequence text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
