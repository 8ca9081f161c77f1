package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.util.ConstructionDocumentsExporter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.MenuAnimationListener;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.preferences.PreferenceConnector;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ProjectDetails extends DefaultSherlockFragmentActivity {

    /** Time of the last click on the photo, used to detect double clicks */
    private long clickTime = 0;

    /** Keeps tracks if user manual dismiss the help hint */
    private boolean manualDismiss = false;

    /** Data base identifier of this project */
    private long _id;

    /** Stores the address of the project as a string */
    private String address;

    /**
     * Set only when the project has a Participants value; it stays null otherwise.
     */
    private ArrayList<? extends Parcelable> participants;

    private boolean exportPressed;
    private View menu;

    /** Stores the title of the project */
    private String name;

    /**
     * Readable data base
     * @see DbHelper, {@link #initUI()}
     */
    private SQLiteDatabase db;

    @Override
    public int getLayoutId() {
        return R.layout.construction_documents_project_details;
    }

    @Override
    public String getActivityTitle() {
        return getIntent().getStringExtra("title");
    }

    /**
     * Reads the project id and, if requested and enabled in the preferences,
     * shows the help hint which is dismissed automatically after a delay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

        // -1 when no id was passed.
        _id = getIntent().getLongExtra("id", -1L);

        // show hint
        if (getIntent().getBooleanExtra("show_hint", false)
                && PreferenceConnector.readBoolean(this, "BAUDOKU_HELP", true)) {
            final View hintLayout = findViewById(R.id.hint_layout);
            final Animation dismissAnim = AnimationUtils.loadAnimation(this,
                    R.anim.go_down);

            dismissAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hintLayout.setVisibility(View.GONE);
                }
            });

            // save animation enabling dismiss when menu item is clicked
            hintLayout.setTag(dismissAnim);
            hintLayout.setVisibility(View.VISIBLE);

            // after 3 sec dismiss hint
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After a manual dismiss the animation already ran, so it is not started a
                    // second time.
                    if (!manualDismiss){
                        hintLayout.startAnimation(dismissAnim);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Reloads the project data and refreshes the custom title.
     * @see #initUI() 
     */
    @Override
    protected void onResume() {
        // Rebuilt on every resume so changes made in EditProject show on return; initUI also sets
        // name, which the title needs.
        initUI();
        getSupportActionBar().setCustomView(setCustomTitle(name),
                params);
        super.onResume();
    }

    /**
     * Sets up the layout of project details from the data base and sets up the
     * export menu.
     * @see ConstructionDocumentsExporter,
     * @see DbHelper,
     * @see DbHelper.OptionType,
     * @see ImageHelper
     */
    private void initUI() {
        DbHelper dbHelper = new DbHelper(this);
        // Opened for each rebuild and closed at the end of initUI; fillCategories still uses it,
        // so it must run before the close.
        db = dbHelper.getReadableDatabase();

        TextView projectName = (TextView) findViewById(R.id.name_layout)
                .findViewById(R.id.value);
        ViewGroup exp_layout = (ViewGroup) findViewById(R.id.expansion_layout);

        // Getting a fresh start!
        exp_layout.removeAllViews();
        exp_layout.setVisibility(View.GONE);

        // set up export menu
        menu = findViewById(R.id.export_menu);
        ((ListView) menu.findViewById(R.id.listView))
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        ConstructionDocuments.Export exportType = null;
                        // The list order must match: position 0 is PDF and 1 is TXT, and any other
                        // position passes null to the exporter.
                        switch (position) {
                            case 0:
                                exportType = ConstructionDocuments.Export.PDF;
                                break;
                            case 1:
                                exportType = ConstructionDocuments.Export.TXT;
                                break;
                            default:
                                break;
                        }

                        // hide menu
                        onExportClicked(null);

                        //export project via ConstructionDocumentsExporter
                        ConstructionDocumentsExporter exporter = new ConstructionDocumentsExporter(
                                ProjectDetails.this, 
                                findViewById(R.id.working_layout));
                        exporter.exportProject(_id, exportType);
                    }
                });

        SparseArray<Object> values = new SparseArray<Object>();

        Cursor cursor = DbHelper.getProjectValues(db, _id);
        // Store the project name and assign the value to the according view.
        projectName.setText(name = cursor.getString(0));
        // Check if a image is linked to the project
        if (!cursor.isNull(1)) {
            // Decode the image of the project and assign this one to the according view
            Bitmap decodedBitmap = ImageHelper.decodeBitmap(cursor.getString(1));
            if (decodedBitmap != null) {
                ImageView imageView = (ImageView) findViewById(R.id.photo_holder);
                imageView.setImageBitmap(decodedBitmap);
                // The image path is kept as a tag for onPhotoClicked; it is only set when decoding
                // succeeded.
                imageView.setTag(cursor.getString(1));
            }
        }
        cursor.close();

        // collect values
        cursor = DbHelper.loadProjectValues(db, _id);
        if (cursor.moveToFirst()) {
            do {
                // The value comes from column 2 as a String, or else column 1 as int, or else
                // column 3 as int, keyed by the option id in column 0.
                Object o = (!cursor.isNull(2)) ? cursor.getString(2)
                        : (!cursor.isNull(1)) ? cursor.getInt(1) : cursor
                                .getInt(3);
                values.put(cursor.getInt(0), o);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // parse options
        cursor = DbHelper.getEnabledOptions(db);
        if (cursor.moveToFirst()) {
            do {
                boolean showLayout = true;

                int option_id = cursor.getInt(0);
                String name = cursor.getString(1);
                // The type is stored as the ordinal of the enum, e.g. "2" is the third constant,
                // so reordering OptionType changes how stored options are read.
                DbHelper.OptionType type = DbHelper.OptionType.values()[Integer.parseInt(cursor.getString(2))];

                // find predefined element with same name
                View view = findViewById(getResources().getIdentifier(
                        name + "_layout", "id", getPackageName()));

                if (view != null) {

                    // assign content
                    if (values.indexOfKey(option_id) >= 0) {
                        switch (type) {
                        case String:
                            TextView value = (TextView) view
                                    .findViewById(R.id.value);
                            value.setText((String) values.get(option_id));
                            break;
                        case Money:
                            // Money is stored as a String, e.g. "12.5" shown as "12,50 €" in a
                            // German locale.
                            NumberFormat formatter = NumberFormat
                                    .getCurrencyInstance(LocaleDelegate
                                            .getPreferenceLocale(this));
                            String result = formatter.format(Double
                                    .parseDouble((String) values.get(option_id)));
                            value = (TextView) view.findViewById(R.id.value);
                            value.setText(result);
                            break;
                        case Address:
                            // An Address option stores an address id, not the text.
                            int address_id = (Integer) values.get(option_id);
                            Address address = DbHelper.loadAddress(db, this,
                                    address_id);
                            TextView addressView = (TextView) view
                                    .findViewById(R.id.address);
                            // The text is kept for onMapIconClicked.
                            addressView.setText(this.address = (String) parseAddress(address));
                            break;
                        case Participants:
                            participants = DbHelper.loadParticipants(db, this,
                                    (Integer) values.get(option_id));
                            break;
                        case Category:
                            List<Integer> categories = DbHelper.loadCategories(
                                    db, _id);
                            LinearLayout categoryLayout = (LinearLayout) view
                                    .findViewById(R.id.categories);
                            fillCategories(categoryLayout, categories);
                            break;
                        default:
                            break;
                        }

                        // showLayout is never set to false, so the view is always shown here.
                        if (showLayout) {
                            view.setVisibility(View.VISIBLE);
                        }

                        // pass Type to parent view
                        view.setTag(new Object[] { (long) option_id, type });

                    } else {
                        // leave category layout alone to keep default hint
                        if (!(view.getId() == R.id.category_layout)) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                // if there is no view with such name, make custom option view
                else if (addCustomOptionView(option_id, name, type, values,
                        exp_layout)) {
                    exp_layout.setVisibility(View.VISIBLE);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

    }

    /**
     * Fills the view with the names of the selected categories, or a hint if none is selected.
     * @param categoryLayout layout the category texts are added to
     * @param categories categories selected by user
     * @see DbHelper
     */
    private void fillCategories(LinearLayout categoryLayout,
            List<Integer> categories) {
        categoryLayout.removeAllViews();
        if (categories.isEmpty()){
            TextView categoryText = (TextView) LayoutInflater.from(this).inflate(
                    R.layout.layout_category_text, categoryLayout, false);
            categoryText.setText(getText(R.string.no_category_selected));
            categoryLayout.addView(categoryText);            
        }else{
            List<String> names = DbHelper.getCategoryNames(db, this,
                    categories.toArray(new Integer[categories.size()]));
            // inflate layouts containing the name of each project category
            for (String category : names) {
                TextView categoryText = (TextView) LayoutInflater.from(this).inflate(
                        R.layout.layout_category_text, categoryLayout, false);
                categoryText.setText(category);
                categoryLayout.addView(categoryText);
            }
        }
    }

    /**
     * Parse address class to presentable text.
     * @param address Address where the project is build
     * @return address with format 
     * Street Number,
     * PostalCode Town/Village 
     * @see Address
     */
    public static CharSequence parseAddress(Address address) {
        // Returns "" for a null address. A null thoroughfare, feature name, postal code or
        // locality counts as empty. Example: "Main St", "5", "10115", "Berlin" give
        // "Main St 5,\n10115 Berlin".
        String shownAddress = "";
        if (address != null) {        	
            shownAddress = "";
            String line1 = "";
            String line2 = "";
            line1 = line1.concat(address.getThoroughfare() != null ? address.getThoroughfare() : "");
            String houseNo = address.getFeatureName();
            // The space is added only when both the street and the house number are non-empty.
            if (line1.length() > 0 && houseNo != null && houseNo.length() > 0) {
                line1 = line1.concat(" ");
            }
            line1 = line1.concat(houseNo != null ? houseNo : "");
            line2 = line2.concat(address.getPostalCode() != null ? address.getPostalCode() : "");
            String city = address.getLocality();
            if (line2.length() > 0 && city != null && city.length() > 0) {
                line2 = line2.concat(" ");
            }
            line2 = line2.concat(city != null ? city : "");
            shownAddress = line1;
            // With no postal code and no city, the comma and second line are left out.
            if (line2.length() > 0) {
                shownAddress = shownAddress.concat(",\n").concat(line2);
            }
        }
        return shownAddress;
    }

    /**
     * Adds a view for an option without a predefined layout. Only values of
     * {@link DbHelper.OptionType}.String are shown.
     * @param option_id data base id of the option
     * @param name name of the option
     * @param type data type of the option
     * @param values current option values
     * @param root layout the view is added to
     * @return true if the added view is visible
     */
    private boolean addCustomOptionView(int option_id, String name, DbHelper.OptionType type,
            SparseArray<Object> values, ViewGroup root) {

        ViewGroup child = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.layout_custom_option, root, false);
        child.setOnClickListener(null);
        child.setTag(new Object[] { (long) option_id, type });

        // assign name
        ((TextView) child.findViewById(R.id.title)).setText(name);
        // The view is added even when it ends up hidden.
        root.addView(child);

        boolean viewVisible;
        if ((values.indexOfKey(option_id) >= 0)
                && (type.equals(DbHelper.OptionType.String))) {
            // the value is shown in the last child
            ((TextView) child.getChildAt(child.getChildCount() - 1))
                    .setText((String) values.get(option_id));
            child.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            child.setVisibility(View.GONE);            
            viewVisible = false;
        }
        
        return viewVisible;
    }

    //----------------------------------------- On Click Actions -----------------------------------------
    
    public void onParticipantsClicked(View view) {
        Intent i = new Intent(this, ParticipantsScreen.class);
        if (this.participants != null)
            i.putParcelableArrayListExtra("participants", participants);
        // Started without a result and without "edit", so the participants screen is read only and
        // its result is not used.
        startActivity(i);
    }

    /** When user clicks on the map icon the address is shown in a map app.
     * @param view*/
    public void onMapIconClicked(View view) {
        // Joins the two lines from parseAddress with a space for the geo query, e.g.
        // "geo:0,0?q=Main St 5 10115 Berlin".
        String uri = "geo:0,0?q=" + address.replace(",\n", " ");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(i);
    }

    public void onEditClicked(View view) {
        Intent i = new Intent(this, EditProject.class);
        i.putExtra("edit", true);
        i.putExtra("id", _id);
        i.putExtra("title", name);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open export menu first instead of leaving.
        if (exportPressed){
            onExportClicked(null);
        }else{
            super.onBackPressed();
        }
    }
    
    /** Asks for confirmation and deletes the project */
    public void onDeleteClicked(View view) {
        // confirm delete option
        final CustomContentDialog deleteDialog = new CustomContentDialog();
        View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_delete_dialog, null);
        deleteDialog.setLayout(layout);
        layout.findViewById(R.id.possitive_bt).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SQLiteDatabase wdb = new DbHelper(
                                ProjectDetails.this).getWritableDatabase();
                        DbHelper.deleteProject(wdb, _id);
                        wdb.close();
                        deleteDialog.dismiss();
                        finish();
                    }
                });
        layout.findViewById(R.id.negative_bt).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });
        deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
    }

    /** Switches to active layout of archived reports and puts the project 
     * id and title as extra. */
    public void onReportsArchiveClicked(View view) {
        Intent i = new Intent(this, ReportsArchive.class);
        i.putExtra("id", _id);
        i.putExtra("title", name);
        startActivity(i);
    }

    /** Switches to the edit activity of a new report where project id and 
     * title are passed as extra. */    
    public void onNewReportClicked(View view) {
        Intent i = new Intent(this, EditReport.class);
        i.putExtra("project_id", _id);
        i.putExtra("title", name);
        startActivity(i);
    }

    public void onExportClicked(View view) {
        // Toggles the menu; the back key and the export list also call this to close it.
        exportPressed = !exportPressed;
        if (exportPressed) {
            menu.startAnimation(getAnimation(menu, MenuAnimationListener.Direction.UP));
        } else {
            menu.startAnimation(getAnimation(menu, MenuAnimationListener.Direction.DOWN));
        }
    }

    /**
     * If double click is made switch to fullscreen activity if a picture is available and passed as tag.
     * @param view current view
     * FullscreenImageViewer
     */
    public void onPhotoClicked(View view) {
        long newClick = SystemClock.elapsedRealtime();
        // two clicks are performed under 500ms
        if (clickTime > 0 && newClick - clickTime < 500) {
            Intent i = new Intent(this, FullscreenImageViewer.class);
            String imagePath = (String) view.getTag();
            if (!TextUtils.isEmpty(imagePath)) {
                i.putExtra("imagePath", imagePath);
                startActivity(i);
            }
            clickTime = 0;
        } else {
            clickTime = newClick;
        }
    }

    /**
     * If there has been clicked on the hint, hint moves downward 
     * and disappears.
     * @param view current view
     */
    public void onDismissHintClicked(View view) {
        manualDismiss = true;
        view.startAnimation((Animation) view.getTag());
    }

}
