/*
 * Lists the report options stored in the database as preference rows and lets new options be added
 * to that list. During onCreate, initUI reads every option row once through getReportPreferences
 * and places the models in a PreferenceAdapter. addNewField later writes a new row and inserts its
 * model into that same adapter through the infoList field, so initUI must have run first.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.SettingsSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.model.PreferenceModel;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.PreferenceAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportSettings extends SettingsSherlockFragmentActivity {

    /**
     * Kept so addNewField can reach the adapter that initUI installed.
     */
    private ListView infoList;

    @Override
    public int getLayoutId() {
        return R.layout.report_settings;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.report_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    /**
     * Initializes UI elements
     */
    private void initUI() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        infoList = (ListView) findViewById(R.id.info_items_list);

        PreferenceAdapter infoAdapter = new PreferenceAdapter(this, getReportPreferences(), "ReportOption");
        infoList.setAdapter(infoAdapter);
    }

    /**
     * Builds one PreferenceModel per cursor row: column 0 is the id, column 1 goes through
     * getString(String), and columns 2 and 3 become flags that are true only when they hold 1.
     */
    private List<PreferenceModel> getReportPreferences() {
        List<PreferenceModel> list = new ArrayList<PreferenceModel>();
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor options = DbHelper.getAllReportOptions(db);
        String currentText;
        // moveToFirst returns false on an empty cursor, so an empty table yields an empty list and
        // no row is read.
        if (options.moveToFirst()) {
            do {
                currentText = getString(options.getString(1));
                list.add(new PreferenceModel(this,
                                             options.getInt(0),
                                             currentText, // text
                                             options.getInt(2) == 1,
                                             options.getInt(3) == 1
                ));
            } while (options.moveToNext());
        }
        // Both are closed only after the loop has copied every row into models.
        options.close();
        db.close();
        return list;
    }

    @Override
    protected void addNewField(String table, String name) {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = DbHelper.addReportOption(db, table, name);
        // The id returned by addReportOption ties the model to the stored row; both flags start as
        // true.
        PreferenceModel newPreference = new PreferenceModel(this, id, name, true, true);
        PreferenceAdapter adapter = (PreferenceAdapter) infoList.getAdapter();
        // Index getCount() - 1 places the new row ahead of the current last row; with three rows
        // it lands at index 2 and the former last row moves to index 3.
        adapter.insert(newPreference, infoList.getCount() - 1);
        db.close();
    }

    @Override
    protected String getSettingsKey() {
        // Settings deletes this same key whenever the always-show-help preference changes.
        return "BAUDOKU_HELP_REPORT";
    }

    @Override
    protected CharSequence getInfoMessage() {
        return getString(R.string.report_settings_hint);
    }
}
