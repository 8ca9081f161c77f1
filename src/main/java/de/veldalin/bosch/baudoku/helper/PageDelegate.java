/*
 * Builds the address of an embedded web page from a fixed base, a fixed device value, a page name
 * and a locale id. For Locale("de", "DE") and TOOLS it gives URL_BASE followed by
 * "?d=android&p=tools&l=de_DE". The page value is inserted as given, without encoding.
 */
package de.veldalin.bosch.baudoku.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class PageDelegate {

    // Page
    public static String TOOLS = "tools";
    public static String DEALERS = "dealers";
    public static String CONTACT = "contact";
    public static String SERVICE = "service";
    public static String IMPRINT = "imprint";

    private static String URL_BASE = "http://m.acme-tools.example/embedded.html";

    private static String URL_DEVICE = "android";

    public static String getUrl(Context context, String page) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Uses the locale the resources currently apply, such as one set by
        // LocaleDelegate.updateConfiguration.
        String url = getUrl(configuration.locale, page);
        return url;
    }

    public static String getUrl(Locale locale, String page) {

        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append(URL_BASE).append('?');

        // d=<device>
        resultBuffer.append("d=").append(URL_DEVICE).append('&');

        // p=<page>
        resultBuffer.append("p=").append(page).append('&');

        // l=<locale>
        String localeId = LocaleDelegate.createIdFromLocale(locale);
        // The id always contains an underscore, so a locale without a country ends the address in
        // "l=de_".
        resultBuffer.append("l=").append(localeId);

        String url = resultBuffer.toString();
        return url;

    }

}
