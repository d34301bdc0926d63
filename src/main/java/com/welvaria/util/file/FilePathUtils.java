/*
 * Copies a content Uri into a file in the cache's uri_temp folder, named after the Uri's display
 * name, so code that needs a real File can read it.
 */
package com.welvaria.util.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePathUtils {

	/**
	 * 把 Uri 的内容复制到缓存目录下的临时文件（保留原文件名，用完可删），失败时抛出 RuntimeException
	 */
	public static File getPathForUriByTemp(Context context, Uri uri) {
		File dir = new File(context.getCacheDir(), "uri_temp");
		dir.mkdirs();
		// Two Uris with the same display name map to the same file, so a later copy overwrites an
		// earlier one.
		File file = new File(dir, getName(context, uri));
		try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			// openInputStream can return null. Throwing here reaches the catch, which deletes the
			// partly written file before rethrowing.
			if (in == null) throw new IOException("Cannot open " + uri);
			FileUtils.copy(in, out);
		} catch (IOException e) {
			file.delete();
			throw new RuntimeException(e);
		}
		return file;
	}

	// 显示名，查不到时用 Uri 的最后一段
	private static String getName(Context context, Uri uri) {
		String name = null;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Throwable ignored) {
		}
		if (name == null) name = uri.getLastPathSegment();
		if (name == null || name.isEmpty()) name = "temp";
		// getName strips any folder part, so a display name like a/b.txt yields b.txt and the copy
		// stays inside uri_temp.
		return new File(name).getName();
	}
}
