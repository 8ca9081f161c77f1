/*
 * Shows report ids as list rows and adds two row modes on top of that. For each row, getView reads
 * the category name and the start–end time from the database, using the item as a report id.
 * Delete mode shows a delete button in every row and is entered by a long click. Export mode turns
 * clicks into selection toggles; the selection is kept by position in exportList and read back by
 * getReportsToExport. A plain click outside both modes opens the report's details screen.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.ReportDetails;
import de.veldalin.bosch.baudoku.constructiondocuments.listener.DeleteModeListener;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReportsAdapter<T> extends ArrayAdapter<T> {

    private DeleteModeListener listener;
    private boolean deleteMode = false;
    private boolean exportMode = false;
    /**
     * Holds row positions, not report ids, of the rows chosen for export, in click order. It is
     * cleared each time export mode is switched on.
     */
    private List<Integer> exportList;

    public ReportsAdapter(Context context, DeleteModeListener listener, T... objects) {
        // The varargs are copied into a fresh ArrayList because the fixed-size list from
        // Arrays.asList would reject the adapter's add, remove and clear calls.
        super(context, R.layout.layout_report_item, new ArrayList<>(Arrays.asList(objects)));
        this.listener = listener;
        exportList = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_report_item, parent, false);
        }

        // Every item is cast to Long, so every item must be a report id; a database is opened and
        // closed again for each row drawn.
        SQLiteDatabase db = new DbHelper(getContext()).getReadableDatabase();
        // Only the first of the report's category names is shown.
        String category = DbHelper.getReportCategoryNames(db, getContext(),
                DbHelper.loadReportCategories(db, (Long) super.getItem(position)).toArray(new Integer[]{}))
                .get(0);

        TextView categoryView = (TextView) convertView.findViewById(R.id.category);
        categoryView.setText(category);

        Cursor cursor = DbHelper.loadReportValues(db, (Long) super.getItem(position));
        // A report without stored values keeps no time line, also in a recycled row.
        convertView.findViewById(R.id.time).setVisibility(View.INVISIBLE);
        if (cursor.moveToFirst()) {
            // skip rows without start and end time
            while (cursor.isNull(2) && cursor.isNull(3)) {
                if (!cursor.moveToNext()) {
                    break;
                }
            }

            SimpleDateFormat sdf;
            String start = "";
            String end = "";
            TextView timeView = (TextView) convertView.findViewById(R.id.time);
            if (!cursor.isAfterLast()) {
                if (DateFormat.is24HourFormat(getContext())) {
                    sdf = new SimpleDateFormat("HH:mm", LocaleDelegate.getPreferenceLocale(getContext()));
                } else {
                    sdf = new SimpleDateFormat("h:mm a", LocaleDelegate.getPreferenceLocale(getContext()));
                }
                // Times are formatted in GMT, so a stored value of 32400000 (nine hours) shows as
                // 09:00 or 9:00 am, whatever the device's time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                // A null or negative time leaves its side blank, so a report with only a start
                // shows "08:30 - ".
                if (!cursor.isNull(2) && cursor.getLong(2) >= 0)
                    start = sdf.format(new Date(cursor.getLong(2))).toLowerCase();

                if (!cursor.isNull(3) && cursor.getLong(3) >= 0)
                    end = sdf.format(new Date(cursor.getLong(3))).toLowerCase();

                timeView.setText(start + " - " + end);
                timeView.setVisibility(View.VISIBLE);
            } else {
                timeView.setVisibility(View.INVISIBLE);
            }
        }
        cursor.close();
        db.close();

        View deleteBt = convertView.findViewById(R.id.delete_bt);
        // The tag is set again on every call, so a recycled row always carries its current
        // position.
        deleteBt.setTag(position);
        if (deleteMode) {
            deleteBt.setVisibility(View.VISIBLE);
        } else {
            deleteBt.setVisibility(View.GONE);
        }
        // The checkbox shows only for selected rows while export mode is on. It is hidden in every
        // other case, so recycled rows carry no stale mark.
        if(exportMode){
            if(exportList.contains(position)){
                convertView.findViewById(R.id.item_inexport_checkbox).setVisibility(View.VISIBLE);
            }else{
                convertView.findViewById(R.id.item_inexport_checkbox).setVisibility(View.INVISIBLE);
            }
        }else{
            convertView.findViewById(R.id.item_inexport_checkbox).setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void enableDeleteMode() {
        deleteMode = true;
        notifyDataSetChanged();
        // The listener is told only when delete mode is entered; disableDeleteMode sends no call.
        listener.onDeleteModeEnabled();
    }

    public void disableDeleteMode() {
        deleteMode = false;
        notifyDataSetChanged();
    }

    public void setExportMode(boolean export){
        exportMode = export;
        // Switching export on starts a new, empty selection. Switching it off keeps the list, but
        // the marks are hidden.
        if(export)
            exportList.clear();
        notifyDataSetChanged();
    }

    private void exportItemClicked(int position){
        if(exportList.contains(position))
            exportList.remove((Integer) position);
        else
            exportList.add((Integer) position);
        notifyDataSetChanged();
    }

    /**
     * ArrayAdapter's clear and add refresh the list by default, so no explicit notify is made
     * here. Each item is cast unchecked to T.
     */
    public void setItems(Object... items) {
        super.clear();
        if (items != null) {
            for (Object item : items) {
                super.add((T) item);
            }
        }
    }

    public void removeItem(Long id) {
        // Removes the first item equal to id from the list, then deletes that report from the
        // database.
        super.remove((T) id);

        DbHelper dbHelper = new DbHelper(getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        DbHelper.deleteReport(db, id);
        db.close();
        notifyDataSetChanged();
    }

    /**
     * Items are looked up by their stored positions, in the order they were selected.
     */
    public List<T> getReportsToExport(){
        List<T> resList = new ArrayList<>();
        for(Integer itemPos : exportList){
            resList.add(getItem(itemPos));
        }
        return resList;
    }

    public AdapterView.OnItemClickListener getListener(final String projectTitle) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Export mode takes precedence. In delete mode a plain click does nothing, so only
                // the delete buttons act.
                if(exportMode){
                    exportItemClicked(position);
                }else {
                    if (!deleteMode) {
                        Intent i = new Intent(getContext(), ReportDetails.class);
                        // The details screen gets the report id and the project title as extras.
                        i.putExtra("id", (Long) getItem(position));
                        i.putExtra("title", projectTitle);
                        getContext().startActivity(i);
                    }
                }
            }
        };
    }

    public AdapterView.OnItemLongClickListener getLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                enableDeleteMode();
                // Returning true consumes the long click, so no plain click follows.
                return true;
            }
        };
    }
}
