/*
 * Saves a bitmap as a PNG file after creating any missing parent folders, and wraps an IOException
 * in a RuntimeException.
 */
package com.welvaria.util.bitmap;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

	/**
	 * 以 PNG 写出，父目录不存在时创建；失败时抛出 RuntimeException
	 */
	public static void writeBitmapToFile(Bitmap bitmap, File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
