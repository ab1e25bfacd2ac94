package com.obbedor.app.core.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs and unpacks the database files exchanged with the server. Archives hold their files under
 * the folder "file/", so an archive made by zip unpacks to destDir + "file/" + name.
 */
public class ZipUtil {
	private static final String ENTRY_FOLDER = "file/";

	/**
	 * Packs every file of folder whose name starts with namePrefix (for example "a" takes "a.db"
	 * and "a.db-journal") into the archive zipPath.
	 */
	public static void zip(String folder, String namePrefix, String zipPath) throws IOException {
		File[] files = new File(folder).listFiles();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			if (files != null) {
				for (File file : files) {
					if (!file.isFile() || !file.getName().startsWith(namePrefix))
						continue;
					out.putNextEntry(new ZipEntry(ENTRY_FOLDER + file.getName()));
					InputStream in = new FileInputStream(file);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Unpacks the archive zipPath into destFolder, keeping the archive's folders. An entry whose
	 * path would leave destFolder is skipped.
	 */
	public static void unzip(String zipPath, String destFolder) throws IOException {
		File dest = new File(destFolder);
		String destPath = dest.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dest, entry.getName());
				if (!target.getCanonicalPath().startsWith(destPath))
					continue;
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				if (target.getParentFile() != null)
					target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
