/*
 * Sorts the country of the locale saved in preferences into fixed regional groups of two-letter
 * codes. The country is read once in the constructor, so an existing instance does not see later
 * changes to the saved locale.
 */
package de.veldalin.bosch.baudoku.helper;

import android.content.Context;

import java.util.Arrays;

public class Country {

    private static final String[] MEA = {
            "AE", "AO", "EG", "IN", "IQ", "JO", "KW", "LY",
            "OM", "PK", "QA", "SA", "SY", "DZ", "LB", "MA",
            "TN", "BH", "YE", "SO", "ER", "SD", "TD", "MR",
            "EH", "AU", "NZ" };
    private static final String[] BNA = { "CA", "US", "MX" };
    private static final String[] RLA = { "BZ", "CR", "SV", "GT", "HN", "NI", "PA", "DO", "MQ", "GP",
            "AR", "BO", "BR", "CL", "EC", "GY", "CO", "PY", "PE", "SR",
            "UY", "VE" };

    private String country;

    public Country(Context context) {
        // Needs a saved language and country, since getPreferenceLocale returns null otherwise.
        country = LocaleDelegate.getPreferenceLocale(context).getCountry();
    }

    public boolean isDECountry() {
        return "DE".equals(country);
    }

    /**
     * Exact, case-sensitive match; the code is upper case because Locale stores countries that
     * way.
     */
    public boolean isMEACountry() {
        return Arrays.asList(MEA).contains(country);
    }

    public boolean isBNACountry() {
        return Arrays.asList(BNA).contains(country);
    }

    public boolean isRLACountry() {
        return Arrays.asList(RLA).contains(country);
    }

}
