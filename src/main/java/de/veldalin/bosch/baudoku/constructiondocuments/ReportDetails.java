package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.util.ConstructionDocumentsExporter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper.ReportOptionType;
import de.veldalin.bosch.baudoku.constructiondocuments.util.MenuAnimationListener.Direction;
import de.veldalin.bosch.baudoku.constructiondocuments.view.AudioFragment;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;
import de.veldalin.bosch.baudoku.constructiondocuments.view.MeasuringPhotoFragment;
import de.veldalin.bosch.baudoku.constructiondocuments.view.PhotoFragment;
import de.veldalin.bosch.baudoku.constructiondocuments.view.VideoFragment;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Displays the report with all it's given information
 * 
 */
public class ReportDetails extends DefaultSherlockFragmentActivity implements OnTabChangeListener {

	/**
	 * Row ID of the shown report, taken from the "id" extra; -1 when the extra is absent.
	 */
	private long _id;

	private Calendar calendar;

	private final static int REQUEST_EDIT_REPORT = 48;

	private String name;

	private ViewGroup exp_layout;

	private SQLiteDatabase db;

	private boolean exportPressed;
	private View menu;

	private int sHour;
	private int sMinute;
	private int eHour;
	private int eMinute;

	private TabHost mTabHost;
	private long clickTime = 0;
	private View tabhost;

	// Maps a Tab to it's tag
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * Tab whose fragment is currently shown. It survives onResume, so initUI can reselect the same
	 * tab after returning from editing.
	 */
	private TabInfo mLastTab = null;

	// This saves all the tags, for retrieval by position
	private List<String> tags = new ArrayList<String>();

	/**
	 * Maintains extrinsic info of a tab's construct
	 */
	private class TabInfo {
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private Fragment fragment;
		private boolean active;

