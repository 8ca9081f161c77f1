/*
 * Reads the default display's size in pixels through the activity's window manager and returns the
 * width and then the height.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenHelper {

	/**
	 * @return {width, height} of the screen in pixels
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
