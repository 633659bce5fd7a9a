/*
 * Deletes the file at the path and reports whether File.delete succeeded.
 */
package com.stream.download;

import java.io.File;

public class FileUtils {

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