		/**
		 * Every TabInfo appends its tag to tags, so construction order fixes the tab positions (0
		 * photo, 1 measurement, 2 video, 3 audio) that setTabState and getIndicatorView rely on.
		 */
		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			tags.add(tag);
			this.clss = clazz;
			this.args = args;
			this.active = false;
		}

	}

	/**
	 * A TabFactory class to create empty views for the tab's content.
	 */
	class TabFactory implements TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			// Tab content is a zero-size placeholder; the visible content is the fragment placed
			// in realtabcontent by onTabChanged.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.construction_documents_report_details;
	}

	@Override
	public String getActivityTitle() {
		// Also stores name, which onResume and onEditClicked reuse.
		name = getIntent().getStringExtra("title");
		return name;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

		_id = getIntent().getLongExtra("id", -1);

		// Initialize the TabHost
		this.initialiseTabHost(savedInstanceState);

		exp_layout = (ViewGroup) findViewById(R.id.expansion_layout);

		tabhost = findViewById(android.R.id.tabhost);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		initUI();
		getSupportActionBar().setCustomView(setCustomTitle(name), params);

		super.onResume();
	}

	/**
	 * Initialize tabHost and it's tabs
	 */
	private void initialiseTabHost(Bundle args) {

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// TabInfo and addTab() method will take care of everything
		mTabHost.setOnTabChangedListener(this);

		TabSpec tabSpec;
		TabInfo tabInfo;

		// Create the PhotoFragment tab
		tabSpec = mTabHost.newTabSpec(getString(R.string.photo));
		tabInfo = new TabInfo(getString(R.string.photo), PhotoFragment.class, args);
		// mapTabInfo.size() is read before the put below, so it equals this tab's position.
		this.addTab(mTabHost, tabSpec, tabInfo, mapTabInfo.size());
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		// Create the MeasuringPhotoFragment tab
		tabSpec = mTabHost.newTabSpec(getString(R.string.measurement));
		tabInfo = new TabInfo(getString(R.string.measurement), MeasuringPhotoFragment.class, args);
		this.addTab(mTabHost, tabSpec, tabInfo, mapTabInfo.size());
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		// Create the VideoFragment tab
		tabSpec = mTabHost.newTabSpec(getString(R.string.video));
		tabInfo = new TabInfo(getString(R.string.video), VideoFragment.class, args);
		this.addTab(mTabHost, tabSpec, tabInfo, mapTabInfo.size());
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		// Create the AudioFragment tab
		tabSpec = mTabHost.newTabSpec(getString(R.string.audio));
		tabInfo = new TabInfo(getString(R.string.audio), AudioFragment.class, args);
		this.addTab(mTabHost, tabSpec, tabInfo, mapTabInfo.size());
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

	}

	/**
	 * Prepare the respective layouts and it's contents
	 */
	private void initUI() {

		// initUI runs on every resume, so tab states are reset here and re-enabled only for
		// options that still have data.
		disableAllTabs();

		db = new DbHelper(this).getReadableDatabase();
		calendar = Calendar.getInstance();

		// Clear expansion layout
		exp_layout.removeAllViews();
		// Starts hidden and is shown only once a custom option actually has a value.
		exp_layout.setVisibility(View.GONE);

		// menu to choose export type
		menu = findViewById(R.id.export_menu);

		((ListView) menu.findViewById(R.id.listView)).setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is PDF and 1 is TXT; any other position passes a null export type on
				// to the exporter.
				ConstructionDocuments.Export exportType = null;
				switch (position) {
				case 0:
					// PDF
					exportType = ConstructionDocuments.Export.PDF;
					break;

				case 1:
					// TXT
					exportType = ConstructionDocuments.Export.TXT;
					break;

				default:
					break;
				}

				// hide the menu
				onExportClicked(null);

				// export the report
				ConstructionDocumentsExporter exporter = new ConstructionDocumentsExporter(ReportDetails.this, findViewById(R.id.working_layout));
				exporter.exportReport(_id, exportType);
			}
		});

		// maps each option ID to its stored value
		SparseArray<Object> values = new SparseArray<Object>();
		Cursor cursor = DbHelper.getReportValues(db, _id);

		// get date, categories and text
		calendar.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
		cursor.close();
		List<Integer> categories = DbHelper.loadReportCategories(db, _id);

		View categoryLayout = findViewById(R.id.category_layout);
		// Must run before db.close() at the end of initUI, because fillCategories queries db.
		fillCategories((LinearLayout) categoryLayout.findViewById(R.id.categories), categories);

		if (!categories.isEmpty()) {
			categoryLayout.setVisibility(View.VISIBLE);
		}

		TextView date = (TextView) findViewById(R.id.date_layout).findViewById(R.id.dateText);
		date.setText(DbHelper.getActualDateText(calendar, "EEEE, dd.MM.yyyy", this));

		// fill values
		cursor = DbHelper.loadReportValues(db, _id);
		if (cursor.moveToFirst()) {
			do {
				Object value;
				// Column 0 is the option ID. The first non-null group decides the value type:
				// column 1 gives a String, columns 2–3 a long[] of start/end times, columns 4–6 an
				// int[] of weather data, otherwise column 7 as an Integer.
				if (!cursor.isNull(1)) {
					value = cursor.getString(1);
				} else if (!cursor.isNull(2) && !cursor.isNull(3)) {
					value = new long[] { cursor.getLong(2), cursor.getLong(3) };
				} else if (!cursor.isNull(4) && !cursor.isNull(5) && !cursor.isNull(6)) {
					value = new int[] { cursor.getInt(4), cursor.getInt(5), cursor.getInt(6) };
				} else {
					value = cursor.getInt(7);
				}

				values.put(cursor.getInt(0), value);
			} while (cursor.moveToNext());
		}
		cursor.close();

		cursor = DbHelper.getEnabledReportOptions(db);

		if (cursor.moveToFirst()) {
			do {
				int option_id = cursor.getInt(0);
				String name = cursor.getString(1);
				// The type is stored as an enum ordinal in text form, so reordering
				// ReportOptionType changes how stored options are read. A number outside the enum
				// range throws.
				ReportOptionType type = ReportOptionType.values()[Integer.parseInt(cursor.getString(2))];

				// Built-in options have a layout whose id is the option name plus "_layout".
				// Options without one are handled as media tabs or custom options below.
				View view = findViewById(getResources().getIdentifier(name + "_layout", "id", getPackageName()));

				if (view != null) {
					if (values.indexOfKey(option_id) >= 0) {

						// if this option has a value
						switch (type) {
						case String:
							((TextView) view.findViewById(R.id.value)).setText((CharSequence) values.get(option_id));
							break;

						case Weather:
							// Index 0 is the temperature, 1 the sun level and 2 the wind level.
							// Only levels 0, 50 and 100 map to a text and an image.
							int[] conditions = (int[]) values.get(option_id);
							((TextView) findViewById(R.id.temp_text)).setText(Integer.toString(conditions[0]) + "\u00b0"); // degree

							String condition = null;
							int image = 0;

							// get text and image corresponding to weather condition
							switch (conditions[1]) {
							case 0:
								condition = getString(R.string.rainy);
								image = R.drawable.sun_low;
								break;

							case 50:
								condition = getString(R.string.cloudy);
								image = R.drawable.sun_middle;
								break;

							case 100:
								condition = getString(R.string.sunny);
								image = R.drawable.sun_high;
								break;

							default:
								break;
							}

							((TextView) findViewById(R.id.sun_text)).setText(condition);
							((ImageView) findViewById(R.id.sun_condition)).setImageResource(image);

							// get text and image corresponding to wind condition
							switch (conditions[2]) {
							case 0:
								condition = getString(R.string.calm);
								image = R.drawable.wind_low;
								break;

							case 50:
								condition = getString(R.string.windy);
								image = R.drawable.wind_middle;
								break;

							case 100:
								condition = getString(R.string.stormy);
								image = R.drawable.wind_high;
								break;

							default:
								break;
							}

							((TextView) findViewById(R.id.wind_text)).setText(condition);
							((ImageView) findViewById(R.id.wind_condition)).setImageResource(image);
							break;

						case TimeTracking:
							DecimalFormatSymbols dfs;
							dfs = new DecimalFormatSymbols(LocaleDelegate.getPreferenceLocale(this));
							// Pads to at least two digits, e.g. 7 becomes "07".
							DecimalFormat formatter = new DecimalFormat("##00", dfs);

							long[] times = (long[]) values.get(option_id);

							// Result layout is {{startHour, startMinute}, {endHour, endMinute}}.
							int[][] ret = EditReport.extractTimes(times);

							sHour = ret[0][0];
							sMinute = ret[0][1];
							eHour = ret[1][0];
							eMinute = ret[1][1];

							// A negative stored time means that time was not set, and its text is
							// left untouched.
							if (times[0] >= 0) {
								Date d = null;
								try {
									// Reparsing from hour and minute lets the same time be shown
									// in either 24-hour or am/pm style, following the device
									// setting.
									d = new SimpleDateFormat("HH:mm").parse(sHour + ":" + sMinute);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								SimpleDateFormat timeFormatter;
								if (DateFormat.is24HourFormat(this)) {
									timeFormatter = new SimpleDateFormat("HH:mm");
								} else {
									timeFormatter = new SimpleDateFormat("h:mm a");
								}
								((TextView) view.findViewById(R.id.start_time)).setText(timeFormatter.format(d).toLowerCase() + " "
										+ getString(R.string.clock));
							}

							if (times[1] >= 0) {
								Date d = null;
								try {
									d = new SimpleDateFormat("HH:mm").parse(eHour + ":" + eMinute);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								SimpleDateFormat timeFormatter;
								if (DateFormat.is24HourFormat(this)) {
									timeFormatter = new SimpleDateFormat("HH:mm");
								} else {
									timeFormatter = new SimpleDateFormat("h:mm a");
								}
								((TextView) view.findViewById(R.id.end_time)).setText(timeFormatter.format(d).toLowerCase() + " "
										+ getString(R.string.clock));
							}

							if (times[0] >= 0 && times[1] >= 0) {
								// The duration wraps past midnight. Example: start 22:30, end
								// 06:15 gives -16 h and -15 min, which becomes 45 min and -17 h,
								// then 7 h, shown as "07:45".
								int workingHours = eHour - sHour;
								int workingMinutes = eMinute - sMinute;
								if (workingMinutes < 0) {
									workingMinutes = 60 + workingMinutes;
									workingHours--;
								}
								if (workingHours < 0) {
									workingHours = 24 + workingHours;
								}
								((TextView) view.findViewById(R.id.working_time)).setText(formatter.format(workingHours) + ":"
										+ formatter.format(workingMinutes) + " " + getString(R.string.abbrev_hour));
							}
							break;

						default:
							break;
						}
						view.setVisibility(View.VISIBLE);

						// as Object[] to set tags and delete option
						view.setTag(new Object[] { (long) option_id, type });

					} else {
						view.setVisibility(View.GONE);
					}
				} else {
					switch (type) {
					case Photo:
						if (values.indexOfKey(option_id) >= 0) {
							TabInfo tab = mapTabInfo.get(getString(R.string.photo));
							if (tab.args == null) {
								tab.args = new Bundle();
							}
							tab.args.putStringArrayList("images",
									new ArrayList<String>(Arrays.asList(((String) values.get(option_id)).split("\t"))));

							tabhost.setVisibility(View.VISIBLE);
							// Positions passed to setTabState must match the order tabs were added
							// in initialiseTabHost.
							setTabState(0, true);
						} else {
							setTabState(0, false);
						}
						break;

					case MeasurementPhoto:
						if (values.indexOfKey(option_id) >= 0) {
							TabInfo tab = mapTabInfo.get(getString(R.string.measurement));
							if (tab.args == null) {
								tab.args = new Bundle();
							}
							tab.args.putString("image", (String) values.get(option_id));

							tabhost.setVisibility(View.VISIBLE);
							setTabState(1, true);
						} else {
							setTabState(1, false);
						}
						break;

					case Video:
						if (values.indexOfKey(option_id) >= 0) {
							TabInfo tab = mapTabInfo.get(getString(R.string.video));
							if (tab.args == null) {
								tab.args = new Bundle();
							}
							tab.args.putString("video", (String) values.get(option_id));

							tabhost.setVisibility(View.VISIBLE);
							setTabState(2, true);
						} else {
							setTabState(2, false);
						}
						break;

					case Audio:
						if (values.indexOfKey(option_id) >= 0) {
							TabInfo tab = mapTabInfo.get(getString(R.string.audio));
							if (tab.args == null) {
								tab.args = new Bundle();
							}
							tab.args.putString("audio", (String) values.get(option_id));

							tabhost.setVisibility(View.VISIBLE);
							setTabState(3, true);
						} else {
							setTabState(3, false);
						}
						break;

					default:
						if (addCustomOptionView(option_id, name, type, values, exp_layout)) {
							exp_layout.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		db.close();

		// if a tab is active, show it again
		if (mLastTab != null && mLastTab.active) {
			// onTabChanged is called directly so the fragment is added or shown; it does nothing
			// when this tab is already mLastTab.
			onTabChanged(mLastTab.tag);
			this.mTabHost.setCurrentTabByTag(mLastTab.tag);
		} else {
			boolean hideTabs = true;
			// Display the first active tab
			for (String tag : tags) {
				if (mapTabInfo.get(tag).active) {
					onTabChanged(tag);
					this.mTabHost.setCurrentTabByTag(tag);

					hideTabs = false;
					break;
				}
			}

			if (hideTabs)
				// Hide all tabs
				tabhost.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows categories taken from db in categories
	 * 
	 */
	private void fillCategories(LinearLayout parent, List<Integer> categories) {

		// fill layout
		parent.removeAllViews();

		// get names for IDs
		List<String> names = DbHelper.getReportCategoryNames(db, this, categories.toArray(new Integer[0]));

		for (String category : names) {
			TextView categoryText = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_category_text, parent, false);
			categoryText.setText(category);

			parent.addView(categoryText);
		}

	}

	/**
	 * Creates view for custom report data
	 * 
	 * @param root
	 *            container
	 * @return true if the view is shown, false if hidden
	 */
	private boolean addCustomOptionView(int id, String name, ReportOptionType type, SparseArray<Object> values, ViewGroup root) {
		// The child is added to root even when hidden; only String-type options with a stored
		// value are shown.
		ViewGroup child = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_custom_option, root, false);
		child.setOnClickListener(null);

		// Object[] for ID and delete option
		child.setTag(new Object[] { (long) id, type });
		((TextView) child.findViewById(R.id.title)).setText(name);

		root.addView(child);

		// get value
		if (values.indexOfKey(id) >= 0 && type.equals(ReportOptionType.String)) {
			((TextView) child.getChildAt(child.getChildCount() - 1)).setText((CharSequence) values.get(id));
			child.setVisibility(View.VISIBLE);
			return true;
		} else {
			child.setVisibility(View.GONE);
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// While the export menu is open, Back only closes the menu.
		if (exportPressed) {
			onExportClicked(null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows menu for choosing export type
	 */
	public void onExportClicked(View view) {
		// Toggle state: the same method both opens and closes the menu.
		exportPressed = !exportPressed;

		// first menu appears
		if (exportPressed) {
			menu.startAnimation(getAnimation(menu, Direction.UP));
		} else {
			// menu disappears
			menu.startAnimation(getAnimation(menu, Direction.DOWN));
		}
	}

	// Show full screen image (on double click)
	public void onPhotoClicked(View view) {
		long newClick = SystemClock.elapsedRealtime();
		// Two clicks within 500 ms count as a double click. clickTime is reset afterwards, so a
		// third quick click starts a new pair instead of opening the viewer again.
		if (clickTime > 0 && newClick - clickTime < 500) {
			Intent i = new Intent(this, FullscreenImageViewer.class);
			i.putExtra("imagePath", (String) view.getTag());
			startActivity(i);

			clickTime = 0;
		} else {
			clickTime = newClick;
		}
	}

	/**
	 * Shows the report deletion dialog
	 */
	public void onDeleteClicked(View view) {

		final CustomContentDialog deleteDialog = new CustomContentDialog();
		View layout = LayoutInflater.from(this).inflate(R.layout.layout_delete_dialog, null);
		deleteDialog.setLayout(layout);

		// when user decides to delete the entry
		layout.findViewById(R.id.possitive_bt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A separate writable connection is used because initUI closes the readable one.
				SQLiteDatabase wDb = new DbHelper(ReportDetails.this).getWritableDatabase();

				DbHelper.deleteReport(wDb, _id);
				wDb.close();
				deleteDialog.dismiss();

				// The report no longer exists, so this screen is closed.
				finish();
			}
		});

		// when user decides to keep the entry
		layout.findViewById(R.id.negative_bt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();

			}
		});

		deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
	}

	/**
	 * Jumps to EditReport Activity while passing the report's ID
	 */
	public void onEditClicked(View view) {
		Intent i = new Intent(this, EditReport.class);
		i.putExtra("edit", true);
		i.putExtra("id", _id);
		i.putExtra("title", name);
		startActivityForResult(i, REQUEST_EDIT_REPORT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_EDIT_REPORT:
			// The edit screen signals a deletion with the "delete" action; in that case this
			// screen is closed as well.
			if (resultCode == RESULT_OK && data.getAction().equals("delete")) {
				finish();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Adds the given tab to the tab host
	 */
	private void addTab(TabHost tabHost, TabSpec tabSpec, TabInfo tabInfo, int pos) {

		String tag = tabSpec.getTag();
		tabSpec.setIndicator(this.getIndicatorView(tag, pos));
		tabSpec.setContent(new TabFactory(this)); // Tell the TabHost to use the TabFactory class that returns an empty dummy view.

		// Check to see if we already have a fragment for this tab, possibly from a previous activity creation (orientation change for example).
		// If so, and it is not detached yet, detach it.
		// If the fragment does not exist, then there is no need to detach it as onTabChanged() will create the fragment as required.
		tabInfo.fragment = getSupportFragmentManager().findFragmentByTag(tag);

		if ((tabInfo.fragment != null) && (!tabInfo.fragment.isDetached())) { // If the fragment exist and is not detached
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction(); // then start a transaction to detach it,
			ft.detach(tabInfo.fragment); // do the detach,
			ft.commit(); // commit the tran
			getSupportFragmentManager().executePendingTransactions(); // and complete the detach operation synchronously.
		}

		tabHost.addTab(tabSpec); // Now add the new tab spec to the tab.

	}

	private View getIndicatorView(String tag, int pos) {

		TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_tab_bg, null);

		// Position 0 gets the left segment and 3 the right segment, assuming exactly four tabs.
		switch (pos) {
		case 0:
			tv.setBackgroundResource(R.drawable.left_segmented_control_selector);
			break;

		case 3:
			tv.setBackgroundResource(R.drawable.right_segmented_control_selector);
			break;

		default:
			tv.setBackgroundResource(R.drawable.middle_segmented_control_selector);
			break;
		}

		tv.setText(tag);
		return tv;
	}

	// Manages fragment on tab change
	@Override
	public void onTabChanged(String tabId) {
		TabInfo newTab = mapTabInfo.get(tabId);

		// Reselecting the current tab causes no fragment transaction.
		if (mLastTab != newTab) {
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

			// If any fragment other than null displayed, hide it
			if (this.mLastTab != null && mLastTab.fragment != null) {
				ft.hide(mLastTab.fragment);
			}

			// if the tabInfo isnt null...
			if (newTab != null) {

				// If it hasn't been initialized, do so, add to fragment manager, and display
				if (newTab.fragment == null) {
					// Fragments are created lazily on first selection with the args filled in
					// initUI. Args added after the fragment exists are not passed to it.
					newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				}

				// It's initialized, just show it
				else {
					ft.show(newTab.fragment);

				}

			}
			this.mLastTab = newTab;
			ft.commit();
		}
	}

	/*
	 * Enables/disables Tabs in the TabHost, so only tabs with data found in the db can be selected.
	 */
	private void setTabState(int pos, boolean enabled) {
		// sets state of corresponding tab
		mTabHost.getTabWidget().getChildTabViewAt(pos).setEnabled(enabled);
		// also set corresponding tabInfo active state
		mapTabInfo.get(tags.get(pos)).active = enabled;
	}

	/*
	 * Helper method to disable all tabs
	 */
	private void disableAllTabs() {
		for (int i = 0; i < this.mapTabInfo.size(); i++) {
			setTabState(i, false);
		}
	}

	// relays the play/pause click event to the currently active fragment
	public void onAudioPlayPauseClicked(View view) {
		if (mLastTab != null && mLastTab.fragment != null & mLastTab.fragment instanceof AudioFragment) {
			((AudioFragment) mLastTab.fragment).onAudioPlayPauseClicked(view);
		}
	}

	// relays the stop click event to the currently active fragment
	public void onAudioStopClicked(View view) {
		if (mLastTab != null && mLastTab.fragment != null & mLastTab.fragment instanceof AudioFragment) {
			((AudioFragment) mLastTab.fragment).onAudioStopClicked(view);
		}
	}
}
