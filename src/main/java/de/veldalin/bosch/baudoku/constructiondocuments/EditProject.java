/*
 * Creates or edits one construction project. The name and photo are stored in the Project table,
 * and the other values are stored per enabled option through DbHelper. initUI shows the stored
 * values and builds one view per enabled option, using a built-in layout found by name or else a
 * custom row. Edit dialogs, the address, participants and categories subscreens, and the camera or
 * gallery change fields and view tags, which onSaveInstanceState and loadSavedState carry across
 * recreation. saveData writes the project row first, so a new project has its id, and then each
 * option's value.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.baudoku.measuringcamera.util.DirectoryHelper;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageCaptureHelper;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditProject extends DefaultSherlockFragmentActivity {

    /**
     * Request codes for the camera and gallery intents; with the three subscreen codes below they
     * must stay distinct, since onActivityResult tells the results apart only by this number.
     */
    public static final int REQUEST_CODE_CAMERA = 0;
    public static final int REQUEST_CODE_GALLERY = 1;

    private static final int ADDRESS_SUBSCREEN = 101;
    private static final int PARTICIPANTS_SUBSCREEN = 102;
    private static final int CATEGORIES_SUBSCREEN = 103;

    /**
     * True when the intent's "edit" extra asks to change an existing project; it decides the
     * title, whether stored values are loaded, and whether saveData updates or inserts the project
     * row.
     */
    private boolean edit;
    private SQLiteDatabase db;
    /**
     * Row id of the project: the "id" extra when editing (-1 if the extra is absent), otherwise
     * set by saveData from the new row so that option values can be linked to it.
     */
    private long _id;
    private View nameLayout;
    private TextView projectName;
    /**
     * Path of the photo stored with the project, set only when editing; saveData deletes this file
     * once the row has been updated with a new photo.
     */
    private String photoPath;
    /**
     * File of a photo taken or picked in this screen and not yet saved; it is deleted when another
     * photo replaces it, and by doCleanup when the screen is left by back or delete.
     */
    private String newPhotoPath;
    /**
     * name, projectNo, abbreviation and shortInfo stay null until the user edits them, and a
     * cleared one becomes "", which is how onSaveInstanceState decides what to write.
     */
    private String name;
    private String projectNo;
    private String abbreviation;
    /**
     * saveData stores the costs view's tag, not this field; the field only feeds the saved state.
     */
    private Double totalCosts;
    private String shortInfo;
    private Address address;
    /**
     * Id of the address row linked to the project, or -1 when none was loaded; saveData updates
     * that row when it is not negative and otherwise inserts a new address.
     */
    private int address_id;
    /**
     * Every option view built by initUI, in cursor order; each carries an Object[] tag of option
     * id (long), OptionType and, for built-in layouts only, the option name, and saveData walks
     * this list.
     */
    private List<View> options;
    private ImageView photo;
    private ImageCaptureHelper imageHelper;
    /**
     * Values of custom text fields by option id; they are kept here only for the saved state,
     * since saveData reads each row's text view instead.
     */
    private Map<Long, String> customFields;
    /**
     * Selected category ids; null until loaded or returned by the categories subscreen, and
     * saveData writes categories only when it is not null.
     */
    private List<Integer> categories;
    /**
     * Participants returned by the subscreen; participants holds those loaded from the database.
     * saveData changes participants only when newParticipants is set, and passes both lists to
     * DbHelper.setParticipants.
     */
    private ArrayList<? extends Parcelable> newParticipants;
    private ArrayList<? extends Parcelable> participants;
    /**
     * Cancel button of the open photo picker; its tag names the dialog fragment, so the camera and
     * gallery handlers can close the picker through onCancelClicked.
     */
    private View closeBt;
    // for double tap event
    private long clickTime = 0L;

    public int getLayoutId() {
        return R.layout.construction_documents_edit_project;
    }

    /**
     * In edit mode the title comes from the "title" extra; a new project shows the new-project
     * string.
     */
    public String getActivityTitle() {
        return edit ? getIntent().getStringExtra("title") : getString(R.string.new_project);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because getActivityTitle depends on edit, and the base
        // activity may ask for the title while it is being created.
        edit = getIntent().getBooleanExtra("edit", false);

        super.onCreate(savedInstanceState);
        DbHelper dbHelper = new DbHelper(this);
        // The writable database is kept for the activity's lifetime and closed in onDestroy.
        db = dbHelper.getWritableDatabase();

        if (edit) {
            _id = getIntent().getLongExtra("id", -1);
        }

        // initUI shows the stored values first; loadSavedState then overwrites only what the user
        // had changed before the activity was recreated.
        initUI();

        if (savedInstanceState != null) {
            loadSavedState(savedInstanceState);
        }
    }

    /**
     * Restores only the keys onSaveInstanceState wrote, which are the non-null fields (a cleared
     * text field is "", cleared costs are null). A key that is absent leaves the database value
     * shown by initUI in place.
     */
    private void loadSavedState(Bundle savedInstanceState) {
        // A helper saved while the camera or gallery was open is restored and rebound, so
        // onActivityResult can still find the file it prepared.
        if (savedInstanceState.containsKey("capture_helper")) {
            imageHelper = savedInstanceState.getParcelable("capture_helper");
            imageHelper.reinitialize(this, this);
        }
        // The address and its row id are written together and restored only together.
        if (savedInstanceState.containsKey("address") && savedInstanceState.containsKey("address_id")) {
            address = savedInstanceState.getParcelable("address");
            address_id = savedInstanceState.getInt("address_id");

            ((TextView) findViewById(R.id.address_layout).findViewById(R.id.address_value)).setText(ProjectDetails.parseAddress(address));
        }
        if (savedInstanceState.containsKey("categories")) {
            categories = savedInstanceState.getIntegerArrayList("categories");

            // Only the first category name returned is shown in the label; an empty list leaves
            // the label as initUI set it.
            if (!categories.isEmpty()) {
                ((TextView) findViewById(R.id.category_label)).setText(DbHelper.getCategoryNames(db, this, categories.toArray(new Integer[categories.size()])).get(0));
            }
        }
        if (savedInstanceState.containsKey("participants")) {
            newParticipants = savedInstanceState.getParcelableArrayList("participants");
            // A non-empty list swaps the placeholder text for the icon; an empty one keeps what
            // initUI set.
            if (newParticipants.size() > 0) {
                ViewGroup parent = (ViewGroup) findViewById(R.id.participants_layout);
                parent.findViewById(R.id.participants_value).setVisibility(View.GONE);
                parent.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }
        }
        if (savedInstanceState.containsKey("photo_path")) {
            newPhotoPath = savedInstanceState.getString("photo_path");

            // The path goes into the tag because onPhotoClicked reads it from there for the
            // full-screen viewer.
            photo.setTag(newPhotoPath);
            photo.setImageBitmap(ImageHelper.decodeBitmap(newPhotoPath));
            photo.setVisibility(View.VISIBLE);
        }
        if (savedInstanceState.containsKey("name")) {
            name = savedInstanceState.getString("name");

            ((TextView) nameLayout.findViewById(R.id.name_value)).setText(name);
            // An empty restored name shows the new-project title instead.
            getSupportActionBar().setCustomView(setCustomTitle(name.length() > 0 ? name : getString(R.string.new_project)), params);
        }
        if (savedInstanceState.containsKey("project_no")) {
            projectNo = savedInstanceState.getString("project_no");

            ((TextView) findViewById(R.id.project_no_layout).findViewById(R.id.project_no_value)).setText(projectNo);
        }
        if (savedInstanceState.containsKey("abbreviation")) {
            abbreviation = savedInstanceState.getString("abbreviation");

            ((TextView) findViewById(R.id.abbreviation_layout).findViewById(R.id.abbreviation_value)).setText(abbreviation);
        }
        if (savedInstanceState.containsKey("total_costs")) {
            totalCosts = (Double) savedInstanceState.getSerializable("total_costs");
            TextView tw = (TextView) findViewById(R.id.total_costs_layout).findViewById(R.id.total_costs_value);
            NumberFormat formatter = NumberFormat.getCurrencyInstance(LocaleDelegate.getPreferenceLocale(this));
            // A restored null means the costs were cleared, so the text is emptied and the tag set
            // to null, which saveData then treats as removing the value.
            tw.setText(totalCosts != null ? formatter.format(totalCosts) : "");

            tw.setTag(totalCosts);
        }
        if (savedInstanceState.containsKey("short_info")) {
            shortInfo = savedInstanceState.getString("short_info");

            ((TextView) findViewById(R.id.short_info_layout).findViewById(R.id.short_info_value)).setText(shortInfo);
        }
        if (savedInstanceState.containsKey("custom_fields")) {
            // The unchecked cast holds because onSaveInstanceState writes a HashMap under this
            // key.
            customFields = (HashMap<Long, String>) savedInstanceState.getSerializable("custom_fields");

            ViewGroup customParent = (ViewGroup) findViewById(R.id.expansion_layout);
            if (customParent != null) {
                // Only LinearLayout children are custom rows; each row's tag starts with its
                // option id and its last child is the value view. A row whose id has no entry gets
                // null from the map, which empties its text.
                for (int i = 0; i < customParent.getChildCount(); i++) {
                    View child = customParent.getChildAt(i);
                    if (child instanceof LinearLayout) {
                        ViewGroup vg = (ViewGroup) child;
                        ((TextView) vg.getChildAt(vg.getChildCount() - 1)).setText(customFields.get(((Object[])child.getTag())[0]));
                    }
                }
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Kept so a camera or gallery result arriving after recreation still has the helper and
        // its file.
        if (imageHelper != null) {
            outState.putParcelable("capture_helper", imageHelper);
        }
        if (address != null) {
            outState.putParcelable("address", address);
            outState.putInt("address_id", address_id);
        }
        if (categories != null) {
            outState.putIntegerArrayList("categories", (ArrayList<Integer>) categories);
        }
        if (newParticipants != null) {
            outState.putParcelableArrayList("participants", newParticipants);
        }
        if (newPhotoPath != null) {
            outState.putString("photo_path", newPhotoPath);
        }
        if (name != null) {
            outState.putString("name", name);
        }
        if (projectNo != null) {
            outState.putString("project_no", projectNo);
        }
        if (abbreviation != null) {
            outState.putString("abbreviation", abbreviation);
        }
        // Cleared costs are kept as null: the view's tag is null then, while it holds the stored
        // costs when they were not edited.
        if (totalCosts != null || findViewById(R.id.total_costs_value).getTag() == null) {
            outState.putSerializable("total_costs", totalCosts);
        }
        if (shortInfo != null) {
            outState.putString("short_info", shortInfo);
        }
        if (customFields != null) {
            outState.putSerializable("custom_fields", (HashMap<Long, String>) customFields);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * When editing, the project row and the option values are read into values first. Then each
     * enabled option is shown in its built-in layout or as a custom row and filled from values.
     */
    private void initUI() {
        getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);
        // -1 marks that no address row is linked until an Address value is loaded below.
        address_id = -1;
        photo = (ImageView) findViewById(R.id.photo_holder);
        options = new ArrayList<View>();
        nameLayout = findViewById(R.id.name_layout);
        projectName = (TextView) nameLayout.findViewById(R.id.name_value);
        Cursor cursor;
        // The map starts empty; addCustomOptionView fills it with the loaded custom text values.
        customFields = new HashMap<Long, String>();

        // Option values of this project keyed by option id; it stays empty for a new project.
        SparseArray<Object> values = new SparseArray<Object>();
        if (edit) {
            // Column 0 is shown as the name and column 1, when not null, is used as the photo
            // path.
            cursor = DbHelper.getProjectValues(db, _id);
            String value;
            value = cursor.getString(0);
            projectName.setText(value);

            if (!cursor.isNull(1)) {
                photoPath = cursor.getString(1);
                Bitmap decodedBitmap = ImageHelper.decodeBitmap(photoPath);
                // photoPath is kept even when the file cannot be decoded; the photo view then gets
                // no tag or bitmap and its visibility is not changed.
                if(decodedBitmap != null){
                	photo.setTag(photoPath);
                	photo.setImageBitmap(decodedBitmap);
                	photo.setVisibility(View.VISIBLE);
                }
            }
            cursor.close();

            cursor = DbHelper.loadProjectValues(db, _id);

            if (cursor.moveToFirst()) {
                do {
                    Object o;
                    // Each row holds an option id in column 0 and one value: the text in column 2
                    // when set, otherwise the integer in column 1, otherwise the integer in column
                    // 3. For example, a row (7, null, "abc", null) stores "abc" under 7.
                    if (!cursor.isNull(2)) {
                        o = cursor.getString(2);
                    } else if (!cursor.isNull(1)) {
                        o = cursor.getInt(1);
                    } else {
                        o = cursor.getInt(3);
                    }
                    values.put(cursor.getInt(0), o);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Enabled options are read for new and edited projects alike; each row gives the option id
        // in column 0, the name in column 1 and the type in column 2.
        cursor = DbHelper.getEnabledOptions(db);
        if (cursor.moveToFirst()) {
            do {
                int option_id = cursor.getInt(0);
                String name = cursor.getString(1);
                // Column 2 holds the type's ordinal as text, so "0" gives the first OptionType
                // constant; a number outside the enum's range throws.
                DbHelper.OptionType type = DbHelper.OptionType.values()[Integer.parseInt(cursor.getString(2))];
                // A built-in option has a layout named after it, so the name "total_costs" looks
                // up total_costs_layout. When no such id exists the lookup finds no view, and the
                // option goes to the custom branch.
                View view = findViewById(getResources().getIdentifier(name + "_layout", "id", getPackageName()));
                if (view != null) {
                    // Values are applied only when editing and when this option has a stored
                    // value; a new project shows the layouts unfilled.
                    if(edit && values.indexOfKey(option_id) >= 0){
                        switch (type) {
                            case Address:
                                // Address and participants store a row id as an integer value,
                                // which is then loaded through DbHelper.
                                address_id = (Integer) values.get(option_id);
                                address = DbHelper.loadAddress(db, this, address_id);
                                ((TextView) view.findViewById(R.id.address_value)).setText(ProjectDetails.parseAddress(address));
                                break;
                            case Participants:
                                participants = DbHelper.loadParticipants(db, this, (Integer) values.get(option_id));
                                // A non-empty list swaps the placeholder for the icon; an empty
                                // one leaves the layout as inflated.
                                if (participants.size() > 0) {
                                    view.findViewById(R.id.participants_value).setVisibility(View.GONE);
                                    view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                                }
                                break;
                            case String:
                                ((TextView) view.findViewById(getResources().getIdentifier(name + "_value", "id", getPackageName()))).setText((String) values.get(option_id));
                                break;
                            case Category:
                                // Categories are loaded by project id; the stored option value
                                // itself is not read here.
                                categories = DbHelper.loadCategories(db, _id);

                                if (!categories.isEmpty()) {
                                    ((TextView) findViewById(R.id.category_label)).setText(DbHelper.getCategoryNames(db, this, categories.toArray(new Integer[categories.size()])).get(0));
                                }
                                break;
                            case Money:
                                NumberFormat formatter = NumberFormat.getCurrencyInstance(LocaleDelegate.getPreferenceLocale(this));
                                // The money value is stored as text, such as "1234.5", and parsed
                                // back to a Double. The tag keeps that number for editing and
                                // saving, while the text shows it in the preferred locale's
                                // currency format.
                                Double d = Double.parseDouble((String)values.get(option_id));
                                TextView valueView = (TextView) view.findViewById(R.id.total_costs_value);
                                valueView.setText(formatter.format(d));
                                valueView.setTag(d);
                                break;
                        }
                    }

                    view.setVisibility(View.VISIBLE);
                    // The three-element tag marks a built-in layout; custom rows get a two-element
                    // tag, which saveData uses to tell them apart.
                    view.setTag(new Object[]{(long) option_id, type, name});
                    options.add(view);
                } else {
                    // Every option without a built-in layout is added as a custom row to the
                    // expansion layout, which is shown once it has a row.
                    ViewGroup exp_layout = (ViewGroup) findViewById(R.id.expansion_layout);

                    options.add(addCustomOptionView(option_id, name, type, values, exp_layout));

                    exp_layout.setVisibility(View.VISIBLE);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * @param id         custom field id
     * @param name       name of field
     * @param type       custom option type
     * @param values     assigned values for this project
     * @param root       parent layout
     * @return inflated view for custom option
     */
    private View addCustomOptionView(int id, String name, DbHelper.OptionType type, SparseArray<Object> values, ViewGroup root) {
        ViewGroup child;

        // The first custom row uses layout_custom_option and each later one uses
        // layout_custom_option2.
        if (root.getChildCount() > 0) {
            child = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_custom_option2, root, false);
        } else {
            child = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_custom_option, root, false);
        }
        // Same tag as the built-in views but without the name, so its length of 2 marks a custom
        // row.
        child.setTag(new Object[]{(long) id, type});

        ((TextView) child.findViewById(R.id.title)).setText(name);

        // Only String options are filled with a stored value. The value view is the row's last
        // child, which onCustomClicked, loadSavedState and saveData also assume.
        if (edit && values.indexOfKey(id) >= 0 && type.equals(DbHelper.OptionType.String)) {
            ((TextView)child.getChildAt(child.getChildCount() - 1)).setText((String)values.get(id));
            customFields.put((long) id, (String) values.get(id));
        }

        root.addView(child);

        return child;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        //on save
        if (item.getItemId() == R.id.done_menu_item) {
            // Nothing is written and the screen stays open when saveData rejects the data.
            if (saveData()) {
                // A new project opens its details screen with the id that saveData has just set;
                // an edited one just finishes.
                if (!edit) {
                    Intent i = new Intent(this, ProjectDetails.class);
                    i.putExtra("id", _id);
                    i.putExtra("title", projectName.getText().toString());
                    i.putExtra("show_hint", true);
                    startActivity(i);
                }
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Custom option clicked, display dialog for editing value
     *
     * @param view custom option
     */
    public void onCustomClicked(View view) {

        ViewGroup vg = (ViewGroup) view;
        TextView title = (TextView) view.findViewById(R.id.title);
        // The value view is the row's last child, and the key is the option id from the row's tag.
        TextView value = (TextView) vg.getChildAt(vg.getChildCount()-1);

        final Long key = (Long) ((Object[]) view.getTag())[0];

        getInputDialog(title.getText(), value, new ValueCallback() {
            @Override
            public void customAction(CharSequence title, Editable text, TextView value) {
                // An empty entry clears the text and drops the key from customFields, so a
                // restored state also shows the field empty; saveData removes the stored value
                // when the text is empty.
                if (text.length() > 0) {
                    value.setText(text);

                    customFields.put(key, text.toString());
                } else {
                    value.setTag("");
                    value.setText("");

                    customFields.remove(key);
                }
            }
        }).show();
    }


    /**
     * Total costs clicked, display dialog for editing value
     *
     * @param view total costs view
     */
    public void onCostsClicked(View view) {
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView value = (TextView) view.findViewById(R.id.total_costs_value);

        // Passing true prefills the dialog from the tag, so it shows the raw number, such as
        // 1234.5, instead of the formatted currency text, which would not parse.
        getInputDialog(title.getText(), value, new ValueCallback() {
            @Override
            public void customAction(CharSequence title, Editable text, TextView value) {
                if (text.length() > 0) {
                    // For example, entering 1234.5 stores 1234.5 in the tag and field, while the
                    // text shows that amount in the preferred locale's currency format. An entry
                    // that is no number, such as "." or "-", changes nothing.
                    try {
                        totalCosts = Double.parseDouble(text.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    NumberFormat formatter = NumberFormat.getCurrencyInstance(LocaleDelegate.getPreferenceLocale(EditProject.this));
                    String result = formatter.format(totalCosts);
                    value.setText(result);
                    value.setTag(totalCosts);
                } else {
                    // A null tag tells saveData to remove the costs and lets onSaveInstanceState
                    // keep the cleared state.
                    value.setTag(null);
                    value.setText("");

                    totalCosts = null;
                }
            }
        }, true).show();
    }

    /**
     * Name clicked, display dialog for editing value
     *
     * @param view name view
     */
    public void onNameClicked(View view) {
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView value = (TextView) view.findViewById(R.id.name_value);

        getInputDialog(title.getText(), value, new ValueCallback() {
            @Override
            public void customAction(CharSequence title, Editable text, TextView value) {
                if (text.length() > 0) {
                    value.setText(text);

                    getSupportActionBar().setCustomView(setCustomTitle(text.toString()), params);
                    // The field only serves the saved state; saveData reads the name from the text
                    // view.
                    name = text.toString();
                } else {
                    value.setTag("");
                    value.setText("");

                    getSupportActionBar().setCustomView(setCustomTitle(getString(R.string.new_project)), params);
                    // "" rather than null, so the cleared name is kept in the saved state.
                    name = "";
                }
            }
        }).show();
    }


    /**
     * Project no clicked, display dialog for editing value
     *
     * @param view project no view
     */
    public void onProjectNoClicked(View view) {
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView value = (TextView) view.findViewById(R.id.project_no_value);

        getInputDialog(title.getText(), value, new ValueCallback() {
            @Override
            public void customAction(CharSequence title, Editable text, TextView value) {
                if (text.length() > 0) {
                    value.setText(text);

                    projectNo = text.toString();
                } else {
                    value.setTag("");
                    value.setText("");

                    projectNo = "";
                }
            }
        }).show();
    }


    /**
     * Abbreviation clicked, display dialog for editing value
     *
     * @param view abbreviation view
     */
    public void onAbbreviationClicked(View view) {
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView value = (TextView) view.findViewById(R.id.abbreviation_value);

        getInputDialog(title.getText(), value, new ValueCallback() {
            @Override
            public void customAction(CharSequence title, Editable text, TextView value) {
                if (text.length() > 0) {
                    value.setText(text);

                    abbreviation = text.toString();
                } else {
                    value.setTag("");
                    value.setText("");

                    abbreviation = "";
                }
            }
        }).show();
    }


    /**
     * Short info clicked, display dialog for editing value
     *
     * @param view short info view
     */
    public void onShortInfoClicked(View view) {
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView value = (TextView) view.findViewById(R.id.short_info_value);

        getInputDialog(title.getText(), value, new ValueCallback() {
            @Override
            public void customAction(CharSequence title, Editable text, TextView value) {
                if (text.length() > 0) {
                    value.setText(text);

                    shortInfo = text.toString();
                } else {
                    value.setTag("");
                    value.setText("");

                    shortInfo = "";
                }
            }
        }).show();
    }

    /**
     * Get a dialog for editing values
     *
     * @param title name of field
     * @param value edited text view
     * @param callback callback for saving data
     *
     * @return edit dialog
     */
    private AlertDialog getInputDialog(final CharSequence title, final TextView value, final ValueCallback callback) {
        // Without the flag the dialog edits the visible text rather than the tag.
        return getInputDialog(title, value, callback, false);
    }

    /**
     * Get a dialog for editing values
     *
     * @param title name of field
     * @param value edited text view
     * @param callback callback for saving data
     * @param useTagValue if tag value should be used for editing, (instead of text of value field)
     *
     * @return edit dialog
     */
    private AlertDialog getInputDialog(final CharSequence title, final TextView value, final ValueCallback callback, boolean useTagValue) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(null);

        final EditText input = new EditText(this);

        // Copying the value view's input type carries over, for example, a numeric keyboard set in
        // the layout; 0 means none is set, and the EditText keeps its default.
        if (value.getInputType() != 0) {
            input.setInputType(value.getInputType());
        }
        // Tag-based editing leaves the input empty when the tag is null; text-based editing leaves
        // it empty when the text is empty.
        if(useTagValue){
            if(value.getTag() != null){
                input.setText(value.getTag().toString());
            }
        } else {
            if (value.getText().length() > 0) {
                input.setText(value.getText());
            }
        }

        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable text = input.getText();

                // Every caller in this class passes a callback, so the direct setText is only a
                // fallback.
                if (callback != null) {
                    callback.customAction(title, text, value);
                } else {
                    value.setText(text);
                }
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alert.create();

        // Opens the soft keyboard when the dialog appears, so typing can start at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        return dialog;
    }

    /**
     * Add or change of photo dialog
     *
     * @param view add photo bt
     */
    public void onAddPhotoClicked(View view) {
        RelativeLayout rl = getNewPictureLayout();

        final CustomContentDialog photoPicker = new CustomContentDialog();
        photoPicker.setLayout(rl);
        // The same string is the fragment tag and the cancel button's tag, which onCancelClicked
        // uses to find and dismiss this dialog.
        String tag = "photoPicker";

        closeBt = rl.findViewById(R.id.cancel_bt);
        closeBt.setTag(tag);

        rl.findViewById(R.id.camera_bt).setTag(DbHelper.ReportOptionType.Photo);
        rl.findViewById(R.id.gallery_bt).setTag(DbHelper.ReportOptionType.Photo);

        photoPicker.show(getSupportFragmentManager(), tag);

    }


    /**
     * Show full size image
     *
     * @param view image view
     */
    public void onPhotoClicked(View view) {
        long newClick = SystemClock.elapsedRealtime();
        // Two clicks less than 500 ms apart open the image. Clicks at 1000 and 1300 ms of elapsed
        // time (300 ms) open it, while 1000 and 1600 only record 1600 as a new first click.
        // clickTime > 0 keeps the very first click from matching.
        if (((newClick - clickTime < 500) && clickTime > 0)) {
            Intent i = new Intent(this, FullscreenImageViewer.class);
            i.putExtra("imagePath", (String) view.getTag());
            startActivity(i);
            // Reset so a third quick click starts a new pair instead of opening the viewer again.
            clickTime = 0;
        } else {
            clickTime = newClick;
        }
    }


    /**
     * Add image from camera (show camera)
     *
     * @param view camera bt
     */
    public void onCameraClicked(View view) {
        // Without a camera feature only a message is shown, and the picker stays open.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // The helper prepares the output file in the project images directory; it stays in the
            // field, and in the saved state, until the result arrives.
            imageHelper = new ImageCaptureHelper(EditProject.this, EditProject.this,
            		BoschToolboxUtil.getExternalStorageDir(EditProject.this, getString(R.string.project_images)), false);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the image to this URI, so the result intent is not read for
            // the camera case.
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageHelper.getCurrentUri());

            // The picker is closed before the camera app is started.
            onCancelClicked(closeBt);

            startActivityForResult(i, REQUEST_CODE_CAMERA);
        } else {
            Toast.makeText(EditProject.this, getString(R.string.camera_required), Toast.LENGTH_SHORT).show();
        }
    }

    public void onGalleryClicked(View view) {
        // The gallery flow also creates a helper, which later gives the chosen image's file path
        // from the result intent.
        imageHelper = new ImageCaptureHelper(EditProject.this, EditProject.this,
        		BoschToolboxUtil.getExternalStorageDir(EditProject.this, getString(R.string.project_images)), false);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_PICK);
        i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");

        onCancelClicked(closeBt);

        startActivityForResult(i, REQUEST_CODE_GALLERY);
    }

    /**
     * Close custom content dialog with <code>View</code> tag as id of dialog
     *
     * @param view cancel bt
     */
    public void onCancelClicked(View view) {
        ((DialogFragment) getSupportFragmentManager().findFragmentByTag((String) view.getTag())).dismiss();
    }

    /**
     * Start subscreen for edit of address data
     *
     * @param view address view
     */
    public void onAddressClicked(View view) {
        Intent i = new Intent(this, AddressScreen.class);

        // The current address, loaded or edited, prefills the subscreen; without one it opens
        // empty.
        if (address != null) {
            i.putExtra("address", address);
        }

        startActivityForResult(i, ADDRESS_SUBSCREEN);
    }

    /**
     * Start subscreen for edit of participants data
     *
     * @param view participants view
     */
    public void onParticipantsClicked(View view) {
        Intent i = new Intent(this, ParticipantsScreen.class);
        // The edited list is preferred over the loaded one, so the subscreen starts from the
        // user's latest choice.
        if (newParticipants != null) {
            i.putParcelableArrayListExtra("participants", newParticipants);
        } else if (participants != null) {
            i.putParcelableArrayListExtra("participants", participants);
        }
        i.putExtra("edit", true);

        startActivityForResult(i, PARTICIPANTS_SUBSCREEN);
    }

    public void onCategoryClicked(View view) {
        Intent i = new Intent(this, CategoriesScreen.class);
        i.putExtra("table", "Category");
        if (categories != null) {
            i.putIntegerArrayListExtra("categories", (ArrayList<Integer>) categories);
        }

        startActivityForResult(i, CATEGORIES_SUBSCREEN);
    }

    /**
     * Delete current project
     *
     * @param view delete bt
     */
    public void onDeleteClicked(View view) {
        final CustomContentDialog deleteDialog = new CustomContentDialog();

        View layout = LayoutInflater.from(this).inflate(R.layout.layout_delete_dialog, null);
        deleteDialog.setLayout(layout);

        layout.findViewById(R.id.possitive_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored project is deleted, any unsaved new photo is removed, and
                // ConstructionDocuments is started with CLEAR_TOP. A new project has nothing
                // stored yet, so it leaves through onBackPressed, which also cleans up.
                if (edit) {
                    DbHelper.deleteProject(db, _id);
                    deleteDialog.dismiss();

                    doCleanup();

                    Intent i = new Intent(EditProject.this, ConstructionDocuments.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(i);
                } else {
                    onBackPressed();
                }
            }
        });

        layout.findViewById(R.id.negative_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
    }

    /**
     *
     * @return camera, gallery bts layout
     */
    private RelativeLayout getNewPictureLayout() {
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        View background = LayoutInflater.from(this).inflate(R.layout.layout_photo_holder, null);
        rl.addView(background);

        View pictureChooser = LayoutInflater.from(this).inflate(R.layout.layout_new_picture_chooser, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The chooser is aligned to the top and bottom of the photo holder layout, so it lies over
        // it.
        lp.addRule(RelativeLayout.ALIGN_TOP, background.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, background.getId());
        pictureChooser.setLayoutParams(lp);
        rl.addView(pictureChooser);
        return rl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (resultCode == RESULT_OK) {
                    String path = imageHelper.getCurrentUri().getPath();
                    ImageHelper.rotateImage(path);
                    // Only an unsaved new photo is deleted here; the stored photoPath stays until
                    // saveData succeeds.
                    if (newPhotoPath != null) {
                        // if user changed taken photo
                        DirectoryHelper.deleteFile(newPhotoPath);
                    }
                    newPhotoPath = path;

                    photo.setTag(path);
                    photo.setImageBitmap(ImageHelper.decodeBitmap(path));
                    photo.setVisibility(View.VISIBLE);

                    // Dropped so that onSaveInstanceState no longer keeps it.
                    imageHelper = null;
                } else if (resultCode == RESULT_CANCELED) {
                    //image capture was canceled, remove the current image
                    DirectoryHelper.deleteFile(imageHelper.getCurrentUri().getPath());
                }
                break;

            case REQUEST_CODE_GALLERY:
                if (resultCode == RESULT_OK) {
                    ImageHelper.requestMediaScan(this);
                    String path = imageHelper.getImageFromGallery(data);

                    ImageHelper.rotateImage(path);
                    if (newPhotoPath != null) {
                        // if user changed taken photo
                        DirectoryHelper.deleteFile(newPhotoPath);
                    }
                    newPhotoPath = path;

                    photo.setTag(path);
                    photo.setImageBitmap(ImageHelper.decodeBitmap(path));
                    photo.setVisibility(View.VISIBLE);

                    imageHelper = null;
                } else if (resultCode == RESULT_CANCELED) {
                    //image choose was canceled, remove the current image
                    DirectoryHelper.deleteFile(imageHelper.getCurrentUri().getPath());
                }
                break;
            case ADDRESS_SUBSCREEN:
                // A returned address replaces the current one. address_id is kept, so saveData
                // updates the linked row if there was one and otherwise inserts a new one.
                if (resultCode == RESULT_OK && data != null) {
                    address = data.getParcelableExtra("address");

                    ((TextView) findViewById(R.id.address_layout).findViewById(R.id.address_value)).setText(ProjectDetails.parseAddress(address));
                }
                break;

            case PARTICIPANTS_SUBSCREEN:
                if (resultCode == RESULT_OK && data != null) {
                    newParticipants = data.getParcelableArrayListExtra("participants");
                    ViewGroup parent = (ViewGroup) findViewById(R.id.participants_layout);
                    // An empty list shows the placeholder again and hides the icon while keeping
                    // its space.
                    if (newParticipants.size() > 0) {
                        parent.findViewById(R.id.participants_value).setVisibility(View.GONE);
                        parent.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                    } else {
                        parent.findViewById(R.id.participants_value).setVisibility(View.VISIBLE);
                        parent.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case CATEGORIES_SUBSCREEN:
                if (resultCode == RESULT_OK && data != null) {
                    categories = data.getIntegerArrayListExtra("categories");
                    // An empty selection leaves the previous label text.
                    if(!categories.isEmpty()) {
                        ((TextView) findViewById(R.id.category_label)).setText(DbHelper.getCategoryNames(db, this, categories.toArray(new Integer[categories.size()])).get(0));
                    }
                }
                break;
            default:
                // Other request codes go to the base activity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base handling and deletes any unsaved new photo.
        doCleanup();
    }

    private void doCleanup() {
        if (newPhotoPath != null) {
            DirectoryHelper.deleteFile(newPhotoPath);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after the base teardown, since the database is used until then.
        db.close();
    }

    /**
     * Save project data
     *
     * @return true if successful, false otherwise
     */
    private boolean saveData() {
        // The name is read from the text view, so a loaded name counts even when the name was
        // never edited.
        String name = projectName.getText().toString();

        // An empty name shows a message and an error on the field, and nothing is written.
        if (name.length() <= 0) {
            Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show();
            projectName.requestFocus();
            projectName.setError(getString(R.string.name_required));

            return false;

        } else {
            // Room for name and photo. The photo is added only when new, so an unchanged photo
            // column keeps its value.
            ContentValues cv = new ContentValues(2);
            cv.put("name", name);
            if (newPhotoPath != null) {
                cv.put("photo", newPhotoPath);
            }

            if (edit) {
                // The old photo file is deleted only when the row was updated and both an old and
                // a new photo exist.
                if (db.update("Project", cv, "_id =?", new String[]{Long.toString(_id)}) > 0) {
                    if(photoPath != null && newPhotoPath != null){
                        DirectoryHelper.deleteFile(photoPath);
                    }
                }
            } else {
                // A new project gets today's date as text formatted with the dd.MM.yyyy pattern.
                cv.put("date", DbHelper.getActualDateText(Calendar.getInstance(), "dd.MM.yyyy", this));
                // The returned id is used for every option value written below.
                _id = DbHelper.addNewProject(db, cv);
            }
            for (View option : options) {
                // Index 1 of each tag is the OptionType set by initUI or addCustomOptionView.
                switch ((DbHelper.OptionType) ((Object[]) option.getTag())[1]) {
                    case Address:
                        if (address != null) {
                            // An address row that already exists is updated. Otherwise a new row
                            // and the option value linking it to the project are inserted in one
                            // transaction, committed only if both ids are not negative.
                            if (address_id >= 0) {
                                DbHelper.updateAddress(db, address, address_id);
                            } else {
                                long a_id;
                                db.beginTransaction();
                                a_id = DbHelper.addAddress(db, address);
                                if (a_id >= 0) {
                                    if (DbHelper.insertOptionValue(db, (Long) ((Object[]) option.getTag())[0], _id, a_id) >= 0) {
                                        db.setTransactionSuccessful();
                                    }
                                }
                                db.endTransaction();
                            }
                        }
                        break;
                    case Participants:
                        if (newParticipants != null) {
                            // Participants change only after the subscreen returned a list. An
                            // empty list removes the option value; otherwise the option value and
                            // the participant rows are written in one transaction, committed only
                            // when both succeed.
                            if (newParticipants.isEmpty()) {
                                DbHelper.removeOptionValue(db, (Long) ((Object[]) option.getTag())[0], _id);
                            } else {
                                long option_value_id;
                                db.beginTransaction();
                                option_value_id = DbHelper.insertOptionValue(db, (Long) ((Object[]) option.getTag())[0], _id);
                                if (option_value_id >= 0) {
                                    if (DbHelper.setParticipants(db, newParticipants, participants, option_value_id)) {
                                        db.setTransactionSuccessful();
                                    }
                                }
                                db.endTransaction();
                            }
                        }
                        break;
                    case String:
                        CharSequence value;
                        // A tag of fewer than three elements marks a custom row, whose value view
                        // is its last child; a built-in layout's value view is found as
                        // "<name>_value".
                        if(((Object[]) option.getTag()).length < 3){
                            //custom field
                            value = ((TextView) ((ViewGroup) option).getChildAt(((ViewGroup) option).getChildCount() - 1)).getText();
                        }
                        else {
                            value = ((TextView) option.findViewById(getResources().getIdentifier(((Object[]) option.getTag())[2] + "_value", "id", getPackageName()))).getText();
                        }
                        // Empty text removes the stored value instead of saving an empty string.
                        if (value.length() > 0) {
                            DbHelper.insertOptionValue(db, (Long) ((Object[]) option.getTag())[0], _id, value.toString());
                        } else {
                            DbHelper.removeOptionValue(db, (Long) ((Object[]) option.getTag())[0], _id);
                        }
                        break;
                    case Category:
                        // Categories and the option value are written in one transaction,
                        // committed only when setCategories reports success and the option value
                        // id is not negative.
                        if (categories != null) {
                            db.beginTransaction();
                            if(DbHelper.setCategories(db, _id, categories)){
                                if(DbHelper.insertOptionValue(db, (Long)((Object[]) option.getTag())[0], _id) >= 0){
                                    db.setTransactionSuccessful();
                                }
                            }
                            db.endTransaction();
                        }
                        break;
                    case Money:
                        // The tag holds the Double from loading or editing, and its toString, such
                        // as "1234.5", is the text initUI parses back; a null tag removes the
                        // value.
                        Double costs = (Double) option.findViewById(R.id.total_costs_value).getTag();
                        if (costs != null) {
                            DbHelper.insertOptionValue(db, (Long) ((Object[]) option.getTag())[0], _id, costs.toString());
                        } else {
                            DbHelper.removeOptionValue(db, (Long) ((Object[]) option.getTag())[0], _id);
                        }
                        break;
                }
            }
        }

        // The result reflects only the name check; the outcome of the option writes does not
        // change it.
        return true;
    }

    /**
     * Callback for editing values
     *
     */
    public interface ValueCallback {
        /**
         * Called from the dialog's OK button with the field title, the entered text and the value
         * view being edited.
         */
        public void customAction(CharSequence title, Editable text, TextView value);
    }
}
