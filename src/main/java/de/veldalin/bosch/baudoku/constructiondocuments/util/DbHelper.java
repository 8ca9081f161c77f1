/*
 * Creates, upgrades and queries the app's SQLite database of construction projects, their daily
 * reports, configurable options and categories, addresses and participants. The schema is held as
 * string constants that createTables turns into twelve tables on first open. It then seeds default
 * options, report options, categories and report categories from string-array resources, and any
 * version change drops and rebuilds everything. Callers pass an open SQLiteDatabase into the
 * static methods, which run single queries or writes; most cursors are returned open for the
 * caller to close. onOpen turns on foreign keys so the ON DELETE CASCADE clauses take effect, and
 * several writers rely on the UNIQUE constraints to tell an insert from an update.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.os.Parcelable;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DbHelper 
				extends 
					SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "ConstructionDocumentsDB.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every table and recreates
	 * it, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Kept because onCreate has no Context parameter, yet seeding the default rows needs the app's
	 * resources.
	 */
	private Context context;
	
	public static final String PROJECT_TABLE_NAME = "Project";
	public static final String REPORT_TABLE_NAME = "Report";

	public static final String OPTION_TABLE_NAME = "Option";
	public static final String OPTION_VALUE_TABLE_NAME = "OptionValue";
	public static final String CATEGORY_TABLE_NAME = "Category";
	/**
	 * Join table between projects and categories; by the struct its columns are project_id and
	 * category_id.
	 */
	public static final String CATEGORY_TO_OPTION_VALUE_TABLE_NAME = "Category2Project";	
	
	public static final String REPORT_OPTION_TABLE_NAME = "ReportOption";
	public static final String REPORT_OPTION_VALUE_TABLE_NAME = "ReportOptionValue";	
	public static final String REPORT_CATEGORY_TABLE_NAME = "ReportCategory";
	/**
	 * Join table between reports and report categories, with columns report_id and
	 * report_category_id.
	 */
	public static final String REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_NAME = "ReportCategory2Project";
	
	public static final String ADDRESS_TABLE_NAME = "Address";

	public static final String PARTICIPANT_TABLE_NAME = "Participant";
	 
	/**
	 * Primary key column of every table; the query helpers select it under this name.
	 */
	public static final String ROW_ID = "_id";
	
	/**
	 * Each *_STRUCT holds the parenthesised column list that createTable appends directly after
	 * the table name, so it must begin with "(".
	 */
	private static final String PROJECT_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "name TEXT NOT NULL,"
	 		+ "photo TEXT,"
	 		+ "date TEXT NOT NULL)";
	
	/**
	 * A report is keyed to a project plus a calendar date stored as three integers; deleting the
	 * project removes its reports once foreign keys are on.
	 */
	private static final String REPORT_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "project_id INTEGER NOT NULL,"
	 		+ "year INTEGER NOT NULL,"
	 		+ "month INTEGER NOT NULL,"
	 		+ "day INTEGER NOT NULL,"
	 		+ "FOREIGN KEY(project_id) REFERENCES " + PROJECT_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE)";

	/**
	 * type stores an OptionType ordinal, so reordering that enum changes the meaning of stored
	 * rows; deletable 0 marks seeded defaults, which the "custom" queries exclude.
	 */
	private static final String OPTION_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "name TEXT NOT NULL,"
	 		+ "type INTEGER NOT NULL,"
	 		+ "deletable INTEGER  DEFAULT 1,"
	 		+ "enabled INTEGER  DEFAULT 1)";

	/**
	 * At most one value row per project and option, a constraint insertOptionValue uses to detect
	 * an existing row; address_id references Address without a cascade.
	 */
	private static final String OPTION_VALUE_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "option_id INTEGER NOT NULL,"
	 		+ "project_id INTEGER NOT NULL,"
	 		+ "address_id INTEGER,"
	 		+ "value TEXT,"
	 		+ "FOREIGN KEY(option_id) REFERENCES " + OPTION_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "FOREIGN KEY(project_id) REFERENCES " + PROJECT_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
			+ "FOREIGN KEY(address_id) REFERENCES " + ADDRESS_TABLE_NAME + "(" + ROW_ID + "),"
	 		+ "UNIQUE(project_id, option_id))";

	/**
	 * Same layout as the option table, but type holds a ReportOptionType ordinal.
	 */
	private static final String REPORT_OPTION_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "name TEXT NOT NULL,"
	 		+ "type INTEGER NOT NULL,"
	 		+ "deletable INTEGER  DEFAULT 1,"
	 		+ "enabled INTEGER  DEFAULT 1)";

	/**
	 * One row per report and report option; by the writers below, text options use value, time
	 * tracking uses start and end, and weather uses the three weather columns.
	 */
	private static final String REPORT_OPTION_VALUE_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "report_option_id INTEGER NOT NULL,"
	 		+ "report_id INTEGER NOT NULL,"
	 		+ "value TEXT,"
	 		+ "start LONG,"
	 		+ "end LONG,"
	 		+ "weather_temp INTEGER,"
	 		+ "weather_condition INTEGER,"
	 		+ "weather_wind INTEGER,"
	 		+ "FOREIGN KEY(report_option_id) REFERENCES " + REPORT_OPTION_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "FOREIGN KEY(report_id) REFERENCES " + REPORT_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "UNIQUE(report_id, report_option_id))";

	/**
	 * Columns map to Address fields in fillAddress and loadAddress: street to thoroughfare,
	 * house_number to feature name, postal_code, and city to locality.
	 */
	private static final String ADDRESS_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "street TEXT,"
	 		+ "house_number TEXT,"
	 		+ "postal_code TEXT,"
	 		+ "city TEXT)";

	private static final String CATEGORY_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "name TEXT NOT NULL,"
	 		+ "deletable INTEGER  DEFAULT 1,"
	 		+ "enabled INTEGER  DEFAULT 1)";

	/**
	 * deletable defaults to 0 here, unlike Category, and fillDefaultReportCategories relies on
	 * this default because it never sets deletable.
	 */
	private static final String REPORT_CATEGORY_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "name TEXT NOT NULL,"
	 		+ "deletable INTEGER  DEFAULT 0,"
	 		+ "enabled INTEGER  DEFAULT 1)";

	/**
	 * UNIQUE makes inserting the same project and category twice fail, which setCategories reports
	 * as a false result.
	 */
	private static final String CATEGORY_TO_OPTION_VALUE_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "project_id INTEGER NOT NULL,"
	 		+ "category_id INTEGER  NOT NULL,"
	 		+ "FOREIGN KEY(project_id) REFERENCES " + PROJECT_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "FOREIGN KEY(category_id) REFERENCES " + CATEGORY_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "UNIQUE(project_id, category_id))";

	/**
	 * Same pairing rule as the project join table, applied to reports and report categories.
	 */
	private static final String REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "report_id INTEGER NOT NULL,"
	 		+ "report_category_id INTEGER  NOT NULL,"
	 		+ "FOREIGN KEY(report_id) REFERENCES " + REPORT_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "FOREIGN KEY(report_category_id) REFERENCES " + REPORT_CATEGORY_TABLE_NAME
	 		+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "UNIQUE(report_id, report_category_id))";

	/**
	 * Participants belong to one option value row and cascade with it; first and last name are
	 * unique within that row, and setParticipants uses this triple as its key for deleting and
	 * updating.
	 */
	private static final String PARTICIPANT_TABLE_STRUCT = "(" + ROW_ID
	 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 		+ "option_value_id INTEGER NOT NULL,"
	 		+ "first_name TEXT NOT NULL,"
	 		+ "last_name TEXT NOT NULL,"
	 		+ "street TEXT,"
	 		+ "house_number TEXT,"
	 		+ "postal_code TEXT,"
	 		+ "city TEXT,"
	 		+ "phone TEXT,"
	 		+ "email TEXT,"
	 		+ "fax TEXT,"
	 		+ "note TEXT,"
			+ "FOREIGN KEY(option_value_id) REFERENCES " + OPTION_VALUE_TABLE_NAME
			+ "(" + ROW_ID + ") ON DELETE CASCADE,"
	 		+ "UNIQUE(first_name, last_name, option_value_id))";

	/**
	 * Stored as ordinals in Option.type; fillDefaultOptions matches resource strings against these
	 * constant names.
	 */
	public enum OptionType {
		String,
		Address,
		Participants,
		Category,
		Money
	}
	
	/**
	 * Stored as ordinals in ReportOption.type; fillDefaultReportOptions matches resource strings
	 * against these names.
	 */
	public enum ReportOptionType {
		String,
		TimeTracking,
		Photo,
		MeasurementPhoto,
		Video,
		Audio,
		Weather
	}
	
	public enum WeatherCondition {
		Sunny,
		Cloudy,
		Rainy
	}
	
	public enum WeatherWind {
		Strong,
		Mild,
		None
	}
	
	/**
	 * A null cursor factory selects the default cursors; SQLiteOpenHelper opens the file, and runs
	 * onCreate or onUpgrade, only when a database is first requested.
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onOpen(SQLiteDatabase db ) {
		super.onOpen(db);
		// Enables foreign key usages if database not in read-only mode
		if ( !db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	/**
	 * Runs only when the database file does not exist yet, building the schema and its default
	 * rows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		DbHelper.createTables(db, this.context);
	}

	/**
	 * Any version difference takes this path: no data is migrated, the tables are simply dropped
	 * and rebuilt with fresh defaults.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTables(db);
		onCreate(db);
	}

	private void dropTables(SQLiteDatabase db) {	
		DbHelper.dropTable(db, PROJECT_TABLE_NAME);
		DbHelper.dropTable(db, REPORT_TABLE_NAME);
		
		DbHelper.dropTable(db, CATEGORY_TABLE_NAME);
		DbHelper.dropTable(db, CATEGORY_TO_OPTION_VALUE_TABLE_NAME);

		DbHelper.dropTable(db, REPORT_CATEGORY_TABLE_NAME);
		DbHelper.dropTable(db, REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_NAME);

		DbHelper.dropTable(db, OPTION_TABLE_NAME);
		DbHelper.dropTable(db, OPTION_VALUE_TABLE_NAME);

		DbHelper.dropTable(db, REPORT_OPTION_TABLE_NAME);
		DbHelper.dropTable(db, REPORT_OPTION_VALUE_TABLE_NAME);

		DbHelper.dropTable(db, ADDRESS_TABLE_NAME);
		DbHelper.dropTable(db, PARTICIPANT_TABLE_NAME);
	}

	
	/**
	 * IF EXISTS lets this run on a database where some tables were never created.
	 */
	public static void dropTable(SQLiteDatabase db, String table) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
	}

	/**
	 * The name and struct are concatenated into the statement unquoted, so both must already be
	 * valid SQL; only the constants above are passed in this class.
	 */
	public static void createTable(SQLiteDatabase db, String table, String tableStruct) {
		db.execSQL("CREATE TABLE " + table + tableStruct);
	}
	
	/**
	 * Tables must exist before the seeding calls insert into them. SQLite accepts a foreign key to
	 * a table created later, as OptionValue does with Address, so creation order among tables does
	 * not matter.
	 */
	public static void createTables(SQLiteDatabase db, Context context) {
		// Our tables get created
		
		DbHelper.createTable(db, PROJECT_TABLE_NAME, PROJECT_TABLE_STRUCT);
		DbHelper.createTable(db, REPORT_TABLE_NAME, REPORT_TABLE_STRUCT);

		DbHelper.createTable(db, CATEGORY_TABLE_NAME, CATEGORY_TABLE_STRUCT);
		DbHelper.createTable(db, CATEGORY_TO_OPTION_VALUE_TABLE_NAME, CATEGORY_TO_OPTION_VALUE_TABLE_STRUCT);

		DbHelper.createTable(db, REPORT_CATEGORY_TABLE_NAME, REPORT_CATEGORY_TABLE_STRUCT);
		DbHelper.createTable(db, REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_NAME, REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_STRUCT);

		DbHelper.createTable(db, OPTION_TABLE_NAME, OPTION_TABLE_STRUCT);
		DbHelper.createTable(db, OPTION_VALUE_TABLE_NAME, OPTION_VALUE_TABLE_STRUCT);

		DbHelper.createTable(db, REPORT_OPTION_TABLE_NAME, REPORT_OPTION_TABLE_STRUCT);
		DbHelper.createTable(db, REPORT_OPTION_VALUE_TABLE_NAME, REPORT_OPTION_VALUE_TABLE_STRUCT);
		
		DbHelper.createTable(db, ADDRESS_TABLE_NAME, ADDRESS_TABLE_STRUCT);
		DbHelper.createTable(db, PARTICIPANT_TABLE_NAME, PARTICIPANT_TABLE_STRUCT);

		// Fill the default values
		fillDefaultOptions(db, context);
		fillDefaultReportOptions(db, context);
		fillDefaultCategories(db, context);
		fillDefaultReportCategories(db, context);
	}
	
	/**
	 * options and types are paired by index, so the types array must be at least as long as
	 * options or types[i] throws. A type string that matches no listed name falls back to String,
	 * ordinal 0. For example, "Weather" stores 6 and an unknown "Text" stores 0. The same
	 * ContentValues is reused, which is safe because all four keys are overwritten on every pass.
	 */
	private static void fillDefaultReportOptions(SQLiteDatabase db, Context context) {
		ContentValues cv = new ContentValues();
		String[] options = context.getResources().getStringArray(R.array.default_report_options);
		String[] types = context.getResources().getStringArray(R.array.default_report_options_types);
		int i = 0;
		for (String option : options) {
			cv.put("name", option);
			if(types[i].equals(DbHelper.ReportOptionType.TimeTracking.name())) {
				cv.put("type", DbHelper.ReportOptionType.TimeTracking.ordinal());
			} else if (types[i].equals(DbHelper.ReportOptionType.Photo.name())) {
				cv.put("type", DbHelper.ReportOptionType.Photo.ordinal());
			} else if (types[i].equals(DbHelper.ReportOptionType.MeasurementPhoto.name())) {
				cv.put("type", DbHelper.ReportOptionType.MeasurementPhoto.ordinal());
			} else if (types[i].equals(DbHelper.ReportOptionType.Video.name())) {
				cv.put("type", DbHelper.ReportOptionType.Video.ordinal());
			} else if (types[i].equals(DbHelper.ReportOptionType.Audio.name())) {
				cv.put("type", DbHelper.ReportOptionType.Audio.ordinal());
			} else if (types[i].equals(DbHelper.ReportOptionType.Weather.name())) {
				cv.put("type", DbHelper.ReportOptionType.Weather.ordinal());
			} else {
				cv.put("type", DbHelper.ReportOptionType.String.ordinal());
			}
			
			// Boolean puts are bound as 1 and 0; seeded rows get deletable 0, so the
			// enabled-custom queries leave them out.
			cv.put("enabled", true);
			cv.put("deletable", false);
			db.insert(DbHelper.REPORT_OPTION_TABLE_NAME, null, cv);
			i++;
		}
	}
		
	/**
	 * Same index pairing as fillDefaultReportOptions, against OptionType; for example "Money"
	 * stores ordinal 4 and "Address" stores 1.
	 */
	private static void fillDefaultOptions(SQLiteDatabase db, Context context) {
		ContentValues cv = new ContentValues();
		String[] options = context.getResources().getStringArray(R.array.default_options);
		String[] types = context.getResources().getStringArray(R.array.default_options_types);
		int i = 0;
		for (String option : options) {
			cv.put("name", option);
			if(types[i].equals(DbHelper.OptionType.Participants.name())) {
				cv.put("type", DbHelper.OptionType.Participants.ordinal());
			} else if (types[i].equals(DbHelper.OptionType.Address.name())) {
				cv.put("type", DbHelper.OptionType.Address.ordinal());
			} else if (types[i].equals(DbHelper.OptionType.Category.name())) {
				cv.put("type", DbHelper.OptionType.Category.ordinal());
			} else if (types[i].equals(DbHelper.OptionType.Money.name())) {
				cv.put("type", DbHelper.OptionType.Money.ordinal());
			} else {
				cv.put("type", DbHelper.OptionType.String.ordinal());
			}
			
			cv.put("enabled", true);
			cv.put("deletable", false);
			db.insert(DbHelper.OPTION_TABLE_NAME, null, cv);
			i++;
		}
	}
	
	/**
	 * Unlike seeded options, default categories are inserted as deletable.
	 */
	private static void fillDefaultCategories(SQLiteDatabase db, Context context) {
		ContentValues cv = new ContentValues();
		String[] categories = context.getResources().getStringArray(R.array.default_categories);
		for (String category : categories) {
			cv.put("name", category);
			cv.put("enabled", true);
			cv.put("deletable", true);
			db.insert(DbHelper.CATEGORY_TABLE_NAME, null, cv);
		}
	}
	
	/**
	 * Only name and enabled are set, so each row takes the table default of deletable 0.
	 */
	private static void fillDefaultReportCategories(SQLiteDatabase db, Context context) {
		ContentValues cv = new ContentValues();
		String[] categories = context.getResources().getStringArray(R.array.default_report_categories);
		for (String category : categories) {
			cv.put("name", category);
			cv.put("enabled", true);
			db.insert(DbHelper.REPORT_CATEGORY_TABLE_NAME, null, cv);
		}
	}

	
	/**
	 * Selects every row only to count them, so cost grows with table size; returns true when there
	 * are zero rows.
	 */
	public static boolean isTableEmpty(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
		boolean isEmpty = (cursor.getCount() <= 0);
		cursor.close();
		return isEmpty;
	}
	
	public static void closeDb(SQLiteDatabase db) {
		db.close();
	}

	/**
	 * Orders by descending _id, newest insert first, since AUTOINCREMENT ids only grow; the date
	 * text is returned but not used for ordering. The cursor is moved to the first row, so on an
	 * empty table it has no current row and callers should check getCount.
	 */
	public static Cursor getProjectsByDate(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, date"
				+ " FROM " + PROJECT_TABLE_NAME 
				+ " ORDER BY " + ROW_ID + " DESC", null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * SQLite's default BINARY collation compares bytes, so in this ordering uppercase names sort
	 * before lowercase ones.
	 */
	public static Cursor getProjectsByName(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, date"
				+ " FROM " + PROJECT_TABLE_NAME 
				+ " ORDER BY name ASC", null);
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Yields at most one row, with name and photo, already positioned on it when present.
	 */
	public static Cursor getProjectValues(SQLiteDatabase db, long _id) {
		Cursor cursor = db.rawQuery("SELECT name, photo"
				+ " FROM " + PROJECT_TABLE_NAME 
				+ " WHERE " + ROW_ID + " =?", 
				new String[] {Long.toString(_id)});
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Columns come back as year, month, day, project_id at indices 0 to 3.
	 */
	public static Cursor getReportValues(SQLiteDatabase db, long _id) {
		Cursor cursor = db.rawQuery("SELECT year, month, day, project_id"
				+ " FROM " + REPORT_TABLE_NAME 
				+ " WHERE " + DbHelper.ROW_ID + " =?", 
				new String[] {Long.toString(_id)});
		cursor.moveToFirst();
		return cursor;
	}

	public static long addNewProject(SQLiteDatabase db, ContentValues cv) {
		return db.insert(PROJECT_TABLE_NAME, null, cv);
	}
	
	public static long addNewReport(SQLiteDatabase db, ContentValues cv) {
		return db.insert(DbHelper.REPORT_TABLE_NAME, null, cv);
	}
	
	/**
	 * A new formatter is built on each call, using the locale that LocaleDelegate reports for the
	 * context, and applied to the calendar's current time.
	 */
	public static String getActualDateText(Calendar calendar, String pattern, Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, LocaleDelegate.getPreferenceLocale(context));
		String resDate = sdf.format(calendar.getTime());
		return resDate;
	}
	
	/**
	 * Includes disabled categories and, unlike the project queries, leaves the cursor before the
	 * first row.
	 */
	public static Cursor getAllCategories(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, enabled, deletable"
				+ " FROM " + CATEGORY_TABLE_NAME, null);
		return cursor;
	}
	
	/**
	 * Works on any table with enabled and name columns; the string "1" still matches the INTEGER
	 * column because SQLite applies the column's affinity to the bound text.
	 */
	public static Cursor getEnabledCategories(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name"
				+ " FROM " + table
				+ " WHERE enabled =?", 
				new String[] {Integer.toString(1)});
		return cursor;
	}
	
	/**
	 * The join drops links to disabled categories, so a category linked to the project but later
	 * disabled is not returned. The first moveToNext moves from before the first row onto it, and
	 * the do-while then walks the rest.
	 */
	public static List<Integer> loadCategories(SQLiteDatabase db, long _id) {
		List<Integer> results = new ArrayList<Integer>(); 
		Cursor cursor = db.rawQuery("SELECT c._id"
				+ " FROM " + CATEGORY_TO_OPTION_VALUE_TABLE_NAME + " AS c2p"  
				+ " INNER JOIN " + CATEGORY_TABLE_NAME 
				+ " AS c ON c2p.category_id=c._id"
				+ " WHERE c.enabled =?"
				+ " AND c2p.project_id =?", 
				new String[] {Integer.toString(1), Long.toString(_id)});
		
		if(cursor.moveToNext()) {
			do {
				results.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return results;
	}
	
	/**
	 * Same as loadCategories, but for report categories linked to the given report id.
	 */
	public static List<Integer> loadReportCategories(SQLiteDatabase db, long _id) {
		List<Integer> results = new ArrayList<Integer>(); 
		Cursor cursor = db.rawQuery("SELECT c._id"
				+ " FROM " + REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_NAME + " AS c2r"  
				+ " INNER JOIN " + REPORT_CATEGORY_TABLE_NAME 
				+ " AS c ON c2r.report_category_id=c._id"
				+ " WHERE c.enabled =?"
				+ " AND c2r.report_id =?", 
				new String[] {Integer.toString(1), Long.toString(_id)});
		
		if(cursor.moveToNext()) {
			do {
				results.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return results;
	}

	/**
	 * All options with their flags, disabled ones included; the cursor is left before the first
	 * row.
	 */
	public static Cursor getAllOptions(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, enabled, deletable"
				+ " FROM " + OPTION_TABLE_NAME, null);
		return cursor;
	}
	
	/**
	 * Returns id, name and type so callers can tell each enabled option's OptionType by ordinal.
	 */
	public static Cursor getEnabledOptions(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, type"
				+ " FROM " + OPTION_TABLE_NAME 
				+ " WHERE enabled =?", 
				new String[] {Integer.toString(1)});
		return cursor;
	}

	/**
	 * Custom options are those with deletable 1, that is, ones added through addOption rather than
	 * seeded.
	 */
	public static Cursor getEnabledCustomOptions(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, type"
				+ " FROM " + OPTION_TABLE_NAME 
				+ " WHERE enabled =?" 
				+ " AND deletable =?", 
				new String[] {Integer.toString(1), Integer.toString(1)});
		return cursor;
	}
	
	/**
	 * Report counterpart of getEnabledOptions, with type holding a ReportOptionType ordinal.
	 */
	public static Cursor getEnabledReportOptions(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, type"
				+ " FROM " + REPORT_OPTION_TABLE_NAME 
				+ " WHERE enabled =?", 
				new String[] {Integer.toString(1)});
		return cursor;
	}

	/**
	 * Enabled report options added by users, identified by deletable 1.
	 */
	public static Cursor getEnabledCustomReportOptions(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, type"
				+ " FROM " + REPORT_OPTION_TABLE_NAME 
				+ " WHERE enabled =?" 
				+ " AND deletable =?", 
				new String[] {Integer.toString(1), Integer.toString(1)});
		return cursor;
	}

	/**
	 * All report options, enabled or not, with their flags.
	 */
	public static Cursor getAllReportOptions(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + ROW_ID + ", name, enabled, deletable"
				+ " FROM " + REPORT_OPTION_TABLE_NAME, null);
		return cursor;
	}

	/**
	 * With foreign keys on, removing the project cascades to its reports, option values and
	 * category links, and from those to report values, report category links and participants.
	 */
	public static void deleteProject(SQLiteDatabase db, long _id) {
		String [] selections = {Long.toString(_id)};
		db.delete(PROJECT_TABLE_NAME, ROW_ID + "=?", selections);
	}
	
	/**
	 * Cascades to the report's option values and category links.
	 */
	public static void deleteReport(SQLiteDatabase db, long _id) {
		String [] selections = {Long.toString(_id)};
		db.delete(REPORT_TABLE_NAME, ROW_ID + "=?", selections);
	}
	
	/**
	 * Returns the id of the value row for this option and project, creating an empty one when
	 * needed. A duplicate pair violates the UNIQUE constraint, so insertOrThrow throws and the
	 * existing id is looked up instead. For example, a second call with option 3 and project 7
	 * returns the id from the first call. The result is -1 if the lookup does not find exactly one
	 * row.
	 */
	public static long insertOptionValue(SQLiteDatabase db, long option_id, long project_id) {
		ContentValues cv = new ContentValues();
		cv.put("option_id", option_id);
		cv.put("project_id", project_id);
		long rowId = -1;
		
		Cursor cursor;
		
		try {
			rowId = db.insertOrThrow(OPTION_VALUE_TABLE_NAME, null, cv);
		} catch(SQLException e) {
			cursor = db.rawQuery("SELECT " + ROW_ID
					+ " FROM " + OPTION_VALUE_TABLE_NAME 
					+ " WHERE option_id =?" 
					+ " AND project_id =?", 
					new String[] {Long.toString(option_id), Long.toString(project_id)});
			if(cursor.getCount() == 1 && cursor.moveToFirst()) {
				rowId = cursor.getLong(0);
			}
			cursor.close();
		}
		
		return rowId;				
	}
	
	/**
	 * Upsert: update the existing pair first and insert only when no row matched, which works
	 * because the pair is UNIQUE.
	 */
	public static void insertOptionValue(SQLiteDatabase db, long option_id, long project_id, String value) {
		ContentValues cv = new ContentValues();
		cv.put("option_id", option_id);
		cv.put("project_id", project_id);
		cv.put("value", value);
		
		int affectedrows = db.update(OPTION_VALUE_TABLE_NAME, cv, "option_id =? AND project_id =?", 
				new String[] {Long.toString(option_id), Long.toString(project_id)});
		if(affectedrows == 0) {
			db.insert(OPTION_VALUE_TABLE_NAME, null, cv);
		}
	}

	/**
	 * Plain insert; if a row for this project and option already exists, the UNIQUE constraint
	 * fails and insert returns -1 rather than throwing.
	 */
	public static long insertOptionValue(SQLiteDatabase db, long option_id, long project_id, long address_id) {
		ContentValues cv = new ContentValues();
		cv.put("option_id", option_id);
		cv.put("project_id", project_id);
		cv.put("address_id", address_id);
		
		return db.insert(OPTION_VALUE_TABLE_NAME, null, cv);
	}

	/**
	 * Upsert of a report option's text value, keyed by report option and report.
	 */
	public static void insertReportOptionValue(SQLiteDatabase db, long option_id, long report_id, String value) {
		ContentValues cv = new ContentValues();
		cv.put("report_option_id", option_id);
		cv.put("report_id", report_id);
		cv.put("value", value);
		
		int affectedrows = db.update(REPORT_OPTION_VALUE_TABLE_NAME, cv, "report_option_id =? AND report_id =?", 
				new String[] {Long.toString(option_id), Long.toString(report_id)});
		if(affectedrows == 0) {
			db.insert(REPORT_OPTION_VALUE_TABLE_NAME, null, cv);
		}
	}	

	/**
	 * time holds {start, end}. Both negative means the selection was cleared and the row is
	 * deleted; for example {-1, -1} deletes, while {-1, 5000} is still stored. Any other pair is
	 * updated in place or inserted.
	 */
	public static void insertReportOptionValue(SQLiteDatabase db, long option_id, long report_id, long[] time) {
		ContentValues cv = new ContentValues();
		
		if(time.length != 2) {
			// No valid time selected. 
			return;
		}
		
		cv.put("report_option_id", option_id);
		cv.put("report_id", report_id);
		cv.put("start", time[0]);
		cv.put("end", time[1]);
		
		if(time[0] < 0 && time[1] < 0) {
			// No time selected anymore
			db.delete(REPORT_OPTION_VALUE_TABLE_NAME, "report_option_id =? AND report_id =?", 
					new String[] {Long.toString(option_id), Long.toString(report_id)});
			return;
		}
		
		int affectedrows = db.update(REPORT_OPTION_VALUE_TABLE_NAME, cv, "report_option_id =? AND report_id =?", 
				new String[] {Long.toString(option_id), Long.toString(report_id)});
		if(affectedrows == 0) {
			db.insert(REPORT_OPTION_VALUE_TABLE_NAME, null, cv);
		}
	}	
	
	/**
	 * weather holds {temperature, condition, wind}. All three equal to 0 is treated as no
	 * selection and deletes the row, so a reading of 0 degrees with condition and wind both 0 is
	 * not kept. For example {0, 1, 0} is stored.
	 */
	public static void insertReportOptionValue(SQLiteDatabase db, long option_id, long report_id, int[] weather) {
		ContentValues cv = new ContentValues();
		
		if(weather.length != 3) {
			// No valid weather selected. 
			return;
		}
		
		cv.put("report_option_id", option_id);
		cv.put("report_id", report_id);
		cv.put("weather_temp", weather[0]);
		cv.put("weather_condition", weather[1]);
		cv.put("weather_wind", weather[2]);
		
		if(weather[0] == 0 && weather[1] == 0 && weather[2] == 0) {
			// No weather selected anymore
			db.delete(REPORT_OPTION_VALUE_TABLE_NAME, "report_option_id =? AND report_id =?", 
					new String[] {Long.toString(option_id), Long.toString(report_id)});
			return;
		}
		
		int affectedrows = db.update(REPORT_OPTION_VALUE_TABLE_NAME, cv, "report_option_id =? AND report_id =?", 
				new String[] {Long.toString(option_id), Long.toString(report_id)});
		if(affectedrows == 0) {
			db.insert(REPORT_OPTION_VALUE_TABLE_NAME, null, cv);
		}
	}	

	/**
	 * Columns are option_id, address_id, value and _id at indices 0 to 3; values of disabled
	 * options are skipped by the join. The cursor is not moved.
	 */
	public static Cursor loadProjectValues(SQLiteDatabase db, long _id) {
		// Load values that are enabled only!!
		
		Cursor cursor = db.rawQuery("SELECT v.option_id, v.address_id, v.value, v." + ROW_ID
				+ " FROM " + OPTION_VALUE_TABLE_NAME 
				+ " AS v INNER JOIN " + OPTION_TABLE_NAME + " AS o" 
				+ " ON v.option_id=o._id"
				+ " WHERE o.enabled =?"
				+ " AND v.project_id =?", 
				new String[] {Integer.toString(1), Long.toString(_id)});

		return cursor;
	}

	/**
	 * Columns at indices 0 to 7 are report_option_id, value, start, end, weather_temp,
	 * weather_condition, weather_wind and _id; values of disabled report options are skipped.
	 */
	public static Cursor loadReportValues(SQLiteDatabase db, long _id) {
		// Load values that are enabled only!!
		
		Cursor cursor = db.rawQuery("SELECT v.report_option_id"
				+ ", v.value"
				+ ", v.start"
				+ ", v.end"
				+ ", v.weather_temp"
				+ ", v.weather_condition"
				+ ", v.weather_wind"
				+ ", v." + ROW_ID
				+ " FROM " + REPORT_OPTION_VALUE_TABLE_NAME 
				+ " AS v INNER JOIN " + REPORT_OPTION_TABLE_NAME + " AS o" 
				+ " ON v.report_option_id=o._id"
				+ " WHERE o.enabled =?"
				+ " AND v.report_id =?", 
				new String[] {Integer.toString(1), Long.toString(_id)});

		return cursor;
	}
	
	/**
	 * Deleting the value row also cascades to its participants.
	 */
	public static void removeOptionValue(SQLiteDatabase db, long option_id, long project_id) {
		db.delete(OPTION_VALUE_TABLE_NAME, "option_id =? AND project_id =?", 
				new String[] {Long.toString(option_id), Long.toString(project_id)});
	}
	
	public static void removeReportOptionValue(SQLiteDatabase db, long option_id, long report_id) {
		db.delete(DbHelper.REPORT_OPTION_VALUE_TABLE_NAME, "report_option_id =? AND report_id =?", 
				new String[] {Long.toString(option_id), Long.toString(report_id)});
	}
	
	/**
	 * Returns null when no row has the id; otherwise builds an Address in the preference locale
	 * from the four columns.
	 */
	public static Address loadAddress(SQLiteDatabase db, Context context, int addressId) {
		Address address = null;
		Cursor cursor = db.rawQuery("SELECT street, house_number, postal_code, city"
				+ " FROM " + ADDRESS_TABLE_NAME 
				+ " WHERE " + ROW_ID + " =?", 
				new String[] {Integer.toString(addressId)});
		
		if (cursor.moveToFirst()) {
			address = new Address(LocaleDelegate.getPreferenceLocale(context)); 
			address.setThoroughfare(cursor.getString(0));
			address.setFeatureName(cursor.getString(1));
			address.setPostalCode(cursor.getString(2));
			address.setLocality(cursor.getString(3));
		}
		cursor.close();
		
		return address;
	}
	
	/**
	 * Returns the new row id, or -1 if the insert failed.
	 */
	public static long addAddress(SQLiteDatabase db, Address address) {
		ContentValues cv = fillAddress(address);
		
		return db.insert(DbHelper.ADDRESS_TABLE_NAME, null, cv);
	}
	
	/**
	 * Only updates; when no row has this id nothing is written and nothing is inserted.
	 */
	public static void updateAddress(SQLiteDatabase db, Address address, int addressId) {
		ContentValues cv = fillAddress(address);
		
		db.update(DbHelper.ADDRESS_TABLE_NAME, cv, ROW_ID
				+ " =?", new String[] {Integer.toString(addressId)});
	}
	
	/**
	 * Fields the Address does not have go in as null, which the nullable columns accept.
	 */
	private static ContentValues fillAddress(Address address) {
		ContentValues cv = new ContentValues();
		
		cv.put("street", address.getThoroughfare());
		cv.put("house_number", address.getFeatureName());
		cv.put("postal_code", address.getPostalCode());
		cv.put("city", address.getLocality());
		
		return cv;
	}
	
	/**
	 * Replaces the project's whole category set: existing links are deleted first, then each id is
	 * inserted. A failed insert, for example a duplicate id in the list, makes the result false
	 * but the loop keeps inserting the rest.
	 */
	public static boolean setCategories(SQLiteDatabase db, long id, List<Integer> categories) {
		ContentValues cv = new ContentValues();
		boolean success = true;
		
		db.delete(CATEGORY_TO_OPTION_VALUE_TABLE_NAME, "project_id =?", new String[] {Long.toString(id)});
		
		for(Integer catId : categories) {
			cv.put("category_id", catId);
			cv.put("project_id", id);
			long result = db.insert(CATEGORY_TO_OPTION_VALUE_TABLE_NAME, null, cv);
			if(result < 0) {
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Same replace-all behaviour as setCategories, for a report's category links.
	 */
	public static boolean setReportCategories(SQLiteDatabase db, long id, List<Integer> categories) {
		ContentValues cv = new ContentValues();
		boolean success = true;
		
		db.delete(REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_NAME, "report_id =?", new String[] {Long.toString(id)});
		
		for(Integer catId : categories) {
			cv.put("report_category_id", catId);
			cv.put("report_id", id);
			long result = db.insert(REPORT_CATEGORY_TO_OPTION_VALUE_TABLE_NAME, null, cv);
			if(result < 0) {
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * table must have name, type, enabled and deletable columns; new options get type String,
	 * ordinal 0, and are enabled and deletable.
	 */
	public static long addOption(SQLiteDatabase db, String table, String name) {
		ContentValues cv = new ContentValues();
		
		cv.put("name", name);
		cv.put("type", OptionType.String.ordinal());
		cv.put("enabled", true);
		cv.put("deletable", true);

		return db.insert(table, null, cv); 
	}
	
	/**
	 * table must have name, enabled and deletable columns; new categories are enabled and
	 * deletable.
	 */
	public static long addCategory(SQLiteDatabase db, String table, String name) {
		ContentValues cv = new ContentValues();
		
		cv.put("name", name);
		cv.put("enabled", true);
		cv.put("deletable", true);

		return db.insert(table, null, cv); 
	}
	
	/**
	 * An Address is built only when street, house number, postal code and city are all non-null;
	 * otherwise the participant gets a null address. Phone, email, fax and note are read from
	 * columns 6 to 9 and passed in that order.
	 */
	public static ArrayList<Person> loadParticipants(SQLiteDatabase db, Context context, long option_value_Id) {
		ArrayList<Person> participants = new ArrayList<Person>();
		
		Address address;
		
		Cursor cursor = db.rawQuery("SELECT first_name"
				+ ", last_name"
				+ ", street"
				+ ", house_number"
				+ ", postal_code"
				+ ", city"
				+ ", phone"
				+ ", email"
				+ ", fax"
				+ ", note"
				+ " FROM " + PARTICIPANT_TABLE_NAME
				+ " WHERE option_value_id"
				+ " =?", new String[]{Long.toString(option_value_Id)});
		
		if(cursor.moveToFirst()) {
			do {
				address = null;
				if(!cursor.isNull(2) && !cursor.isNull(3) && !cursor.isNull(4) && !cursor.isNull(5)) {
					address = new Address(LocaleDelegate.getPreferenceLocale(context)); 
					address.setThoroughfare(cursor.getString(2));
					address.setFeatureName(cursor.getString(3));
					address.setPostalCode(cursor.getString(4));
					address.setLocality(cursor.getString(5));
				}
				
				participants.add(new Person(cursor.getString(0), cursor.getString(1), 
						address, cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9)));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return participants;
	}
	
	/**
	 * Entries of the old list that are also in the new one are removed from it in place, using
	 * equals; the rest are deleted by option value and name. Each new participant is then
	 * inserted, or updated when the insert throws because its name triple already exists. The
	 * first insert returning -1, or an update not matching exactly one row, stops the loop and
	 * returns false.
	 */
	public static boolean setParticipants(SQLiteDatabase db, 
			ArrayList<? extends Parcelable> newParticipantsList, 
			ArrayList<? extends Parcelable> oldParticipantsList, 
			long option_value_id) {
		boolean success = true;
		ContentValues cv = new ContentValues();
		Address address;

		if(oldParticipantsList != null) {
			oldParticipantsList.removeAll(newParticipantsList);
			for(Parcelable parcel : oldParticipantsList) {
				Person participant = (Person) parcel;
				db.delete(PARTICIPANT_TABLE_NAME, 
						"option_value_id =? AND first_name =? AND last_name =?", 
						new String[] {Long.toString(option_value_id), participant.getFirstName(), participant.getLastName()});
			}
		}
		for(Parcelable parcel : newParticipantsList) {
			Person participant = (Person) parcel;
			// The address keys are put only when the participant has an address, so without
			// clearing, the previous participant's address would be stored again.
			cv.clear();
			cv.put("option_value_id", option_value_id);
			cv.put("first_name", participant.getFirstName());
			cv.put("last_name", participant.getLastName());
			address = participant.getAddress();
			if(address != null) {
				cv.put("street", address.getThoroughfare());
				cv.put("house_number", address.getFeatureName());
				cv.put("postal_code", address.getPostalCode());
				cv.put("city", address.getLocality());
			}
			cv.put("phone", participant.getPhoneAsString());
			cv.put("fax", participant.getFaxAsString());
			cv.put("email", participant.getEmailAsString());
			cv.put("note", participant.getNote());
			long rowid;
			try {
				rowid = db.insertOrThrow(PARTICIPANT_TABLE_NAME, null, cv);
				if(rowid < 0) {
					success = false;
					break;
				}
			} catch(SQLException e) {
				// possibly already in db
				int affectedrows = db.update(PARTICIPANT_TABLE_NAME, cv, 
						"option_value_id =? AND first_name =? AND last_name =?", 
						new String[] {Long.toString(option_value_id), participant.getFirstName(), participant.getLastName()});
				if(affectedrows != 1) {
					success = false;
					break;
				}
			}
		}

		return success;
	}
	
	/**
	 * Expands one placeholder per id into an IN list. Each stored name is tried as the name of a
	 * string resource: if one exists its localized text is returned, otherwise the stored name
	 * itself. Rows come back in database order, not the order of the ids passed in.
	 */
	public static List<String> getCategoryNames(SQLiteDatabase db, Context context, Integer[] categories) {
		String[] selectionArgs = new String[categories.length];
		List<String> result = new ArrayList<String>();
 		for(int i = 0; i < categories.length; i++) {
			selectionArgs[i] = Integer.toString(categories[i]);
		}
		Cursor c = db.rawQuery("SELECT name"
				+ " FROM " + CATEGORY_TABLE_NAME 
				+ " WHERE " + ROW_ID + " IN (" + setPlaceholders(categories.length) + ")", 
				selectionArgs);
		if(c.moveToFirst()) {
			Resources res = context.getResources();
			do {
				int rId = res.getIdentifier(c.getString(0),	
						   "string", context.getPackageName());
				if(rId == 0) {
					result.add(c.getString(0));
				} else {
					result.add(context.getString(rId));
				}
			} while(c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Same lookup as getCategoryNames, against the report category table.
	 */
	public static List<String> getReportCategoryNames(SQLiteDatabase db, Context context, Integer[] categories) {
		String[] selectionArgs = new String[categories.length];
		List<String> result = new ArrayList<String>();
 		for(int i = 0; i < categories.length; i++) {
			selectionArgs[i] = Integer.toString(categories[i]);
		}
		Cursor c = db.rawQuery("SELECT name"
				+ " FROM " + REPORT_CATEGORY_TABLE_NAME 
				+ " WHERE " + ROW_ID + " IN (" + setPlaceholders(categories.length) + ")", 
				selectionArgs);
		if(c.moveToFirst()) {
			Resources res = context.getResources();
			do {
				int rId = res.getIdentifier(c.getString(0),	
						   "string", context.getPackageName());
				if(rId == 0) {
					result.add(c.getString(0));
				} else {
					result.add(context.getString(rId));
				}
			} while(c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Builds the comma-separated placeholder list: 3 gives "?, ?, ?" and 1 gives "?".
	 */
	private static String setPlaceholders(int length) {
		String placeholder = "";
		for(int i = 0; i < length - 1; i++) {
			placeholder = placeholder.concat("?, ");
		}
		return placeholder.concat("?");
	}

	/**
	 * Uses OptionType.String's ordinal, which is 0 and equals ReportOptionType.String's ordinal,
	 * so new report options get the text type.
	 */
	public static long addReportOption(SQLiteDatabase db, String table,
			String option) {
		ContentValues cv = new ContentValues();
		
		cv.put("name", option);
		cv.put("type", OptionType.String.ordinal());
		cv.put("enabled", true);
		cv.put("deletable", true);

		return db.insert(table, null, cv); 
	}
	
	/**
	 * For each report of the project in the given year and month, passes its day and id to
	 * putItem.
	 */
	public static MultiSparseArray<Long> getReportsInMonth(SQLiteDatabase db, long project_id, int year, int month) {
		MultiSparseArray<Long> result = new MultiSparseArray<Long>(Long.class);
		Cursor c = db.rawQuery("SELECT " + ROW_ID + ", day"
				+ " FROM " + REPORT_TABLE_NAME 
				+ " WHERE project_id =?"
				+ " AND year =?"
				+ " AND month =?",
				new String[] {Long.toString(project_id), Integer.toString(year), Integer.toString(month)});
		if(c.moveToFirst()) {
			do {
				result.putItem(c.getInt(1), c.getLong(0));
			} while(c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Ids of every report of the project; with no ORDER BY the sequence is whatever SQLite
	 * returns.
	 */
	public static List<Long> getReports(SQLiteDatabase db, long project_id) {
		List<Long> result = new ArrayList<Long>();
		Cursor c = db.rawQuery("SELECT " + ROW_ID 
				+ " FROM " + REPORT_TABLE_NAME 
				+ " WHERE project_id =?",
				new String[] {Long.toString(project_id)});
		if(c.moveToFirst()) {
			do {
				result.add(c.getLong(0));
			} while(c.moveToNext());
		}
		c.close();
		return result;
	}
}
