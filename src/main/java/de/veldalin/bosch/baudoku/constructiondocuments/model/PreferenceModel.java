/*
 * Represents one row of a preference table as a title with enabled and deletable flags, and writes
 * changes to that row through DbHelper. The row constructor leaves table unset, so setTable must
 * run before toggleEnabled or delete. The dummy constructor sets only the table, and its null
 * title is what isDummy reports.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;

public class PreferenceModel {
	
	private Context context;
	private long _id;
	private String title;
	private boolean enabled;
	private boolean deletable;
	private String table;
	
	private PreferenceModel(Context context, String table){
		this.context = context;
		enabled = false;
		deletable = false;
		this.table = table;
	}

	public PreferenceModel(Context context, long rowId, String name, boolean enabled, boolean deletable) {
		this.context = context;
		this.title = name;
		this.enabled = enabled;
		this.deletable = deletable;
		this._id = rowId;
	}
	
	public String getName(){
		return title;
	}
	
	/**
	 * Updates the field first, then writes only the enabled column of the row whose _id matches,
	 * opening and closing a writable database on each call.
	 */
	public void toggleEnabled(boolean enabled){
		this.enabled = enabled;
		DbHelper helper = new DbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues(1);
		cv.put("enabled", this.enabled);
		db.update(table, cv, "_id =?", new String[]{Long.toString(_id)});
		db.close();
	}
	
	public boolean isSelected(){
		return enabled;
	}
	
	public boolean isDummy(){
		return title == null;
	}
	
	/**
	 * The dummy has no title and its _id keeps the default 0; adapters render it as an "add new"
	 * row, not as a stored preference.
	 */
	public static PreferenceModel newDummyInstance(Context context, String table){
		return new PreferenceModel(context, table);
	}

	public boolean isDeletable() {
		return deletable;
	}
	
	public String getTable(){
		return table;
	}

	/**
	 * Removes only the row whose _id matches in the current table; the object's own fields are
	 * left as they were.
	 */
	public void delete() {
		DbHelper helper = new DbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		//delete user preference
		db.delete(table, "_id =?", new String[]{Long.toString(_id)});
		db.close();
	}

	public void setTable(String table) {
		this.table = table;
	}

}
