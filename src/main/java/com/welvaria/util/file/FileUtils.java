/*
 * Static file helpers: UTF-8 text and byte reading and writing, recursive delete, suffix and size
 * formatting, a system file picker with its result path, and install and share intents. Reads and
 * writes share the package-visible copy loop, which FilePathUtils also uses. Writers create
 * missing parent folders first through mkParent.
 */
package com.welvaria.util.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件读写、选择、安装与分享。读写失败抛出 RuntimeException
 */
public class FileUtils {

	// ------------------- 读写 ---------------------

	public static String readAssets(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String readString(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 以 UTF-8 写出文本，父目录不存在时创建
	 */
	public static void writeString(File file, String text) {
		writeBytes(file.getAbsolutePath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(String path, byte[] bytes) {
		File file = new File(path);
		mkParent(file);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 复制文件，父目录不存在时创建
	 */
	public static void copyTo(File from, File to) {
		mkParent(to);
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			copy(in, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 删除文件，文件夹连同内容一起删除
	 */
	public static boolean delete(File file) {
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion. Results of the child deletes are ignored, so a folder that still holds
		// anything makes the final delete return false.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	// ------------------- 信息 ---------------------

	/**
	 * 最后一个点之后的文字（小写），没有点时为空串
	 */
	public static String getFileSuffix(File file) {
		String name = file.getName();
		int i = name.lastIndexOf('.');
		// "Photo.JPG" gives "jpg" and "archive.tar.gz" gives "gz". ".bashrc" gives "bashrc",
		// because a leading dot still counts.
		return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * 如 512B、1.50KB、2.00MB
	 */
	public static String formatFileSize(long size) {
		if (size < 1024) return size + "B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size;
		// i starts at -1 because the loop always divides at least once. For example, 1536 divides
		// once to 1.5 with i at 0, giving "1.50KB", and 3145728 divides twice, giving "3.00MB".
		// The bound on i stops the loop at TB.
		int i = -1;
		do {
			value /= 1024;
			i++;
		} while (value >= 1024 && i < units.length - 1);
		return String.format(Locale.ROOT, "%.2f%s", value, units[i]);
	}

	// ------------------- 选择文件 ---------------------

	public static void selectFile(Activity activity, int requestCode) {
		selectFile(activity, requestCode, null);
	}

	/**
	 * 打开系统文件选择器，结果在 onActivityResult(requestCode) 中返回；suffixes 如 ".png"，按 MIME 过滤
	 */
	public static void selectFile(Activity activity, int requestCode, String[] suffixes) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (suffixes != null) {
			List<String> mimes = new ArrayList<>();
			for (String suffix : suffixes) {
				// Each suffix loses all its dots and is lowercased before the lookup, so ".PNG"
				// and "png" map alike. A MIME type that repeats is kept once.
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.replace(".", "").toLowerCase(Locale.ROOT));
				// 有未知类型（如 .hpk）时不过滤
				if (mime == null) {
					mimes = null;
					break;
				}
				if (!mimes.contains(mime)) mimes.add(mime);
			}
			// An empty suffixes array leaves mimes empty, so no filter is added and all types stay
			// selectable.
			if (mimes != null && !mimes.isEmpty()) {
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
			}
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 选择结果的文件路径：file:// 直接取路径；content:// 查真实路径，查不到时为 null
	 */
	public static String getFilePathForIntent(Context context, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) return null;
		if ("file".equals(uri.getScheme())) return uri.getPath();
		String path = queryPath(context, uri);
		return path != null && new File(path).exists() ? path : null;
	}

	private static String queryPath(Context context, Uri uri) {
		try {
			// External storage documents use ids in the form volume:relative path. For the primary
			// volume, the part after the first colon is joined to the external storage root. Other
			// cases fall through to the DATA column query.
			if (DocumentsContract.isDocumentUri(context, uri) && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
				String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int i = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (i >= 0) return cursor.getString(i);
				}
			}
		} catch (Throwable ignored) {
		}
		// Every failed lookup, including a provider exception, ends here with null.
		return null;
	}

	// ------------------- 安装与分享 ---------------------

	/**
	 * 用系统安装器打开 APK
	 */
	public static void installApk(Context context, String path) {
		allowFileUri();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 通过 ACTION_SEND 分享文件
	 */
	public static void shareFile(Context context, String path) {
		allowFileUri();
		File file = new File(path);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileSuffix(file));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mime == null ? "*/*" : mime);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		Intent chooser = Intent.createChooser(intent, file.getName());
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	// file:// 交给其他应用时不让 StrictMode 抛出 FileUriExposedException
	private static void allowFileUri() {
		// Replaces the whole VM policy with an empty one, which also drops any other VM checks set
		// earlier in the process.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	// ------------------- 流 ---------------------

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads until -1 and leaves both streams open, so the callers' try blocks must close them.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static void mkParent(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		// The result of mkdirs isn't checked. If it fails, opening the output stream throws, and
		// the callers rethrow that as a RuntimeException.
		if (parent != null && !parent.exists()) parent.mkdirs();
	}
}
