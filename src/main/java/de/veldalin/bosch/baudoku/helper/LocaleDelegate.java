/*
 * Static helpers around locales written as "language_country" ids. They convert between ids and
 * Locale objects, limit a locale to the ids listed in a settings array with en_GB as fallback,
 * save it in the default SharedPreferences and apply it to the resources configuration. Saving
 * writes the id and separate language and country keys; the readers here use only the separate
 * keys.
 */
package de.veldalin.bosch.baudoku.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import de.veldalin.bosch.baudoku.R;

import java.util.Locale;

public class LocaleDelegate {

    private static final String PREFERENCES_KEY_LOCALE = "locale";
    private static final String PREFERENCES_KEY_LANGUAGE = "language";
    private static final String PREFERENCES_KEY_COUNTRY = "country";

    /**
     * Splits at the first underscore: "en_GB" gives ("en", "GB"), "zh_Hans_CN" gives ("zh",
     * "Hans_CN"), and "de" throws.
     */
    public static Locale createLocaleFromId(String localeId) {

        int dividerIndex = localeId.indexOf("_");
        if (dividerIndex == -1) {
            throw new IllegalArgumentException("locale id has a wrong format : " + localeId);
        }

        String language = localeId.substring(0, dividerIndex);
        String country = localeId.substring(dividerIndex + 1, localeId.length());
        return new Locale(language, country);

    }

    /**
     * Always writes the underscore, so a language-only Locale("de") gives "de_", which
     * createLocaleFromId turns back into ("de", "").
     */
    public static String createIdFromLocale(Locale locale) {

        StringBuffer resultBuffer = new StringBuffer();
        // <language>_<country>
        resultBuffer.append(locale.getLanguage());
        resultBuffer.append('_');
        resultBuffer.append(locale.getCountry());

        return resultBuffer.toString();
    }

    /**
     * Prueft ob es sich um eine Sprache handelt, die in der App unterstuetzt
     * wird. Andernfalls wird immer eine Default-Sprache ausgewaehlt, Englisch
     * (en_GB).
     */
    public static Locale getAcceptedLocale(Context context, Locale locale) {

        // Ids are compared as exact strings, so only language and country count; on a match the
        // given instance is returned unchanged.
        String[] acceptedLocaleIds = context.getResources().getStringArray(R.array.settings_languages_values);
        String localeId = createIdFromLocale(locale);
        for (String acceptedLocaleId : acceptedLocaleIds) {
            if (localeId.equals(acceptedLocaleId)) {
                return locale;
            }
        }

        // Every id not in the array, such as "de_" from a locale without a country, falls back to
        // this locale.
        locale = new Locale("en", "GB");

        return locale;

    }

    public static void setPreferenceLocale(Context context, Locale locale) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // Stored as an id too, but the getters in this class read only the two keys below.
        preferencesEditor.putString(PREFERENCES_KEY_LOCALE, createIdFromLocale(locale));
        preferencesEditor.putString(PREFERENCES_KEY_LANGUAGE, locale.getLanguage());
        preferencesEditor.putString(PREFERENCES_KEY_COUNTRY, locale.getCountry());
        // commit writes synchronously; its success flag is ignored.
        preferencesEditor.commit();

    }

    public static Locale getPreferenceLocale(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preferencesLanguage = preferences.getString(PREFERENCES_KEY_LANGUAGE, null);
        String preferencesCountry = preferences.getString(PREFERENCES_KEY_COUNTRY, null);
        Locale locale = null;
        // Null unless both keys were saved, which only setPreferenceLocale does here.
        if (preferencesLanguage != null && preferencesCountry != null) {
            locale = new Locale(preferencesLanguage, preferencesCountry);
        }
        return locale;

    }

    public static boolean isPreferenceLocale(Context context, Locale locale) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys fall back to the device default, so with nothing saved, the device locale
        // counts as the preference.
        String preferencesLanguage = preferences.getString(PREFERENCES_KEY_LANGUAGE, Locale.getDefault().getLanguage());
        String preferenceCountry = preferences.getString(PREFERENCES_KEY_COUNTRY, Locale.getDefault().getCountry());
        return locale.getLanguage().equals(preferencesLanguage) && locale.getCountry().equals(preferenceCountry);

    }

    public static boolean configurationLocaleChanged(Context context, Locale locale) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Locale.equals also compares the variant, so locales that differ only there count as
        // changed.
        return !locale.equals(configuration.locale);

    }

    public static void updateConfiguration(Context context, Locale locale) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Skips the update when nothing changed; the copy leaves the current Configuration object
        // unchanged.
        if (!locale.equals(configuration.locale)) {
            Configuration newConfiguration = new Configuration(configuration);
            newConfiguration.locale = locale;
            resources.updateConfiguration(newConfiguration, resources.getDisplayMetrics());
        }

    }

    /**
     * The locale the resources use now, as set by updateConfiguration or by the system.
     */
    public static Locale getConfigurationLocale(Context context) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        return configuration.locale;

    }

}
