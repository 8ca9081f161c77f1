/*
 * Binds project rows from a cursor, with column 0 as the id, 1 as the name and 2 as the date, and
 * shows one of two display modes. In export mode a check mark appears on rows whose cursor
 * positions are in exportList; in delete mode each row shows a delete button tagged with its
 * position. Mode setters redraw by calling notifyDataSetChanged, and enableDeleteMode also tells
 * the DeleteModeListener. getProjectsToExport turns the stored positions back into project ids
 * through the current cursor.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.listener.DeleteModeListener;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectsArrayAdapter extends CursorAdapter {
	
	private LayoutInflater inflater;
	private DeleteModeListener listener;
	private boolean exportMode = false, deleteMode = false;
	/**
	 * Holds cursor positions, not ids, so entries match the right rows only while the cursor's
	 * order and content stay unchanged; setExportMode(true) clears it.
	 */
	private List<Integer> exportList;

	public ProjectsArrayAdapter(Context context, DeleteModeListener listener, Cursor c) {
		super(context, c, 0);
		inflater = LayoutInflater.from(context);
		this.listener = listener;
		exportList = new ArrayList<Integer>();
	}

	@Override
	public void bindView(View item, Context context, Cursor cur) {
		((TextView)item.findViewById(R.id.name)).setText(cur.getString(1));
		((TextView)item.findViewById(R.id.date)).setText(cur.getString(2));
		
		if (exportMode){
			if (exportList.contains(cur.getPosition())){
				item.findViewById(R.id.item_inexport_checkbox).setVisibility(View.VISIBLE);
			} else {
				item.findViewById(R.id.item_inexport_checkbox).setVisibility(View.INVISIBLE);
			}
		} else {
			item.findViewById(R.id.item_inexport_checkbox).setVisibility(View.INVISIBLE);
		}
		
		View delete_bt = item.findViewById(R.id.delete_bt);
		// The position tag tells a delete click handler which row it came from.
		delete_bt.setTag(cur.getPosition());
		if (deleteMode){
			delete_bt.setVisibility(View.VISIBLE);
		} else {
			delete_bt.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Deletes the project, then swaps in a freshly queried cursor in the chosen order;
	 * changeCursor also closes the old cursor.
	 */
	public void removeItem(Long id, boolean ordered_by_name){
		DbHelper helper = new DbHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		DbHelper.deleteProject(db, id);
		super.changeCursor(ordered_by_name? DbHelper.getProjectsByName(db): DbHelper.getProjectsByDate(db));
		db.close();
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		View res = inflater.inflate(R.layout.construction_documents_projects_list_item, parent, false);
		return res;
	}
	
	public void setExportMode(boolean isExportMode){
		exportMode = isExportMode;
		if (isExportMode) exportList.clear();
		notifyDataSetChanged();
	}
	
	public void enableDeleteMode(){
		deleteMode = true;
		notifyDataSetChanged();
		listener.onDeleteModeEnabled();
	}
	
	public void disableDeleteMode(){
		deleteMode = false;
		notifyDataSetChanged();
	}

	public void exportItemClicked(int position) {
		if (exportList.contains(position)){
			// Integer.valueOf makes remove drop the matching value; remove(int) would drop by
			// index instead.
			exportList.remove(Integer.valueOf(position));
		} else {
			exportList.add(position);
		}
		notifyDataSetChanged();
	}
	
	public List<Long> getProjectsToExport(){
		List<Long> export = new ArrayList<Long>();
		for (Integer item : exportList){
			// getItem moves the cursor to that position and returns it, so column 0 holds that
			// row's project id.
			export.add(((Cursor)(getItem(item))).getLong(0));
		}
		return export;
	}
	
	public boolean isInDeletoMode(){
		return deleteMode;
	}

}
