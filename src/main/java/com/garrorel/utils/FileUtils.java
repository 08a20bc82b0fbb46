/*
 * Reads whole text files from assets, raw resources or the file system as UTF-8 strings through
 * one stream-draining helper, and deletes or prepares paths on disk.
 */
package com.garrorel.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public static String readAssetTextFile(Context context, String name) throws IOException {
		return readStream(context.getAssets().open(name));
	}

	public static String readFile(String path) throws IOException {
		return readStream(new FileInputStream(path));
	}

	public static String readRawTextFile(Context context, int resId) {
		try {
			return readStream(context.getResources().openRawResource(resId));
		} catch (IOException e) {
			// Wraps the checked IOException so callers need no try block.
			throw new RuntimeException(e);
		}
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void deleteFile(String path) {
		deleteRecursive(new File(path));
	}

	private static void deleteRecursive(File file) {
		// listFiles returns null for a plain file or an unreadable directory, so recursion stops
		// there and only delete runs.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		// Children go first because File.delete fails on a non-empty directory. A failed delete is
		// not reported.
		file.delete();
	}

	/** Creates the parent directories of a file path. */
	public static void checkDir(String filename) {
		// filename must include a directory part, since getParentFile is null for a bare name.
		new File(filename).getParentFile().mkdirs();
	}

	private static String readStream(InputStream in) throws IOException {
		// try-with-resources closes the stream passed in, so callers never close it themselves.
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) > 0)
				out.write(buffer, 0, count);
			// Decodes the whole buffer at once, so a multi-byte character split across two reads
			// stays intact.
			return out.toString("UTF-8");
		}
	}
}
