/*
 * An activity that lists project settings as two lists, info options and categories, each loaded
 * from the database into PreferenceModel objects behind a PreferenceAdapter. onCreate calls
 * initUI, which reads both tables through DbHelper and fills the lists. addNewField later writes a
 * new row and adds its model to the list chosen by table name. The layout id, title, settings key
 * and hint text reach the superclass through overrides.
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

public class ProjectSettings extends SettingsSherlockFragmentActivity {

    /**
     * Set in initUI; addNewField reads both list fields and their adapters, so it needs initUI to
     * have run first.
     */
    private ListView infoList;
    private ListView categoryList;

    @Override
    public int getLayoutId() {
        return R.layout.project_settings;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.project_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    private void initUI() {
        // Hides the home icon in the action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);
        // listview for categories and info fields
        infoList = (ListView) findViewById(R.id.info_items_list);
        categoryList = (ListView) findViewById(R.id.category_list);
        // set adapter with list entries
        PreferenceAdapter infoAdapter = new PreferenceAdapter(this,
                getProjectPreferences(), "Option");
        // addNewField compares incoming table names against this adapter's getTable() to decide
        // which list gets a new entry.
        infoList.setAdapter(infoAdapter);
        // set categories
        PreferenceAdapter categoryAdapter = new PreferenceAdapter(this,
                getProjectCategories(), "Category");
        categoryList.setAdapter(categoryAdapter);
    }

    /**
     * @return a list that contains information about all category entries
     */
    private List<PreferenceModel> getProjectCategories() {
        List<PreferenceModel> list = new ArrayList<PreferenceModel>();
        SQLiteDatabase db = new DbHelper(this).getReadableDatabase();
        Cursor c = DbHelper.getAllCategories(db);
        // An empty cursor fails moveToFirst, so the method returns an empty list without reading
        // any row.
        if (c.moveToFirst()) {
            do {
                // Column 1 holds a string that is passed through getString before display rather
                // than shown as stored.
                String title = getString(c.getString(1));
                // Column 0 is the row id; columns 2 and 3 are integer flags where only 1 counts as
                // true.
                list.add(new PreferenceModel(this, c.getInt(0), title,
                        c.getInt(2) == 1,
                        c.getInt(3) == 1));
            } while (c.moveToNext());
        }
        // The rows are already copied into models, so closing the cursor and database here
        // leaves the returned list usable.
        c.close();
        db.close();
        return list;
    }

    /**
     * @return a list that contains information about all preference entries
     */
    private List<PreferenceModel> getProjectPreferences() {
        List<PreferenceModel> list = new ArrayList<PreferenceModel>();
        SQLiteDatabase db = new DbHelper(this).getReadableDatabase();
        Cursor c = DbHelper.getAllOptions(db);
        if (c.moveToFirst()) {
            do {
                // Rows are read with the same column layout as categories: id, title, then two
                // integer flags.
                String title = getString(c.getString(1));
                list.add(new PreferenceModel(this, c.getInt(0), title,
                        c.getInt(2) == 1,
                        c.getInt(3) == 1));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    @Override
    protected void addNewField(String table, String name) {
        // An empty name writes nothing; a null name would throw here.
        if (name.length() > 0) {
            PreferenceModel preference;
            long id;
            SQLiteDatabase db;
            // Only an exact match with the info list's table name goes to the options table. Any
            // other table, not just "Category", is stored as a category.
            if (((PreferenceAdapter) infoList.getAdapter()).getTable()
                    .compareTo(table) == 0) {
                db = new DbHelper(this).getWritableDatabase();
                id = DbHelper.addOption(db, table, name);
                // New entries start with both flags true and go in at getCount() - 1, so with 4
                // entries the new one takes index 3, just ahead of the current last entry.
                preference = new PreferenceModel(this, id, name, true,
                        true);
                ((PreferenceAdapter) infoList.getAdapter()).insert(preference,
                        infoList.getCount() - 1);
            } else {
                db = new DbHelper(this).getWritableDatabase();
                id = DbHelper.addCategory(db, table, name);
                preference = new PreferenceModel(this, id, name, true,
                        true);
                ((PreferenceAdapter) categoryList.getAdapter()).insert(
                        preference, categoryList.getCount() - 1);
            }
            // The database opened in either branch is closed here, after the model has been added.
            db.close();
        }
    }

    @Override
    protected String getSettingsKey() {
        // Key handed to the superclass for its help setting on this screen.
        return "BAUDOKU_HELP_PROJECT";
    }

    @Override
    protected CharSequence getInfoMessage() {
        return getString(R.string.project_settings_hint);
    }

}
