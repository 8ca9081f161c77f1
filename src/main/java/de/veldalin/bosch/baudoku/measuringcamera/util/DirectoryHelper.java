package de.veldalin.bosch.baudoku.measuringcamera.util;

import java.io.File;

public class DirectoryHelper {

	/**
	 * Deletes the file at path; a null path or a missing file is left as it is.
	 */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.exists() && file.delete();
	}
}
