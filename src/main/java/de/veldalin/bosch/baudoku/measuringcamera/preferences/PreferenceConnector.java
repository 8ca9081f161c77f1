/*
 * Every read and write opens the same private, named SharedPreferences file through the given
 * context, so callers share its entries key by key.
 */
package de.veldalin.bosch.baudoku.measuringcamera.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences file, kept apart from the default shared preferences that the
 * settings screen writes.
 */
public class PreferenceConnector {

	/**
	 * Naming the file gives these entries a store of their own.
	 */
	private static final String PREF_NAME = "TOOLBOX_PREFERENCES";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean readBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void writeBoolean(Context context, String key, boolean value) {
		// commit writes synchronously, so the value is on disk before the call returns.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static String readString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void writeString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * After removal, the read methods return the caller's default for this key.
	 */
	public static void deleteEntry(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
}
