package de.veldalin.bosch.baudoku.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Contains settings for the usage rating.
 * 
 */
public class RatingCondition {
    /**
     * Number of usages before rating should be displayed.
     */
    private static final int RATING_TIMES = 5;
    /**
     * Name of the preference.
     */
    private static final String SHARED_PREFERENCES_NAME = "rating";
    /**
     * The token of the application version.
     */
    private static final String TOKEN_APP_VERSION = "app.version";
    /**
     * The token of usage count.
     */
    private static final String TOKEN_APP_USED = "user.app_used";
    /**
     * The token of the rated state.
     */
    private static final String TOKEN_RATED = "user.rated";

    /**
     * Checks if this should be displayed.
     * 
     * @param context
     *            the context of this application.
     * @return {@code true} if the rating should be displayed. {@code false}
     *         otherwise.
     * 
     */
    public static boolean matches(final Context context) {

        // All three methods share this preferences file and its keys.
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        String currentVersion = null;
        String oldVersion = null;
        // Check for application version
        try {
            // If the package is not found, currentVersion stays null, versionChanged is false and
            // null is stored as the version.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("de.veldalin.bosch.baudoku", 0);
            currentVersion = packageInfo.versionName;
            // On first run the stored version defaults to the current one, so a fresh install
            // counts as no change.
            oldVersion = sp.getString(TOKEN_APP_VERSION, currentVersion);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        int appUsed = sp.getInt(TOKEN_APP_USED, 0);
        boolean isRated = sp.getBoolean(TOKEN_RATED, false);
        boolean versionChanged = currentVersion != null && !currentVersion.equals(oldVersion);

        // reset the rating state if a new version is installed
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(TOKEN_APP_VERSION, currentVersion);
        if (versionChanged) {
            ed.putBoolean(TOKEN_RATED, false);
            // After an update the count is set to the threshold, so later checks keep returning
            // true until deactivate() is called.
            ed.putInt(TOKEN_APP_USED, RATING_TIMES);
        }
        ed.commit();

        // Uses the values read before the edit. True when the version changed, or when not yet
        // rated and used at least 5 times; e.g. 4 uses gives false, 5 gives true.
        return (isRated || appUsed < RATING_TIMES) && !versionChanged ? false : true;
    }

    /**
     * Adds an increased usage count.
     * 
     * @param context
     *            the current context of this application.
     */
    public static void addCount(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(TOKEN_APP_USED, sp.getInt(TOKEN_APP_USED, 0) + 1);
        // No upper limit; the count keeps growing past RATING_TIMES.
        ed.commit();
    }

    /**
     * Deactivates the rating dialog.
     * 
     * @param context
     *            the current context of application.
     */
    public static void deactivate(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(TOKEN_RATED, true);
        ed.commit();
    }
}
