/*
 * Lists the stored projects from a SQLite database and lets the user open, create, delete, sort
 * and export them. onCreate settles the locale and the tutorial flags, fills the list from a
 * date-ordered cursor, and wires the item, export menu and export toolbar listeners. Three flags
 * steer the screen: exportScreen switches item taps between opening details and selecting rows for
 * export, exportPressed tracks whether the slide-up export menu is open, and alphabetically
 * records which query refreshList reruns. Delete mode lives in the adapter, which reports back
 * through onDeleteModeEnabled; onDoneClicked ends it.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.ActivityHelper;
import de.veldalin.bosch.baudoku.activity.TutorialSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.listener.DeleteModeListener;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.ProjectsArrayAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.ConstructionDocumentsExporter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.MenuAnimationListener;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.preferences.PreferenceConnector;
import de.veldalin.bosch.baudoku.measuringcamera.view.AnimatedLinearLayout;
import de.veldalin.bosch.baudoku.rating.RatingCondition;
import de.veldalin.bosch.baudoku.rating.RatingDialog;
import de.veldalin.bosch.baudoku.view.TutorialFragment;

import java.util.Locale;

/**
 * Activity to show all project records.
 * 
 */
public class ConstructionDocuments extends TutorialSherlockFragmentActivity implements DeleteModeListener
{
	/**
	 * Export formats; the export menu maps list position 0 to PDF and 1 to TXT.
	 */
	static public enum Export
	{
		PDF, TXT
	}

	/**
	 * Locale in effect when the activity was created; onResume compares it with the stored
	 * preference to notice a change made in another screen.
	 */
	private Locale locale;

	private ListView projects_list;
	private ProjectsArrayAdapter adapter;

	/**
	 * True while the export toolbar is shown; item taps then change the export selection instead
	 * of opening a project, and long presses and new-project taps are ignored.
	 */
	private boolean exportScreen;
	private View menu;
	private AnimatedLinearLayout exportLayout;
	private AnimatedLinearLayout editToolbarLayout;

	/**
	 * Open state of the slide-up export menu, flipped by every onExportClicked call.
	 */
	private boolean exportPressed;
	/**
	 * Set in onPause so the locale check in onResume runs only on a return, not on the first
	 * resume after onCreate.
	 */
	private boolean paused;

	/**
	 * Current sort order; refreshList and item removal use it so that a reloaded cursor keeps the
	 * order the user chose.
	 */
	private boolean alphabetically = false;

	/**
	 * Set by the export menu and handed to the exporter when the export button is pressed; menu
	 * positions other than 0 and 1 leave it unchanged.
	 */
	private Export exportType;

	@Override
	public int getLayoutId()
	{
		return R.layout.construction_documents;
	}

