/*
 * Runs the construction documents preference screen from an XML resource, with a centered custom
 * action bar title, an imprint link, a language picker and a version footer. Choosing a different
 * locale stores it, applies it and restarts the activity. While resumed, the screen listens to its
 * shared preferences and copies the info and help switches into the values kept through
 * PreferenceConnector. A change to the help switch also clears the per-screen help entries.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.ActivityHelper;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.helper.PageDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.preferences.PreferenceConnector;

import java.util.Locale;

/**
 * Setting options for the construction documents
 */
public class Settings extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_preferences);
        // Preferences must be loaded before initUI, which looks up the terms and locale entries by
        // key.
        addPreferencesFromResource(R.xml.construction_documents_settings);
        initUI();
    }

    /**
     * Initializes UI components
     */
    private void initUI() {
        com.actionbarsherlock.app.ActionBar PreActionBar = this.getSupportActionBar();
        // Wraps the custom title view and centers it in the action bar.
        com.actionbarsherlock.app.ActionBar.LayoutParams customLayoutParams =
            new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            );
        PreActionBar.setHomeButtonEnabled(false);
        PreActionBar.setDisplayShowHomeEnabled(false);
        PreActionBar.setDisplayShowTitleEnabled(false);
        // The home icon and the standard title are hidden, so only the view from setCustomTitle
        // shows.
        PreActionBar.setDisplayShowCustomEnabled(true);
        String title = getString(R.string.title_settings);
        PreActionBar.setCustomView(setCustomTitle(title), customLayoutParams);

        // Link to the imprint page
        final Preference termsPreference = findPreference("terms");
        termsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Locale locale = LocaleDelegate.getPreferenceLocale(Settings.this);
                // The imprint address depends on the preferred locale, which is read when the
                // entry is tapped, not when the screen opens.
                String toolboximpresssum = PageDelegate.getUrl(locale, PageDelegate.IMPRINT);
                intent.setData(Uri.parse(toolboximpresssum));
                startActivity(intent);
                return false;
            }
        });

        // Shorten a long language title
        Preference languagePreference = findPreference("locale");
        int maxLength = 25;
        CharSequence title2 = languagePreference.getTitle();
        int titleLength = title2.length();
        CharSequence newTitle;
        // Titles of 25 characters or more keep their first 22 characters and gain "...", so a
        // 30-character title ends up 25 characters long; shorter titles stay as they are.
        if (titleLength >= maxLength) {
            newTitle = title2.subSequence(0, maxLength - 3) + "...";
            languagePreference.setTitle(newTitle);
        }

        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean restartFlag = false;
                String localeId = (String) newValue;
                Locale locale = LocaleDelegate.createLocaleFromId(localeId);
                // The locale is saved, applied to the configuration and followed by a restart only
                // when it differs from the stored one.
                if (!LocaleDelegate.isPreferenceLocale(Settings.this, locale)) {
                    LocaleDelegate.setPreferenceLocale(Settings.this, locale);
                    LocaleDelegate.updateConfiguration(Settings.this, locale);
                    ActivityHelper.restart(Settings.this);
                    restartFlag = true;
                }
                // Returning false for the locale already in use tells the preference framework not
                // to persist the value; true lets the new choice be saved.
                return restartFlag;
            }
        });

        // Set Version number in footer
        TextView versionTextView = (TextView) findViewById(R.id.version_no);
        // Falls back to the text unknown when no version has been stored.
        String versionNumber = PreferenceConnector.readString(this, "TOOLBOX_VERSION", "unknown");
        versionTextView.setText(versionNumber);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The home item closes the screen, and any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Sets custom title to action bar
     * @param title Title of the action bar
     * @return view of action bar
     */
    private View setCustomTitle(String title) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; setCustomView attaches the returned view.
        final TextView textViewTitle = (TextView) inflater.inflate(R.layout.actionbar_title, null);
        textViewTitle.setText(title);
        return textViewTitle;
    }

    @Override
    public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
        // Switch values are read with a default of true and copied under the BAUDOKU_INFO and
        // BAUDOKU_HELP keys.
        if(key.equals(getString(R.string.key_app_start_info_construction_documents))) {
            PreferenceConnector.writeBoolean(this, "BAUDOKU_INFO", sharedPreferences.getBoolean(key, true));
        }
        else if(key.equals(getString(R.string.key_show_help_always))) {
            PreferenceConnector.writeBoolean(this, "BAUDOKU_HELP", sharedPreferences.getBoolean(key, true));
            // Deletes the per-screen help entries, including the key ReportSettings returns as its
            // settings key, every time the help switch changes.
            PreferenceConnector.deleteEntry(this, "BAUDOKU_HELP_PROJECT");
            PreferenceConnector.deleteEntry(this, "BAUDOKU_HELP_REPORT");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so changes are copied only while this
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
