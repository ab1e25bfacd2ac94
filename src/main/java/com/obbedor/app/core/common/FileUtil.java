package com.obbedor.app.core.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. None of them throws: a failure is logged and reported by the return value.
 */
public class FileUtil {

	public static Boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Deletes the file at path. True when the file is gone afterwards, also when it never existed.
	 */
	public static boolean deleteFile(String path) {
		if (path == null)
			return false;
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	public static boolean delete(String path) {
		return deleteFile(path);
	}

	/**
	 * Copies source over target, creating target's folder when needed. False when the copy failed.
	 */
	public static boolean copyFile(File source, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File folder = target.getParentFile();
			if (folder != null && !folder.exists())
				folder.mkdirs();
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			LogUtil.error("FileUtil", "copy failed: " + e.getMessage());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
