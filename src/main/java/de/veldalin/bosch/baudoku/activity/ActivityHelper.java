package de.veldalin.bosch.baudoku.activity;

import android.app.Activity;
import android.content.Intent;

public class ActivityHelper {

	/**
	 * Starts the activity anew with its own intent and finishes this instance, so a changed
	 * preferred locale shows in the new one.
	 */
	public static void restart(Activity activity) {
		Intent intent = activity.getIntent();
		activity.finish();
		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}
}
