package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

public class ImageUtils {

	/**
	 * Scales the bitmap so that its longer side is maxSize pixels, keeping its aspect ratio. A
	 * null bitmap stays null.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = (float) maxSize / Math.max(width, height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}

	/**
	 * Shows the image file at path in the view, at most maxSize pixels on its longer side: as the
	 * view's background when asBackground is set, otherwise as its image.
	 */
	public static void setImageViewBackground(ImageView view, String path, int maxSize, boolean asBackground) {
		Bitmap bitmap = getResizedBitmap(ImageHelper.decodeBitmap(path), maxSize);
		if (asBackground) {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		} else {
			view.setImageBitmap(bitmap);
		}
	}
}