	@Override
	public String getActivityTitle()
	{
		return getString(R.string.all_projects);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.tutorial_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				return super.onOptionsItemSelected(item);

			case R.id.tutorial_menu_item:
			{
				Intent i = new Intent(this, getFaqMenuClass());
				startActivity(i);
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Carries the current tutorial flag across a configuration change; onCreate reads it back
		// with getLastCustomNonConfigurationInstance and writes it to the preference again.
		final boolean showTutorial = PreferenceConnector.readBoolean(this, "BAUDOKU_INFO", true);
		return showTutorial;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Uses the stored locale if there is one; otherwise it narrows the device default to an
		// accepted locale and stores that, so the onResume check has a value to compare against.
		locale = LocaleDelegate.getPreferenceLocale(this);
		if (locale == null)
		{
			locale = Locale.getDefault();
			locale = LocaleDelegate.getAcceptedLocale(this, locale);
			LocaleDelegate.setPreferenceLocale(this, locale);
		}

		getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

		// Non-null only when the activity is recreated after a configuration change.
		Boolean showTutorial = (Boolean)getLastCustomNonConfigurationInstance();
		if (showTutorial != null)
		{
			Log.d("Baudoku", "Show tutorial: " + showTutorial);
			PreferenceConnector.writeBoolean(ConstructionDocuments.this, "BAUDOKU_INFO",
					showTutorial);
		}

		// On the very first run both flags are cleared, along with the app-start info setting, so
		// the tutorial is shown this time but not on later starts.
		if (PreferenceConnector.readBoolean(this, "BAUDOKU_INFO", true))
		{
			if (PreferenceConnector.readBoolean(this, "BAUDOKU_FIRST_RUN", true))
			{

				PreferenceConnector.writeBoolean(ConstructionDocuments.this, "BAUDOKU_INFO",
						false);

				PreferenceConnector.writeBoolean(this, "BAUDOKU_FIRST_RUN", false);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putBoolean(getString(R.string.key_app_start_info_construction_documents), false).commit();
			}

			showTutorial();
		}

		DbHelper dbHelper = new DbHelper(this);
		exportScreen = false;

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The cursor is handed to the adapter before the database is closed; the sort and refresh
		// methods follow the same pattern through changeCursor.
		this.adapter = new ProjectsArrayAdapter(this, this, DbHelper.getProjectsByDate(db));
		projects_list = (ListView)findViewById(R.id.projects_list);
		projects_list.setAdapter(adapter);
		db.close();

		projects_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In export mode a tap toggles that position's export selection. Otherwise
				// ProjectDetails opens with the row id and with the title read from the row's name
				// view.
				if (exportScreen)
				{
					adapter.exportItemClicked(position);
				}
				else
				{
					Intent i = new Intent(ConstructionDocuments.this, ProjectDetails.class);
					i.putExtra("id", id);
					i.putExtra("title", ((TextView)view.findViewById(R.id.name)).getText().toString());
					startActivity(i);
				}
			}

		});

		projects_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				boolean done = false;
				// Delete mode starts only outside export mode; in export mode false is returned
				// and the long press stays unconsumed.
				if (!exportScreen)
				{
					adapter.enableDeleteMode();
					done = true;
				}
				return done;
			}
		});

		exportPressed = false;
		menu = findViewById(R.id.export_menu);
		((ListView)menu.findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Picking a format enters export mode. The onExportClicked call flips
				// exportPressed back and slides the menu down, then the export toolbar appears and
				// sorting is locked.
				exportScreen = true;
				switch (position)
				{
					case 0:
						exportType = Export.PDF;
						break;
					case 1:
						exportType = Export.TXT;
						break;
					default:
						break;
				}
				onExportClicked(null);
				exportLayout.show();
				disableRadioButtonMenu();
				adapter.setExportMode(true);
			}
		});

		editToolbarLayout = (AnimatedLinearLayout)findViewById(R.id.edit_toolbar);

		exportLayout = (AnimatedLinearLayout)findViewById(R.id.export_toolbar);

		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Both toolbar buttons leave export mode the same way. Export also hands the
				// adapter, which holds the selection, and the chosen format to a new exporter tied
				// to the working layout.
				if (v.getId() == R.id.export_toolbar_abort_button)
				{
					exportLayout.hide();
					exportScreen = false;

					enableRadioButtonMenu();
					adapter.setExportMode(false);
				}
				else if (v.getId() == R.id.export_toolbar_export_button)
				{
					exportLayout.hide();
					exportScreen = false;

					enableRadioButtonMenu();
					adapter.setExportMode(false);

					ConstructionDocumentsExporter exporter = new ConstructionDocumentsExporter(
							ConstructionDocuments.this, findViewById(R.id.working_layout));

					exporter.exportProjects(adapter, exportType);
				}

			}
		};
		exportLayout.findViewById(R.id.export_toolbar_abort_button).setOnClickListener(l);
		exportLayout.findViewById(R.id.export_toolbar_export_button).setOnClickListener(l);

		try
		{
			// Stores the installed version name; if the lookup fails, the exception is swallowed
			// and the stored value stays as it was.
			PreferenceConnector.writeString(this, "TOOLBOX_VERSION", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		// Each start counts once (not a recreation); from the fifth the rating dialog asks.
		if (savedInstanceState == null)
			RatingCondition.addCount(this);
		if (RatingCondition.matches(this))
			RatingDialog.create(this).show();
	}

	/**
	 * Locked on entering export or delete mode; enableRadioButtonMenu unlocks the buttons when
	 * either mode ends.
	 */
	protected void disableRadioButtonMenu()
	{
		findViewById(R.id.construction_documents_aplhabetically_button).setEnabled(false);
		findViewById(R.id.construction_documents_chronologically_button).setEnabled(false);

	}

	protected void enableRadioButtonMenu()
	{
		findViewById(R.id.construction_documents_aplhabetically_button).setEnabled(true);
		findViewById(R.id.construction_documents_chronologically_button).setEnabled(true);

	}

	public void onDoneClicked(View view)
	{
		adapter.disableDeleteMode();
		editToolbarLayout.hide();
		enableRadioButtonMenu();
	}

	/**
	 * The clicked view's tag holds the row's adapter position. On confirm, column 0 of that cursor
	 * row is read as the project id and removed, with the current sort order passed along.
	 */
	public void onDeleteClicked(View view)
	{
		final CustomContentDialog deleteDialog = new CustomContentDialog();
		final View layout = LayoutInflater.from(this).inflate(R.layout.layout_delete_dialog, null);
		deleteDialog.setLayout(layout);
		layout.findViewById(R.id.possitive_bt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				adapter.removeItem(((Cursor)adapter.getItem((Integer)view.getTag())).getLong(0), alphabetically);
				deleteDialog.dismiss();
			}
		});

		layout.findViewById(R.id.negative_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				deleteDialog.dismiss();
			}
		});
		deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
	}

	public void onNewProjectClicked(View view)
	{
		// Ignored while exporting or in delete mode.
		if (!exportScreen && !adapter.isInDeletoMode())
		{
			Intent i = new Intent(this, EditProject.class);
			startActivity(i);
		}
	}

	public void onSettingsClicked(View view)
	{
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	/**
	 * A toggle: each call flips exportPressed and animates the menu up when it opens and down when
	 * it closes. The menu listener and onBackPressed call it with a null view.
	 */
	public void onExportClicked(View view)
	{
		exportPressed = !exportPressed;
		if (exportPressed)
			menu.startAnimation(getAnimation(menu, MenuAnimationListener.Direction.UP));
		else
			menu.startAnimation(getAnimation(menu, MenuAnimationListener.Direction.DOWN));
	}

	public void onSortByAlphaClicked(View view)
	{
		SQLiteDatabase db = new DbHelper(this).getReadableDatabase();
		alphabetically = true;
		adapter.changeCursor(DbHelper.getProjectsByName(db));
		db.close();
	}

	public void onSortByDateClicked(View view)
	{
		SQLiteDatabase db = new DbHelper(this).getReadableDatabase();

		alphabetically = false;

	
		adapter.changeCursor(DbHelper.getProjectsByDate(db));
		db.close();
	}

	/**
	 * Reruns the query that matches the recorded order. It runs on every resume, so changes made
	 * in other screens show up.
	 */
	public void refreshList()
	{
		SQLiteDatabase db = new DbHelper(this).getReadableDatabase();
		
		adapter.changeCursor(alphabetically ? DbHelper.getProjectsByName(db) : DbHelper.getProjectsByDate(db));

		adapter.notifyDataSetChanged();
		db.close();
	}

	@Override
	public void onBackPressed()
	{
		// While the export menu is open, back closes it and leaves export mode instead of
		// finishing the activity.
		if (exportPressed)
		{
			onExportClicked(null);
			exportScreen = false;
		}
		else
			super.onBackPressed();
	}

	@Override
	public String getTutorialVideoLink()
	{
		return "http://m.toolbox.example/toolbox-video2/";
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDeleteModeEnabled()
	{
		// DeleteModeListener callback; the adapter receives this activity as its listener in
		// onCreate.
		disableRadioButtonMenu();
		editToolbarLayout.show();

	}

	@Override
	protected Fragment getTutorialFragment()
	{
		return TutorialFragment.newInstance(this);
	}

	@Override
	protected Class<?> getFaqMenuClass()
	{
		return CDFaqMenu.class;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume()
	{
		if (paused)
		{
			paused = false;
			// A locale changed elsewhere restarts the activity through ActivityHelper; refreshList
			// still runs before super.onResume.
			if (!LocaleDelegate.isPreferenceLocale(this, locale))
			{
				ActivityHelper.restart(this);
			}
		}
		refreshList();
		super.onResume();
	}
}
