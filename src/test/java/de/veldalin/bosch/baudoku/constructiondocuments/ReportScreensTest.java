/*
 * Robolectric tests that reach the reports archive, report details and export screens through the
 * app's own navigation, then check what those screens show and which activities they start. The
 * data helpers write projects, reports, option values and media files straight into the database
 * and the testmedia folder. They run before a screen is opened, because the screens read that data
 * when created or resumed. The screen helpers walk from the launcher through the project list,
 * project details and archive to the details screen, and return activity controllers so tests can
 * pause and resume them. Clicks are followed by idle, which advances the main looper by 400 ms, or
 * by waitFor, which polls while background work finishes.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.VideoView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.CalendarAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.ReportsAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.MultiSparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Reports archive, report details and report export, reached from the launcher: project list →
 * project details → reports archive → a report. Reports are stored through DbHelper the way the
 * report editor stores them. The screen is a common phone's (360 x 640 dp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = { ReportScreensTest.DeviceTabHost.class, ReportScreensTest.DeviceTabSpec.class })
public class ReportScreensTest {

	/** Robolectric's TabHost stand-in keeps its tabs apart from the TabWidget; the device's TabHost runs instead. */
	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	// Pairs with DeviceTabHost: this shadow is empty, so TabSpec's own code builds the indicators
	// and contents for the device TabHost.
	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}

	/** Robolectric's VideoView stand-in only records its calls; the device's VideoView runs instead. */
	@Implements(VideoView.class)
	public static class DeviceVideoView extends ShadowSurfaceView {
	}

	// Application context used by the data helpers; each helper opens its own DbHelper connection
	// on it and closes it again.
	private final Context ctx = RuntimeEnvironment.getApplication();
	// Captured once per test, so reports dated today, the date texts expected for them and the
	// preselected tile all derive from this one instance.
	private final Calendar today = Calendar.getInstance();
	private File media;

	@Before
	public void setUp() {
		// Forces the 24-hour clock, so times read as 09:30 or 22:30 rather than in a 12-hour form.
		Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
		// Every image, video, audio and JSON file the tests write goes here; mkdirs creates the
		// folder if it is absent and does nothing when it exists.
		media = new File(Environment.getExternalStorageDirectory(), "testmedia");
		media.mkdirs();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void archiveShowsMonthMarksDaysListsReportsAndStartsNewReport() {
		// Uses day 10, or day 11 when today is the 10th, so the tapped tile is never today's
		// preselected one; day + 1 is at most 12 and so exists in every month.
		int day = today.get(Calendar.DAY_OF_MONTH) == 10 ? 11 : 10;
		long p = project("Site A");
		long r = report(p, today, day, "defect_report");
		// 34200000 ms is 9.5 h and 61200000 ms is 17 h after midnight, which the row shows below
		// as 09:30 - 17:00.
		times(r, 34200000L, 61200000L);
		// The clone is moved to the 1st of the following month; only its year and month matter to
		// report() and to the title check.
		Calendar next = (Calendar) today.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		report(p, next, 15, "daily_report");

		ActivityController<ReportsArchive> c = openArchive(p);
		ReportsArchive a = c.get();
		TextView title = (TextView) a.findViewById(R.id.title);
		// The header names the shown month as month name, slash, two-digit year.
		assertEquals(DbHelper.getActualDateText(today, "MMMM /yy", a), title.getText().toString());
		GridView grid = (GridView) a.findViewById(R.id.calendar);
		// A visible reportView marks a day that has reports; the following day has none.
		assertEquals(View.VISIBLE, tile(grid, day).findViewById(R.id.reportView).getVisibility());
		assertEquals(View.INVISIBLE, tile(grid, day + 1).findViewById(R.id.reportView).getVisibility());

		// Selecting the tile fills the list below it with that day's reports.
		clickTile(grid, day);
		ListView list = (ListView) a.findViewById(R.id.reports_list);
		assertEquals(1, list.getCount());
		assertEquals("Defect report", text(list.getChildAt(0), R.id.category));
		// Category and time range come from the stored categories and the time_tracking value.
		assertEquals("09:30 - 17:00", text(list.getChildAt(0), R.id.time));

		// next month: nothing selected, so a new report gets the 1st of the shown month
		a.findViewById(R.id.next_button).performClick();
		idle();
		assertEquals(DbHelper.getActualDateText(next, "MMMM /yy", a), title.getText().toString());
		// Changing month clears the selection, so the list empties even though the 15th has a
		// report.
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, tile(grid, 15).findViewById(R.id.reportView).getVisibility());
		a.findViewById(R.id.new_report_button).performClick();
		// The new-report button hands the editor the project id, the project title and a default
		// date.
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditReport.class.getName(), edit.getComponent().getClassName());
		assertEquals(p, edit.getLongExtra("project_id", -1));
		assertEquals("Site A", edit.getStringExtra("title"));
		// The default is day 1 because no tile is selected, and the month and year are the shown
		// ones rather than today's.
		assertEquals(1, edit.getIntExtra("default_day", -1));
		assertEquals(next.get(Calendar.MONTH), edit.getIntExtra("default_month", -1));
		assertEquals(next.get(Calendar.YEAR), edit.getIntExtra("default_year", -1));

		// Once the 15th is selected, its report appears in the list and the 15th becomes the new
		// report's default day.
		clickTile(grid, 15);
		assertEquals(1, list.getCount());
		a.findViewById(R.id.new_report_button).performClick();
		assertEquals(15, shadowOf(a).getNextStartedActivity().getIntExtra("default_day", -1));

		// a month later, coming back from the editor: the tapped grid position selects nothing there
		int position = grid.getPositionForView(tile(grid, 15));
		// Moving on to the next month clears the selection again before the report below is added.
		a.findViewById(R.id.next_button).performClick();
		idle();
		// Keeps next in step with the shown month, so the report lands in the month now on screen.
		next.add(Calendar.MONTH, 1);
		// Adds a report on whatever day number the saved grid position shows in this month, as the
		// editor would store it.
		report(p, next, Integer.parseInt(text(grid.getChildAt(position), R.id.day)), "daily_report");
		// Pausing and resuming plays the part of a return from the editor; the archive reloads its
		// data on resume.
		c.pause().resume();
		idle();
		// The old position was tapped in another month, so nothing is selected and the list stays
		// empty, while the new report's tile is still marked.
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, grid.getChildAt(position).findViewById(R.id.reportView).getVisibility());
	}

	@Test
	public void archiveDeleteModeDeletesAfterConfirmation() {
		long p = project("Site A");
		// A report on today makes today's tile the preselected one, so the list already holds its
		// row.
		report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report");
		ReportsArchive a = openArchive(p).get();
		ListView list = (ListView) a.findViewById(R.id.reports_list);
		assertEquals(1, list.getCount()); // today's tile is selected at start
		View row = list.getChildAt(0);
		// Outside delete mode, each row hides its delete button.
		assertEquals(View.GONE, row.findViewById(R.id.delete_bt).getVisibility());

		// A long press on a row enters delete mode, which shows the edit toolbar and an overlay
		// layer.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.edit_toolbar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.disabling_layout).getVisibility());
		// Deleting asks first through a dialog tagged delete_dialog; the report is removed only
		// after its possitive_bt is clicked.
		list.getChildAt(0).findViewById(R.id.delete_bt).performClick();
		idle();
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("delete_dialog");
		dialog.getDialog().findViewById(R.id.possitive_bt).performClick();
		idle();
		assertEquals(0, list.getCount());
		// The deletion is checked in the database as well as on screen.
		assertEquals(0, reportsInMonth(p, today).size());
		GridView grid = (GridView) a.findViewById(R.id.calendar);
		// The day tile loses its mark once its only report is gone.
		assertEquals(View.INVISIBLE, tile(grid, today.get(Calendar.DAY_OF_MONTH)).findViewById(R.id.reportView).getVisibility());

		// Done leaves delete mode and hides both the toolbar and the overlay.
		a.findViewById(R.id.edit_toolbar_done_button).performClick();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.edit_toolbar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.disabling_layout).getVisibility());
	}

	@Test
	public void detailsShowEveryStoredValue() throws Exception {
		long p = project("Site A");
		// fullReport stores every kind of value, so each section of the details screen has
		// content.
		long r = fullReport(p);
		ReportDetails d = openDetails(p).get();

		Calendar date = (Calendar) today.clone();
		// The date header pattern is the weekday name followed by dd.MM.yyyy.
		assertEquals(DbHelper.getActualDateText(date, "EEEE, dd.MM.yyyy", d), text(d, R.id.dateText));
		ViewGroup categories = (ViewGroup) d.findViewById(R.id.categories);
		assertEquals(View.VISIBLE, d.findViewById(R.id.category_layout).getVisibility());
		// There is one text view per stored category.
		assertEquals(2, categories.getChildCount());
		assertEquals("Defect report", ((TextView) categories.getChildAt(0)).getText().toString());
		assertEquals("Acceptance report", ((TextView) categories.getChildAt(1)).getText().toString());
		// 22:30 to 06:15 runs across midnight
		assertEquals(View.VISIBLE, d.findViewById(R.id.time_tracking_layout).getVisibility());
		assertEquals("22:30 o'clock", text(d, R.id.start_time));
		assertEquals("06:15 o'clock", text(d, R.id.end_time));
		// The working time is end minus start plus a day: 06:15 - 22:30 gives -16:15, and adding
		// 24:00 gives 07:45.
		assertEquals("07:45 h", text(d, R.id.working_time));
		// fullReport's weather array {18, 100, 0} reads as 18 degrees, sun level 100 and wind
		// level 0.
		assertWeather(d, "18°", "sunny", R.drawable.sun_high, "calm", R.drawable.wind_low);
		assertEquals("Crane delivered", ((TextView) d.findViewById(R.id.note_layout).findViewById(R.id.value)).getText().toString());
		// Options without a built-in section, such as Supervisor, appear as titled fields in the
		// expansion layout.
		ViewGroup custom = (ViewGroup) d.findViewById(R.id.expansion_layout);
		assertEquals(View.VISIBLE, custom.getVisibility());
		ViewGroup field = (ViewGroup) custom.getChildAt(0);
		assertEquals("Supervisor", text(field, R.id.title));
		// The field's value is its last child view.
		assertEquals("Mr. Smith", ((TextView) field.getChildAt(field.getChildCount() - 1)).getText().toString());

		// media tabs: all four enabled, the photo pager first with its counter
		assertEquals(View.VISIBLE, d.findViewById(android.R.id.tabhost).getVisibility());
		TabWidget tabs = (TabWidget) d.findViewById(android.R.id.tabs);
		// fullReport stores all four media kinds, so every tab is enabled.
		for (int i = 0; i < 4; i++) {
			assertTrue(tabs.getChildTabViewAt(i).isEnabled());
		}
		// Two photos are stored, and the pager starts on the first one.
		assertEquals("1/2", text(d, R.id.counter));
		// The pager's delete button stays hidden on the details screen.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.delete_bt).getVisibility());
	}

	@Test
	public void detailsMediaTabsShowMeasuringPhotoVideoAndPlayAudio() throws Exception {
		long p = project("Site A");
		fullReport(p);
		ReportDetails d = openDetails(p).get();
		TabWidget tabs = (TabWidget) d.findViewById(android.R.id.tabs);

		// Tab 1 shows the measuring photo; the tag of its view carries the file path.
		tabs.getChildTabViewAt(1).performClick();
		idle();
		ImageView measured = (ImageView) visible(d, R.id.photo, ImageView.class);
		assertEquals(new File(media, "IMG_1_toolbox.jpg").getPath(), measured.getTag());
		// The viewer intent is checked after two taps and must carry the same path as its
		// imagePath extra.
		measured.performClick();
		measured.performClick();
		Intent full = shadowOf(d).getNextStartedActivity();
		assertEquals(FullscreenImageViewer.class.getName(), full.getComponent().getClassName());
		assertEquals(measured.getTag(), full.getStringExtra("imagePath"));

		// Tab 2 shows the video view and its thumbnail together before playback starts.
		tabs.getChildTabViewAt(2).performClick();
		idle();
		assertEquals(View.VISIBLE, visible(d, R.id.video, View.class).getVisibility());
		assertEquals(View.VISIBLE, visible(d, R.id.thumbnail, View.class).getVisibility());

		// Tab 3 plays audio; before playback the label shows the 5000 ms duration from the media
		// info registered in fullReport.
		tabs.getChildTabViewAt(3).performClick();
		idle();
		TextView label = (TextView) visible(d, R.id.time_label, TextView.class);
		assertEquals(EditReport.parseTime(5000), label.getText().toString());
		visible(d, R.id.audio_play_pause_bt, View.class).performClick();
		// During playback the label reads position / duration; the player task updates it in the
		// background, so waitFor polls until the separator appears.
		waitFor(() -> label.getText().toString().contains(" / "));
		visible(d, R.id.audio_stop_bt, View.class).performClick();
		// Stop sets the position back to zero and keeps the duration.
		String stopped = EditReport.parseTime(0) + " / " + EditReport.parseTime(5000);
		waitFor(() -> label.getText().toString().equals(stopped));
	}

	@Test
	public void detailsEditStartsEditorAndDeleteRemovesReport() {
		long p = project("Site A");
		long r = report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report");
		// The controller is kept so the state of the details activity can be checked after results
		// arrive.
		ActivityController<ReportDetails> c = openDetails(p);
		ReportDetails d = c.get();
		// Edit starts the editor for a result, passing edit mode, the report id and the project
		// title.
		d.findViewById(R.id.edit_button).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(EditReport.class.getName(), edit.intent.getComponent().getClassName());
		assertTrue(edit.intent.getBooleanExtra("edit", false));
		assertEquals(r, edit.intent.getLongExtra("id", -1));
		assertEquals("Site A", edit.intent.getStringExtra("title"));
		// A cancelled edit leaves the details screen open.
		shadowOf(d).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		assertFalse(d.isFinishing());

		// Delete on the details screen asks through the same delete_dialog and closes the screen
		// once confirmed.
		d.findViewById(R.id.delete_button).performClick();
		idle();
		DialogFragment dialog = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("delete_dialog");
		dialog.getDialog().findViewById(R.id.possitive_bt).performClick();
		idle();
		assertTrue(d.isFinishing());
		assertEquals(0, reportsInMonth(p, today).size());

		// the editor's own delete closes the details too
		long r2 = report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report");
		ReportDetails d2 = openDetails(p).get();
		d2.findViewById(R.id.edit_button).performClick();
		Intent edit2 = shadowOf(d2).getNextStartedActivityForResult().intent;
		assertEquals(r2, edit2.getLongExtra("id", -1));
		// An OK result whose intent has the action delete means the editor removed the report, so
		// the details screen finishes as well.
		shadowOf(d2).receiveResult(edit2, Activity.RESULT_OK, new Intent("delete"));
		assertTrue(d2.isFinishing());
	}

	@Test
	public void reportExportWritesPdfAndTxtAndOffersThemByMail() throws Exception {
		long p = project("Site A");
		long r = fullReport(p);
		ReportDetails d = openDetails(p).get();

		// In the export menu, format 0 is PDF and format 1 is TXT; the single file is named after
		// the report id.
		File pdf = exportFrom(d, d.findViewById(R.id.export_button), 0, null).get(0);
		assertTrue(pdf.getName(), pdf.getName().endsWith("_report" + r + "_export.pdf"));
		// Text is pulled from every page, so the checks don't depend on where the pages break.
		String pdfText = pdfText(pdf);
		// IMG_2 and its EXIF date come from the photo value; IMG_1 and the two texts from
		// IMG_1.json come from the measuring photo.
		for (String s : new String[] { "Daily report", "Site A", "Defect report", "22:30", "06:15", "07:45", "Crane delivered",
				"Supervisor", "Mr. Smith", "IMG_2", "2026:01:02 10:00:00", "IMG_1", "Crack 2 mm", "Pipe leaks" }) {
			assertTrue(s + " in " + pdfText, pdfText.contains(s));
		}

		File txt = exportFrom(d, d.findViewById(R.id.export_button), 1, null).get(0);
		String t = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
		// The TXT export writes one labelled line per value; the date uses dd.MM.yyyy, and the
		// weather line joins the temperature, sun and wind words.
		for (String s : new String[] { "Date: " + DbHelper.getActualDateText(today, "dd.MM.yyyy", d), "Project name: Site A",
				"Category: Defect report", "Begin: 22:30", "End: 06:15", "Working time: 07:45 hours", "Weather: 18° sunny calm",
				"Note: Crane delivered", "Supervisor: Mr. Smith" }) {
			assertTrue(s + " in " + t, t.contains(s));
		}

		// archive: the ticked reports, in the order they were ticked
		long r2 = report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report");
		// Three reports now share today, so the list has three rows.
		report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report");
		ReportsArchive a = openArchive(p).get();
		ListView list = (ListView) a.findViewById(R.id.reports_list);
		assertEquals(3, list.getCount());
		// exportFrom ticks row 1 and then row 0, and the files come back in that order with r2's
		// first; the third report is left out.
		List<File> files = exportFrom(a, a.findViewById(R.id.export_button), 1, list);
		assertEquals(2, files.size());
		assertTrue(files.get(0).getName().endsWith("_report" + r2 + "_export.txt"));
		assertTrue(files.get(1).getName().endsWith("_report" + r + "_export.txt"));
		// The plain daily report exports its own category.
		assertTrue(new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8).contains("Category: Daily report"));
		// Export mode ends after sending, hiding its toolbar and the overlay.
		assertEquals(View.GONE, a.findViewById(R.id.export_toolbar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.disabling_layout).getVisibility());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void calendarIsMondayFirstWithNeighbourMonthsDisabledAndDefaultDayInShownMonth() {
		// {year, month, position of the 1st, first tile, days, last tile}
		int[][] months = { { 2024, Calendar.SEPTEMBER, 6, 26, 30, 6 }, // starts on Sunday
				{ 2021, Calendar.FEBRUARY, 0, 1, 28, 14 }, // starts on Monday, no leading days
				{ 2024, Calendar.MARCH, 4, 26, 31, 7 }, // after a leap February
				{ 2025, Calendar.JANUARY, 2, 30, 31, 9 } }; // after December of the year before
		// Each row lists the year, the zero-based month, the grid position of the 1st, the day on
		// tile 0, the month's length and the day on tile 41. The grid has 42 tiles, six weeks
		// starting on Monday. In the first row the 1st sits at position 6, so tiles 0 to 5 show
		// the previous month's 26 to 31, and positions 36 to 41 show the next month's 1 to 6.
		for (int[] m : months) {
			Calendar cal = Calendar.getInstance();
			// Day 15 exists in every month, so set never rolls into another month.
			cal.set(m[0], m[1], 15);
			// An empty MultiSparseArray means no day carries reports.
			CalendarAdapter adapter = new CalendarAdapter(ctx, cal, new MultiSparseArray<Long>(Long.class));
			adapter.getListener(new ReportsAdapter<Long>(ctx, () -> { }));
			String label = m[0] + "-" + m[1];
			// With nothing selected, the default day is the 1st.
			assertEquals(label, 1, adapter.getDay()); // nothing selected yet
			View first = adapter.getView(0, null, new FrameLayout(ctx));
			assertEquals(label, Integer.toString(m[3]), text(first, R.id.day));
			// Tile 0 belongs to the shown month only when the 1st is a Monday; tiles of
			// neighbouring months are disabled.
			assertEquals(label, m[2] == 0, first.isEnabled());
			View one = adapter.getView(m[2], null, new FrameLayout(ctx));
			assertEquals(label, "1", text(one, R.id.day));
			assertTrue(label, one.isEnabled());
			View lastDay = adapter.getView(m[2] + m[4] - 1, null, new FrameLayout(ctx));
			assertEquals(label, Integer.toString(m[4]), text(lastDay, R.id.day));
			assertTrue(label, lastDay.isEnabled());
			// The tile after the month's last day is the next month's 1st, and it is disabled.
			View after = adapter.getView(m[2] + m[4], null, new FrameLayout(ctx));
			assertEquals(label, "1", text(after, R.id.day));
			assertFalse(label, after.isEnabled());
			// Tile 41, the last of 42, shows the final trailing day: in the second row, positions
			// 28 to 41 hold the next month's 1 to 14.
			assertEquals(label, Integer.toString(m[5]), text(adapter.getView(41, null, new FrameLayout(ctx)), R.id.day));
		}
	}

	@Test
	public void aDaysReportIdsComeAsAnArrayOfLong() {
		long p = project("Site A");
		// Two reports on day 3 of the current month, created in this order.
		long a = report(p, today, 3), b = report(p, today, 3);
		SQLiteDatabase db = new DbHelper(ctx).getReadableDatabase();
		// getItems returns a day's ids as a Long array, in the order the reports were inserted.
		Long[] ids = DbHelper.getReportsInMonth(db, p, today.get(Calendar.YEAR), today.get(Calendar.MONTH)).getItems(3);
		db.close();
		assertEquals(Arrays.asList(a, b), Arrays.asList(ids));
	}

	@Test
	public void archiveRowsShowUnsetEndsEmptyAndHideMissingTimes() {
		int dayA = today.get(Calendar.DAY_OF_MONTH) == 10 ? 11 : 10;
		// dayB = dayA + 2 is at most 13, so both days exist in every month.
		int dayB = dayA + 2;
		long p = project("Site A");
		// The end slot holds -1, which leaves the end unset; 29100000 ms is 8 h 5 min.
		long withStart = report(p, today, dayA, "daily_report");
		times(withStart, 29100000L, -1L); // 08:05, no end
		report(p, today, dayB, "daily_report"); // no stored values at all
		ReportsArchive a = openArchive(p).get();
		GridView grid = (GridView) a.findViewById(R.id.calendar);
		ListView list = (ListView) a.findViewById(R.id.reports_list);
		clickTile(grid, dayA);
		// An unset end leaves the range open: the start, a dash and nothing after it.
		assertEquals("08:05 - ", text(list.getChildAt(0), R.id.time));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.time).getVisibility());
		clickTile(grid, dayB); // the row view is reused
		// With no times, the time view turns invisible, even on a row view reused from a report
		// that had them.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.time).getVisibility());

		clickTile(grid, dayA);
		// Opening this report's details from its row checks the same unset end on that screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ReportDetails d = Robolectric.buildActivity(ReportDetails.class, shadowOf(a).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("08:05 o'clock", text(d, R.id.start_time));
		assertEquals("", text(d, R.id.end_time));
		assertEquals("", text(d, R.id.working_time));
		// Without weather or media values, those sections are removed from the layout entirely.
		assertEquals(View.GONE, d.findViewById(R.id.weather_layout).getVisibility());
		assertEquals(View.GONE, d.findViewById(android.R.id.tabhost).getVisibility());
	}

	@Test
	public void weatherLevelsShowTheirWordsAndIcons() {
		long p = project("Site A");
		long r = report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report");
		// Sun level 50 reads cloudy with the middle sun icon, and wind level 100 reads stormy with
		// the high wind icon.
		weather(r, new int[] { -5, 50, 100 });
		ActivityController<ReportDetails> c = openDetails(p);
		assertWeather(c.get(), "-5°", "cloudy", R.drawable.sun_middle, "stormy", R.drawable.wind_high);
		// Sun level 0 reads rainy with the low sun icon, and wind level 50 reads windy with the
		// middle wind icon; the details must show these newly written values after resume.
		weather(r, new int[] { 3, 0, 50 });
		c.pause().resume(); // the screen reloads on resume, e.g. after editing
		idle();
		assertWeather(c.get(), "3°", "rainy", R.drawable.sun_low, "windy", R.drawable.wind_middle);
	}

	@Test
	@Config(shadows = DeviceVideoView.class)
	public void videoOfAMissingFileSurvivesPause() {
		long p = project("Site A");
		// The video value points at a file that was never written.
		value(report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report"), "video", new File(media, "gone.mp4").getPath());
		ActivityController<ReportDetails> c = openDetails(p);
		c.pause().resume();
		idle();
		// After pause and resume, the thumbnail is still shown.
		assertEquals(View.VISIBLE, visible(c.get(), R.id.thumbnail, View.class).getVisibility());
	}

	@Test
	@Config(shadows = DeviceVideoView.class)
	public void videoPlayedToItsEndShowsItsThumbnailAgain() throws Exception {
		long p = project("Site A");
		File video = new File(media, "clip.mp4");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		// Three bytes are enough for the file to exist; the registered media info makes the shadow
		// player treat it as 3000 ms long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(video.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
		value(report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report"), "video", video.getPath());
		ReportDetails d = openDetails(p).get();
		VideoView v = (VideoView) visible(d, R.id.video, VideoView.class);
		// Makes calls in a player state the player doesn't allow behave as they would on a device,
		// instead of failing; the finally block clears it so later tests get the default again.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE"); // as the device's player
		try {
			// The shadow's fake holder has no real surface, so its callbacks are fired by hand.
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			// Iterates over a copy, so callbacks that register or remove themselves during
			// surfaceCreated don't break the loop.
			for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
				cb.surfaceCreated(holder); // the surface appears, so the view opens its player
			}
			idle();
			View thumbnail = visible(d, R.id.thumbnail, View.class);
			// Starting playback hides the thumbnail.
			thumbnail.performClick();
			assertEquals(View.INVISIBLE, thumbnail.getVisibility());
			// Four seconds of looper time pass the end of the 3000 ms clip, and its completion
			// shows the thumbnail again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertEquals(View.VISIBLE, thumbnail.getVisibility());
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}

	@Test
	public void audioOfAMissingFileShowsNoTime() {
		long p = project("Site A");
		// The audio path names a file that was never written, so no duration can be read and the
		// label shows zero.
		value(report(p, today, today.get(Calendar.DAY_OF_MONTH), "daily_report"), "audio", new File(media, "gone.3gp").getPath());
		ReportDetails d = openDetails(p).get();
		assertEquals(EditReport.parseTime(0), ((TextView) visible(d, R.id.time_label, TextView.class)).getText().toString());
	}

	// ---------------------------------------------------------------- data, as the editor stores it

	private long project(String name) {
		// Adds a project row and returns its id; the date field is stored as fixed text.
		SQLiteDatabase db = new DbHelper(ctx).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("date", "01.01.2026");
		long id = DbHelper.addNewProject(db, cv);
		db.close();
		return id;
	}

	private long report(long project, Calendar month, int day, String... categories) {
		// Stores a report on the given day, in month's year and zero-based month. It then links
		// the report to the ids (column 0) of every enabled category whose name (column 1) is
		// among categories. Names that match no enabled category are dropped silently, and with no
		// names the report has no categories.
		SQLiteDatabase db = new DbHelper(ctx).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("project_id", project);
		cv.put("year", month.get(Calendar.YEAR));
		cv.put("month", month.get(Calendar.MONTH));
		cv.put("day", day);
		long id = DbHelper.addNewReport(db, cv);
		List<Integer> ids = new ArrayList<>();
		Cursor c = DbHelper.getEnabledCategories(db, DbHelper.REPORT_CATEGORY_TABLE_NAME);
		while (c.moveToNext()) {
			if (Arrays.asList(categories).contains(c.getString(1))) {
				ids.add(c.getInt(0));
			}
		}
		c.close();
		DbHelper.setReportCategories(db, id, ids);
		db.close();
		return id;
	}

	private long option(SQLiteDatabase db, String name) {
		// Returns the id of the enabled report option with this name, adding a new option when
		// none matches. The cursor is closed by try-with-resources, even on the early return.
		try (Cursor c = DbHelper.getEnabledReportOptions(db)) {
			while (c.moveToNext()) {
				if (c.getString(1).equals(name)) {
					return c.getLong(0);
				}
			}
		}
		return DbHelper.addReportOption(db, DbHelper.REPORT_OPTION_TABLE_NAME, name);
	}

	private void value(long report, String option, Object value) {
		SQLiteDatabase db = new DbHelper(ctx).getWritableDatabase();
		long o = option(db, option);
		// The value's type picks the overload: long[] for time pairs, int[] for weather, and
		// anything else is cast to String, so any other type throws ClassCastException.
		if (value instanceof long[]) {
			DbHelper.insertReportOptionValue(db, o, report, (long[]) value);
		} else if (value instanceof int[]) {
			DbHelper.insertReportOptionValue(db, o, report, (int[]) value);
		} else {
			DbHelper.insertReportOptionValue(db, o, report, (String) value);
		}
		db.close();
	}

	private void times(long report, long start, long end) {
		// Start and end are milliseconds after midnight; -1 leaves one of them unset.
		value(report, "time_tracking", new long[] { start, end });
	}

	private void weather(long report, int[] w) {
		// The array holds temperature, sun level and wind level; sun levels 0, 50 and 100 read
		// rainy, cloudy and sunny, and wind levels 0, 50 and 100 read calm, windy and stormy.
		value(report, "weather", w);
	}

	/** A report of today with every kind of value; the media files are the camera's, recorder's and measuring camera's part. */
	private long fullReport(long project) throws Exception {
		// Two categories give the details screen two category rows.
		long r = report(project, today, today.get(Calendar.DAY_OF_MONTH), "defect_report", "acceptance_report");
		// 81000000 ms is 22:30 and 22500000 ms is 06:15, so the span crosses midnight.
		times(r, 81000000L, 22500000L);
		weather(r, new int[] { 18, 100, 0 });
		value(r, "note", "Crane delivered");
		value(r, "Supervisor", "Mr. Smith");
		String p2 = jpeg("IMG_2.jpg", "2026:01:02 10:00:00"), p3 = jpeg("IMG_3.jpg", "2026:01:03 11:00:00");
		// Several photos share one value, separated by tabs.
		value(r, "photo", p2 + "\t" + p3);
		// IMG_1.jpg and IMG_1.json sit beside the measured IMG_1_toolbox.jpg; the PDF check
		// expects the name IMG_1 and both JSON texts.
		jpeg("IMG_1.jpg", "2026:01:01 09:00:00");
		String measured = jpeg("IMG_1_toolbox.jpg", null);
		// try-with-resources closes the writer, so the JSON is on disk before any screen reads it.
		try (FileWriter w = new FileWriter(new File(media, "IMG_1.json"))) {
			w.write("{\"texts\":[{\"text\":\"Crack 2 mm\"},{\"text\":\"Pipe leaks\"}]}");
		}
		value(r, "measurement", measured);
		File video = new File(media, "clip.mp4");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		// Width, height and a frame at time 0 let the shadow retriever supply a video thumbnail
		// without a real decoder.
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		value(r, "video", video.getPath());
		File audio = new File(media, "rec.3gp");
		Files.write(audio.toPath(), new byte[] { 1, 2, 3 });
		// Registers 5000 ms of media info under this file's data source, so the shadow player can
		// prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(audio.getPath())), new ShadowMediaPlayer.MediaInfo(5000, 0));
		value(r, "audio", audio.getPath());
		return r;
	}

	private String jpeg(String name, String exifDate) throws Exception {
		// Writes an 80 x 60 JPEG with a filled rectangle and, when exifDate is given, sets its
		// EXIF date and time; returns the file path.
		File f = new File(media, name);
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(10, 10, 30, 20);
		ImageIO.write(img, "jpg", f);
		if (exifDate != null) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
			// saveAttributes writes the new tag into the file.
			exif.saveAttributes();
		}
		return f.getPath();
	}

	private List<Long> reportsInMonth(long project, Calendar month) {
		// Flattens every day's ids of that month into one list, used to check that a deletion
		// reached the database.
		SQLiteDatabase db = new DbHelper(ctx).getReadableDatabase();
		MultiSparseArray<Long> m = DbHelper.getReportsInMonth(db, project, month.get(Calendar.YEAR), month.get(Calendar.MONTH));
		List<Long> res = new ArrayList<>();
		for (int i = 0; i < m.size(); i++) {
			res.addAll(m.valueAt(i));
		}
		db.close();
		return res;
	}

	// ---------------------------------------------------------------- screens

	/** Launcher → the project's row (the newest project is on top) → reports archive button. */
	private ActivityController<ReportsArchive> openArchive(long project) {
		// The launcher intent opens the project list, as a user would.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ConstructionDocuments main = Robolectric.buildActivity(ConstructionDocuments.class, launch).setup().get();
		idle();
		ListView projects = (ListView) main.findViewById(R.id.projects_list);
		// Row 0 is the newest project, which is the one the test has just added.
		projects.performItemClick(projects.getChildAt(0), 0, projects.getItemIdAtPosition(0));
		Intent i = shadowOf(main).getNextStartedActivity();
		// Confirms that the tapped row belongs to the expected project.
		assertEquals(project, i.getLongExtra("id", -1));
		ProjectDetails pd = Robolectric.buildActivity(ProjectDetails.class, i).setup().get();
		idle();
		// The archive button is found by its label text anywhere in the decor view.
		byText(pd.getWindow().getDecorView(), pd.getString(R.string.proj_reports_archive)).performClick();
		Intent archive = shadowOf(pd).getNextStartedActivity();
		assertEquals(ReportsArchive.class.getName(), archive.getComponent().getClassName());
		// setup runs create, start and resume; the controller is returned so tests can pause and
		// resume the archive.
		ActivityController<ReportsArchive> c = Robolectric.buildActivity(ReportsArchive.class, archive).setup();
		idle();
		return c;
	}

	/** Archive → the first report of today's (preselected) tile. */
	private ActivityController<ReportDetails> openDetails(long project) {
		ReportsArchive a = openArchive(project).get();
		ListView list = (ListView) a.findViewById(R.id.reports_list);
		// Needs a report on today's tile, because only today's reports are listed without a tap.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(ReportDetails.class.getName(), details.getComponent().getClassName());
		ActivityController<ReportDetails> c = Robolectric.buildActivity(ReportDetails.class, details).setup();
		idle();
		return c;
	}

	/** Export menu → format; in the archive, ticks the given rows' reports (row 1, then row 0) and confirms. */
	private List<File> exportFrom(FragmentActivity a, View exportButton, int format, ListView rows) {
		// Opens the export menu. format is the row index in the menu's list, and rows is null on
		// the details screen, where only the shown report is exported.
		exportButton.performClick();
		idle();
		View menu = a.findViewById(R.id.export_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ListView formats = (ListView) menu.findViewById(R.id.listView);
		formats.performItemClick(formats.getChildAt(format), format, 0);
		idle();
		if (rows != null) {
			assertEquals(View.VISIBLE, a.findViewById(R.id.export_toolbar).getVisibility());
			// Ticks row 1 before row 0, which sets the order of the exported files.
			rows.performItemClick(rows.getChildAt(1), 1, 0);
			rows.performItemClick(rows.getChildAt(0), 0, 0);
			idle();
			assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.item_inexport_checkbox).getVisibility());
			assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.item_inexport_checkbox).getVisibility());
			a.findViewById(R.id.export_toolbar_export_button).performClick();
		}
		// The export runs in the background, so its chooser intent appears only later.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a mail intent with several attachments.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		List<File> files = new ArrayList<>();
		for (Uri u : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			// Each attachment Uri's path is a local file, which must not be empty.
			File f = new File(u.getPath());
			assertTrue(f + " exists", f.length() > 0);
			files.add(f);
		}
		// Waits until the working overlay is hidden, so no export is still running when the test
		// goes on.
		waitFor(() -> a.findViewById(R.id.working_layout).getVisibility() == View.GONE);
		return files;
	}

	private static String pdfText(File pdf) throws Exception {
		// PdfReader numbers pages from 1.
		PdfReader reader = new PdfReader(pdf.getPath());
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			sb.append(extractor.getTextFromPage(i)).append('\n');
		}
		return sb.toString();
	}

	private void assertWeather(Activity d, String temp, String sun, int sunIcon, String wind, int windIcon) {
		assertEquals(View.VISIBLE, d.findViewById(R.id.weather_layout).getVisibility());
		assertEquals(temp, text(d, R.id.temp_text));
		assertEquals(sun, text(d, R.id.sun_text));
		assertEquals(wind, text(d, R.id.wind_text));
		// Icons are compared by the resource id each drawable was created from.
		assertEquals(sunIcon, shadowOf(((ImageView) d.findViewById(R.id.sun_condition)).getDrawable()).getCreatedFromResId());
		assertEquals(windIcon, shadowOf(((ImageView) d.findViewById(R.id.wind_condition)).getDrawable()).getCreatedFromResId());
	}

	private static View tile(GridView grid, int day) {
		// Only enabled tiles count, so tiles of neighbouring months with the same day number are
		// skipped; the tag holds the day as an Integer.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			if (v.isEnabled() && Integer.valueOf(day).equals(v.getTag())) {
				return v;
			}
		}
		// No match means the day is not on screen or lies outside the shown month.
		throw new AssertionError("no tile for day " + day);
	}

	private static void clickTile(GridView grid, int day) {
		View t = tile(grid, day);
		// The position comes from the tile itself, and the item id passed is 0.
		grid.performItemClick(t, grid.getPositionForView(t), 0);
		idle();
	}

	/** The view with this id inside the currently shown (not hidden) tab fragment. */
	private static View visible(Activity a, int id, Class<?> type) {
		// Hidden tab fragments keep their views in the container, so a found view counts only when
		// its page is visible.
		ViewGroup content = (ViewGroup) a.findViewById(R.id.realtabcontent);
		for (int i = 0; i < content.getChildCount(); i++) {
			View page = content.getChildAt(i);
			View v = page.findViewById(id);
			if (page.getVisibility() == View.VISIBLE && v != null) {
				// Fails when the id belongs to a view of another type.
				assertTrue(type.isInstance(v));
				return v;
			}
		}
		throw new AssertionError("not shown: " + a.getResources().getResourceEntryName(id));
	}

	private static View byText(View root, String text) {
		// contentEquals compares the characters of any CharSequence, so styled text matches too.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = byText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		// Returns null when no TextView in the tree shows exactly this text.
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Advances the main looper clock by 400 ms and runs every task due by then, which covers
		// posted and short delayed UI work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	// The condition waitFor checks, written as a lambda.
	private interface Check {
		boolean ok();
	}

	/** Lets background work (exporter, player task) finish and its results reach the main thread. */
	private static void waitFor(Check check) {
		// Allows twenty seconds of wall time, after which the loop fails with timed out.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs main-thread work posted by background threads, then sleeps 20 ms so those
			// threads can make progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption ends the test as an unchecked error.
				throw new RuntimeException(e);
			}
		}
	}
}
