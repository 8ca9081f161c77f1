/*
 * Shows one month of a project's reports as a calendar grid, with the reports of the chosen day in
 * a list below it, and runs the export and delete modes for that list. The project id comes from
 * the intent, and every report query filters by it. The shared calendar field decides which month
 * is queried, displayed and preset for new reports. Month navigation, resume and deletion all pass
 * through updateCalendarView, which reloads the marked days. Export goes from the format menu to
 * the export toolbar and ends in ConstructionDocumentsExporter, while delete mode starts from the
 * adapter's callback and ends in onDoneClicked.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.listener.DeleteModeListener;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.CalendarAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.ReportsAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.ConstructionDocumentsExporter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.MenuAnimationListener;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.view.AnimatedLinearLayout;

import java.util.Calendar;

public class ReportsArchive extends DefaultSherlockFragmentActivity implements DeleteModeListener {

    private GridView  calendarGrid;
    private Calendar  calendar;
    private TextView  titleMonth;
    private ListView  reportsList;
    private String    title;
    /**
     * Project id from the "id" intent extra, or -1 when the extra is absent; it is used in every
     * month query and handed to new reports as project_id.
     */
    private long      _id;
    private AnimatedLinearLayout editToolbarLayout;
    private AnimatedLinearLayout exportLayout;
    private View menu;
    /**
     * True while the export format menu is open; onExportClicked flips it and onBackPressed checks
     * it.
     */
    private boolean exportPressed;
    /**
     * Format chosen in the export menu, read when the export toolbar's export button is tapped.
     */
    private ConstructionDocuments.Export exportType;

    @Override
    public int getLayoutId() {
        return R.layout.construction_documents_reports_archive;
    }

    @Override
    public String getActivityTitle() {
        // Sets the title field as a side effect; this is the only place it is assigned, and both
        // initUI and onNewReportClicked read it.
        return title = getIntent().getStringExtra("title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        _id = getIntent().getLongExtra("id", -1);
        initUI();
    }

    /**
     * Initializes UI elements
     */
    private void initUI() {
        exportPressed = false;
        // Starts at the current date in the app's preferred locale; only month navigation moves it
        // afterwards.
        calendar = Calendar.getInstance(LocaleDelegate.getPreferenceLocale(this));

        editToolbarLayout = (AnimatedLinearLayout) findViewById(R.id.edit_toolbar);

        exportLayout = (AnimatedLinearLayout) findViewById(R.id.export_toolbar);
        // Both toolbar buttons hide the toolbar and leave export mode, but only the export button
        // runs the exporter; either way the overlay shown by the format menu is hidden again.
        View.OnClickListener exportToolbarListener = new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.export_toolbar_abort_button) {
                    exportLayout.hide();
                    ((ReportsAdapter<Object>)reportsList.getAdapter()).setExportMode(false);
                }
                else if (v.getId() == R.id.export_toolbar_export_button) {
                    exportLayout.hide();
                    ((ReportsAdapter<Object>)reportsList.getAdapter()).setExportMode(false);
                    ConstructionDocumentsExporter exporter = new ConstructionDocumentsExporter(ReportsArchive.this, findViewById(R.id.working_layout));
                    // The exporter receives the adapter itself together with the format chosen in
                    // the menu.
                    exporter.exportReports((ReportsAdapter) reportsList.getAdapter(), exportType);
                }
                findViewById(R.id.disabling_layout).setVisibility(View.GONE);
            }
        };
        exportLayout.findViewById(R.id.export_toolbar_abort_button).setOnClickListener(exportToolbarListener);
        exportLayout.findViewById(R.id.export_toolbar_export_button).setOnClickListener(exportToolbarListener);

        // get export menu
        menu = findViewById(R.id.export_menu);
        ((ListView) menu.findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The overlay stays visible until one of the export toolbar's buttons is tapped.
                findViewById(R.id.disabling_layout).setVisibility(View.VISIBLE);

                // Row 0 selects PDF and row 1 selects TXT; any other row leaves exportType as it
                // was.
                switch (position) {
                    case 0:
                        exportType = ConstructionDocuments.Export.PDF;
                        break;
                    case 1:
                        exportType = ConstructionDocuments.Export.TXT;
                        break;
                }
                // exportPressed is true while the menu is open, so this call closes the menu
                // before the export toolbar appears.
                onExportClicked(null);
                exportLayout.show();
                ((ReportsAdapter<Object>)reportsList.getAdapter()).setExportMode(true);
            }
        });

        titleMonth = (TextView) findViewById(R.id.title);
        titleMonth.setText(DbHelper.getActualDateText(calendar, "MMMM /yy", this));

        DbHelper dbHelper = new DbHelper(ReportsArchive.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The first adapter already gets the current month's reports, so its days are marked from
        // the start; the database is closed as soon as that query returns.
        CalendarAdapter calendarAdapter = new CalendarAdapter(this,
                calendar,
                DbHelper.getReportsInMonth(db, _id, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)));
        db.close();


        // This activity is passed in twice; it implements DeleteModeListener, the interface behind
        // onDeleteModeEnabled.
        ReportsAdapter<Long> reportsAdapter = new ReportsAdapter<Long>(this, this);

        calendarGrid = (GridView) findViewById(R.id.calendar);
        calendarGrid.setAdapter(calendarAdapter);
        // The grid's click listener is given the reports adapter, which links day taps to the list
        // below.
        calendarGrid.setOnItemClickListener(calendarAdapter.getListener(reportsAdapter));

        reportsList = (ListView) findViewById(R.id.reports_list);
        reportsList.setAdapter(reportsAdapter);
        // Reads the title field, so getActivityTitle must already have run for this listener to
        // get a non-null title.
        reportsList.setOnItemClickListener(reportsAdapter.getListener(title));
        reportsList.setOnItemLongClickListener(reportsAdapter.getLongClickListener());
    }

    /**
     * Actions related to NEXT month navigation clicked
     * @param view
     */
    public void onNextClicked(View view) {
        // Calendar.add rolls the year over, so one month after December is January of the next
        // year, and later YEAR and MONTH reads stay consistent.
        calendar.add(Calendar.MONTH, 1);
        titleMonth.setText(DbHelper.getActualDateText(calendar, "MMMM /yy", this));
        // Passing true drops the selected day, because that day belonged to the previous month.
        updateCalendarView(true);
    }

    /**
     * Actions related to PREVIOUS month navigation clicked
     * @param view
     */
    public void onPrevClicked(View view) {
        calendar.add(Calendar.MONTH, -1);
        titleMonth.setText(DbHelper.getActualDateText(calendar, "MMMM /yy", this));
        updateCalendarView(true);
    }

    /**
     * Updates calendar view for the current month and marks the days with reports
     * @param clearList whether to reset the selected day and clear the reports list
     */
    @SuppressWarnings("unchecked")
    private void updateCalendarView(boolean clearList) {
        CalendarAdapter adapter = ((CalendarAdapter) calendarGrid.getAdapter());
        adapter.setCalendar(calendar, clearList);
        // The marks are reloaded from the database before notifyDataSetChanged, so the redraw
        // shows them.
        showMarkedDaysInCalendar(adapter);
        adapter.notifyDataSetChanged();
        // With clearList false, as in onResume and after a deletion, the grid selection and the
        // report list are kept and only the day marks are refreshed.
        if(clearList) {
            calendarGrid.clearChoices();
            ReportsAdapter<Long> reportAdapter = ((ReportsAdapter<Long>) reportsList.getAdapter());
            // The no-argument setItems resets the list once the grid selection has been cleared.
            reportAdapter.setItems();
            reportAdapter.notifyDataSetChanged();
        }
    }

    private void showMarkedDaysInCalendar(CalendarAdapter calendarAdapter) {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Calendar.MONTH is zero-based, so March is queried as month 2.
        calendarAdapter.setReports(DbHelper.getReportsInMonth(db, _id, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)));
        db.close();
    }

    /**
     * Action related to NEW REPORT action button clicked.
     * Moves to Editor for Report, that corresponds to daily status
     * @param view
     */
    public void onNewReportClicked(View view) {
        Intent intent = new Intent(this, EditReport.class);
        intent.putExtra("project_id", _id);
        intent.putExtra("title", title);
        // Presets the editor with the selected day and the month shown; default_month keeps the
        // zero-based value of Calendar.MONTH.
        intent.putExtra("default_day", ((CalendarAdapter) calendarGrid.getAdapter()).getDay());
        intent.putExtra("default_month", calendar.get(Calendar.MONTH));
        intent.putExtra("default_year", calendar.get(Calendar.YEAR));
        startActivity(intent);
    }

    /**
     * Action related to EXPORT button clicked
     * Shows the menu with formats to export
     * @param view
     */
    public void onExportClicked(View view) {
        // Each call toggles the menu: one call opens it with the UP animation, and the next closes
        // it with DOWN.
        exportPressed = !exportPressed;

        if(exportPressed) {
            menu.startAnimation(getAnimation(menu, MenuAnimationListener.Direction.UP));
        }
        else {
            menu.startAnimation(getAnimation(menu, MenuAnimationListener.Direction.DOWN));
        }
    }

    @Override
    public void onBackPressed() {
        // While the export menu is open, Back closes the menu and removes the overlay instead of
        // leaving the screen.
        if(exportPressed) {
            onExportClicked(null);
            findViewById(R.id.disabling_layout).setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Action related to DONE button clicked
     * Hides the edit toolbar and leaves delete mode
     * @param view
     */
    @SuppressWarnings("unchecked")
    public void onDoneClicked(View view) {
        findViewById(R.id.disabling_layout).setVisibility(View.GONE);
        editToolbarLayout.hide();

        ReportsAdapter<Long> adapter = ((ReportsAdapter<Long>) reportsList.getAdapter());
        adapter.disableDeleteMode();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResume() {
        // Refreshes the marks without clearing the selection, so the calendar reflects the
        // database whenever the screen returns.
        updateCalendarView(false);

        int position;
        ReportsAdapter<Long> reportAdapter = ((ReportsAdapter<Long>) reportsList.getAdapter());
        // Before Honeycomb the day comes from the grid's selected item position and the adapter's
        // selected view is reset; from Honeycomb on, the checked item position is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            position = calendarGrid.getSelectedItemPosition();
            CalendarAdapter calendarAdapter = (CalendarAdapter) calendarGrid.getAdapter();
            calendarAdapter.resetSelectedView();
        }
        else {
            position = calendarGrid.getCheckedItemPosition();
        }

        // The calendar item at that position is cast to Object[] and becomes the list's contents;
        // onResume also runs after onCreate, so this is where the list is first filled.
        reportAdapter.setItems((Object[]) ((CalendarAdapter) calendarGrid.getAdapter()).getItem(position));
        reportAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * view is final so the confirm handler can read its tag, which is the list position of the
     * report to delete.
     */
    public void onDeleteClicked(final View view) {
        final CustomContentDialog deleteDialog = new CustomContentDialog();
        View content = LayoutInflater.from(this).inflate(R.layout.layout_delete_dialog, null);
        deleteDialog.setLayout(content);
        content.findViewById(R.id.possitive_bt).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                // The tag is an Integer list position, and the item at that position is the
                // report's Long id.
                Long report_id = (Long) reportsList.getItemAtPosition((Integer) view.getTag());
                ReportsAdapter<Long> reportsAdapter = ((ReportsAdapter<Long>) reportsList.getAdapter());
                reportsAdapter.removeItem(report_id);
                // False keeps the selected day while its mark is refreshed after the removal.
                updateCalendarView(false);
                deleteDialog.dismiss();
            }
        });

        content.findViewById(R.id.negative_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
    }

    @Override
    public void onDeleteModeEnabled() {
        // The overlay and the edit toolbar stay shown until onDoneClicked hides them and turns
        // delete mode off.
        findViewById(R.id.disabling_layout).setVisibility(View.VISIBLE);
        editToolbarLayout.show();
    }
}
