package de.veldalin.bosch.baudoku.measuringcamera.dto;

import android.graphics.Bitmap;

import java.io.File;

/**
 * A photo of the measuring camera: the loaded (measured) bitmap and the path of the original.
 */
public class RecordedImage {

	private final Bitmap bitmap;
	private final String path;

	public RecordedImage(Bitmap bitmap, String path) {
		this.bitmap = bitmap;
		this.path = path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return the file name with its extension
	 */
	public String getName() {
		return new File(path).getName();
	}

	/**
	 * @return the file name without its extension
	 */
	public String getCleanName() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}
}
