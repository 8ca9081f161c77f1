/*
 * Each test builds the editor and the screens around it with Robolectric and drives them by
 * clicks, dialogs and returned activity results. The test itself plays the camera, gallery and
 * recorder by writing the files they would write. Results are checked in the database through the
 * same DbHelper database, mostly through value(), which joins each stored option value to its
 * option name. setUp gives every test one fresh project. Capture file names depend on the wall
 * clock's second, so helpers wait for the next second between captures.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.util.AudioCaptureHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.helper.AudioRecorder;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.util.BoschToolboxUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The report editor: a new report reached from the reports archive, an existing one reached
 * from the report details, and the rules its saving rests on. The test plays the camera, the
 * recorder screen and the measuring camera's photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReportScreensTest.DeviceTabHost.class, ReportScreensTest.DeviceTabSpec.class})
public class EditReportTest {

	// Also used as the context for DbHelper, so the test reads and writes the same database as the
	// activities.
	private final Context ctx = RuntimeEnvironment.getApplication();
	private SQLiteDatabase db;
	// The _id of the project created in setUp; new reports are looked up under it.
	private long project;

	@Before
	public void setUp() {
		// Makes the device use a 24-hour clock, so times show as, for example, "22:30".
		Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
		// The UK locale gives the English day names and category labels asserted below.
		LocaleDelegate.setPreferenceLocale(ctx, Locale.UK);
		// Reports a camera as present on the device.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		db = new DbHelper(ctx).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", "Site A");
		cv.put("date", "01.03.2026");
		project = DbHelper.addNewProject(db, cv);
	}

	// ---------------------------------------------------------------- job 8

	@Test
	public void newReportFromArchiveIsSavedWithAllItsValues() throws Exception {
		// The archive is opened for the project from setUp, as the project list would open it.
		ReportsArchive archive = Robolectric.buildActivity(ReportsArchive.class,
				new Intent(ctx, ReportsArchive.class).putExtra("id", project).putExtra("title", "Site A")).setup().get();
		archive.findViewById(R.id.new_report_button).performClick();
		// A new report is started with startActivity, not for a result, so the next started
		// activity holds its intent.
		Intent intent = shadowOf(archive).getNextStartedActivity();
		assertEquals(EditReport.class.getName(), intent.getComponent().getClassName());
		EditReport a = Robolectric.buildActivity(EditReport.class, intent).setup().get();
		Calendar today = Calendar.getInstance();
		// A new report's date is today, formatted with the same pattern the editor uses.
		assertEquals(DbHelper.getActualDateText(today, "EEEE, dd.MM.yyyy", a), text(a, R.id.date_value));
		// A new report starts with the first report category.
		assertEquals("Daily report", text(a, R.id.category_label));

		a.findViewById(R.id.date_row).performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at 0, so 2 is March: Saturday, 14.03.2026.
		datePicker.updateDate(2026, 2, 14);
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the update the dialog posted reach the date row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saturday, 14.03.2026", text(a, R.id.date_value));

		a.findViewById(R.id.category_row).performClick();
		ShadowActivity.IntentForResult categories = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CategoriesScreen.class.getName(), categories.intent.getComponent().getClassName());
		assertEquals("ReportCategory", categories.intent.getStringExtra("table"));
		// The editor passes the report's current categories, here only the default category 1.
		assertEquals(Arrays.asList(1), categories.intent.getIntegerArrayListExtra("categories"));
		// Returning [2] plays the categories screen choosing the defect report.
		shadowOf(a).receiveResult(categories.intent, Activity.RESULT_OK,
				new Intent().putIntegerArrayListExtra("categories", new ArrayList<Integer>(Arrays.asList(2))));
		assertEquals("Defect report", text(a, R.id.category_label));

		// A night shift: the end lies before the start and is kept so.
		setTime(a, R.id.start_row, 22, 30);
		// An end before the start would be a negative span if it were corrected, so both times are
		// kept as entered.
		setTime(a, R.id.end_row, 6, 15);
		assertEquals("22:30", text(a, R.id.start_time));
		assertEquals("06:15", text(a, R.id.end_time));

		a.findViewById(R.id.temperature_row).performClick();
		enterText("-3");
		chooseLevel(a, R.id.sun_row, 1);
		chooseLevel(a, R.id.wind_row, 2);
		assertEquals("-3\u00b0", text(a, R.id.temp_text));
		assertEquals("cloudy", text(a, R.id.sun_text));
		assertEquals("stormy", text(a, R.id.wind_text));

		a.findViewById(R.id.note_layout).performClick();
		enterText("Concrete poured");
		assertEquals("Concrete poured", text(a, R.id.note_value));

		String photo = takePhoto(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.photo_viewer).getVisibility());
		assertEquals("1/1", text(a, R.id.counter));

		// The done item saves the report and finishes the editor.
		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		assertTrue(a.isFinishing());

		// The project has only this one report, so index 0 is it.
		long id = DbHelper.getReports(db, project).get(0);
		Cursor c = DbHelper.getReportValues(db, id);
		// The first three columns hold year, month and day, with the month again counted from 0.
		assertArrayEquals(new int[]{2026, 2, 14}, new int[]{c.getInt(0), c.getInt(1), c.getInt(2)});
		assertEquals(Arrays.asList(2), DbHelper.loadReportCategories(db, id));
		assertEquals("Concrete poured", value(id, "note").getString(1));
		c = value(id, "time_tracking");
		// Times are stored as milliseconds since midnight: 22:30 is (22*60+30)*60000 = 81,000,000,
		// and 06:15 is 22,500,000.
		assertArrayEquals(new long[]{81000000L, 22500000L}, new long[]{c.getLong(2), c.getLong(3)});
		c = value(id, "weather");
		// The sun and wind levels are stored as 50 and 100, from list items 1 (cloudy) and 2
		// (stormy).
		assertArrayEquals(new int[]{-3, 50, 100}, new int[]{c.getInt(4), c.getInt(5), c.getInt(6)});
		assertEquals(photo, value(id, "photo").getString(1));
		assertTrue(new File(photo).exists());
	}

	@Test
	public void existingReportIsEditedFromItsDetails() throws Exception {
		// Two real JPEG files, so the editor can load both photos into its gallery.
		String kept = jpeg(new File(ctx.getExternalFilesDir(null), "kept.jpg"));
		String removed = jpeg(new File(ctx.getExternalFilesDir(null), "removed.jpg"));
		long id = report(2025, 10, 3);
		DbHelper.insertReportOptionValue(db, option("note"), id, "Old note");
		// The photos of one report share one value, with their paths separated by tabs.
		DbHelper.insertReportOptionValue(db, option("photo"), id, kept + "\t" + removed);
		// The start is 07:30 (27,000,000 ms); -1 as the end means it is not set, which shows as
		// editrep_not_set.
		DbHelper.insertReportOptionValue(db, option("time_tracking"), id, new long[]{27000000L, -1});

		ReportDetails details = Robolectric.buildActivity(ReportDetails.class,
				new Intent(ctx, ReportDetails.class).putExtra("id", id).putExtra("title", "Site A")).setup().get();
		details.findViewById(R.id.edit_button).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
		EditReport a = Robolectric.buildActivity(EditReport.class, edit.intent).setup().get();
		// Lets the posted work from loading the stored report finish before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Month 10, counted from 0, is November.
		assertEquals("Monday, 03.11.2025", text(a, R.id.date_value));
		assertEquals("Old note", text(a, R.id.note_value));
		assertEquals("07:30", text(a, R.id.start_time));
		assertEquals(a.getString(R.string.editrep_not_set), text(a, R.id.end_time));
		assertEquals("1/2", text(a, R.id.counter));

		a.findViewById(R.id.note_layout).performClick();
		enterText("New note");
		setTime(a, R.id.end_row, 16, 0);
		((ViewPager) a.findViewById(R.id.gallery_view)).setCurrentItem(1);
		// The pager was moved to the second page just above, so the delete button acts on
		// removed.jpg.
		a.findViewById(R.id.photo_viewer).findViewById(R.id.delete_bt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The counter drops to one photo right away, while the file itself stays until saving.
		assertEquals("1/1", text(a, R.id.counter));

		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		assertEquals(1, DbHelper.getReports(db, project).size());
		assertEquals("New note", value(id, "note").getString(1));
		Cursor c = value(id, "time_tracking");
		// The new end, 16:00, is 16*3600000 = 57,600,000 ms, and the stored start is unchanged.
		assertArrayEquals(new long[]{27000000L, 57600000L}, new long[]{c.getLong(2), c.getLong(3)});
		assertEquals(kept, value(id, "photo").getString(1));
		// The removed photo's file goes with the save.
		assertFalse(new File(removed).exists());
		assertTrue(new File(kept).exists());
		// Saving is no deletion: the details stay open.
		shadowOf(details).receiveResult(edit.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertFalse(details.isFinishing());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void mediaFromRecorderAndMeasuringCameraAreSavedAndCancelledCapturesLeaveNoFile() throws Exception {
		// An empty new report with no date, weather or times touched.
		EditReport a = newReport();

		// The camera is cancelled: the file reserved for it is deleted.
		a.findViewById(R.id.add_video_bt).performClick();
		// The add buttons open the "pictureChooser" dialog; its camera button starts the capture.
		clickInChooser(a, R.id.camera_bt);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		// The camera is told where to write through the file Uri in EXTRA_OUTPUT.
		File reserved = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The editor creates the file before the camera runs.
		assertTrue(reserved.exists());
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertFalse(reserved.exists());
		assertEquals(View.GONE, a.findViewById(R.id.video_viewer).getVisibility());

		// The video camera writes the file it was given.
		a.findViewById(R.id.add_video_bt).performClick();
		clickInChooser(a, R.id.camera_bt);
		camera = shadowOf(a).getNextStartedActivityForResult();
		// Plays the video camera by writing a short file into the path it was given.
		String video = write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result intent is empty, so the editor has to take the video from the path it
		// reserved.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_viewer).getVisibility());

		// Audio goes through the recorder screen, which hands back its file.
		a.findViewById(R.id.add_audio_bt).performClick();
		ShadowActivity.IntentForResult recorder = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AudioRecorder.class.getName(), recorder.intent.getComponent().getClassName());
		// Plays the recorder screen's output file.
		File recording = new File(ctx.getExternalFilesDir(null), "rec.3gp");
		write(recording);
		shadowOf(a).receiveResult(recorder.intent, Activity.RESULT_OK,
				new Intent().putExtra("filepath", recording.getPath()));
		assertFalse(recording.exists());
		assertEquals(View.VISIBLE, a.findViewById(R.id.audio_viewer).getVisibility());
		// Playing and then stopping exercises the audio player; a failure here would throw.
		a.findViewById(R.id.audio_play_pause_bt).performClick();
		a.findViewById(R.id.audio_stop_bt).performClick();

		// The measuring photo is chosen among the measuring camera's photos.
		File captured = new File(BoschToolboxUtil.getCapturedImagesDirectory(a));
		captured.mkdirs();
		String original = jpeg(new File(captured, "wall.jpg"));
		// The "_toolbox" file beside the original is the measured version; the pair shows as one
		// thumbnail, and the saved path is the measured one.
		jpeg(new File(captured, "wall_toolbox.jpg"));
		// Makes AsyncTask run its background work at once on the calling thread, so loading the
		// thumbnails finishes during the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a.findViewById(R.id.add_measurement_bt).performClick();
		// Delivers the posted results of that work to the main thread, so the chooser dialog
		// exists.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment chooser = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("measurementChooser");
		List<View> thumbnails = new ArrayList<View>();
		images(chooser.getView(), thumbnails);
		assertEquals(1, thumbnails.size());
		thumbnails.get(0).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.measurement_viewer).getVisibility());

		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		long id = DbHelper.getReports(db, project).get(0);
		assertEquals(video, value(id, "video").getString(1));
		String audio = value(id, "audio").getString(1);
		assertTrue(audio.endsWith(".3gpp") && new File(audio).length() > 0);
		assertEquals(original.replace(".jpg", "_toolbox.jpg"), value(id, "measurement").getString(1));
		// Weather and times were never touched, so the save stores no rows for them.
		assertNull(value(id, "weather"));
		assertNull(value(id, "time_tracking"));
	}

	@Test
	public void videosAndRecordingsNamedWithoutExtensionAreTaken() throws Exception {
		// Registering the provider under MediaStore.AUTHORITY sends the editor's media queries to
		// it.
		Media media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
		// The row's file path points at a file named "clip", with no extension.
		media.row.put(MediaStore.MediaColumns.DATA, write(new File(ctx.getExternalFilesDir(null), "clip")));
		EditReport a = newReport();
		a.findViewById(R.id.add_video_bt).performClick();
		clickInChooser(a, R.id.camera_bt);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		// The camera put its recording only in the gallery, named without an extension.
		media.row.put(MediaStore.MediaColumns._ID, 9L);
		media.row.put(MediaStore.MediaColumns.SIZE, 8L);
		media.row.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip");
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_viewer).getVisibility());

		// The next capture must get a file name of its own.
		nextSecond();
		a.findViewById(R.id.add_video_bt).performClick();
		clickInChooser(a, R.id.gallery_bt);
		ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		// The provider answers every URI with the same row, so this gallery pick resolves to the
		// same "clip" file.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		String video = value(DbHelper.getReports(db, project).get(0), "video").getString(1);
		// The stored copy gets the ".mp4" extension and keeps the file's content.
		assertTrue(video, video.endsWith(".mp4") && new File(video).length() > 0);

		Intent recorded = new Intent().setData(Uri.parse("content://media/external/audio/media/8"));
		// A recording without an extension is copied under a ".3gpp" name.
		String audio = new AudioCaptureHelper(ctx, a, ctx.getExternalFilesDir("audio").getPath()).moveAudioFromRecorder(recorded);
		assertTrue(audio, audio.endsWith(".3gpp") && new File(audio).length() > 0);
		// With no file path in the media row, moving the recording gives null instead of a file.
		media.row.put(MediaStore.MediaColumns.DATA, null);
		assertNull(new AudioCaptureHelper(ctx, a, ctx.getExternalFilesDir("audio").getPath()).moveAudioFromRecorder(recorded));
	}

	@Test
	public void editsAndAPendingCaptureSurviveRecreation() throws Exception {
		// The controller is kept so the same activity can be recreated below.
		ActivityController<EditReport> controller = Robolectric.buildActivity(EditReport.class, new Intent(ctx, EditReport.class)
				.putExtra("project_id", project).putExtra("title", "Site A")).setup();
		EditReport a = controller.get();
		a.findViewById(R.id.note_layout).performClick();
		enterText("Kept");
		String first = takePhoto(a);
		nextSecond();
		a.findViewById(R.id.add_photo_bt).performClick();
		clickInChooser(a, R.id.camera_bt);
		// The camera is left pending: its result arrives only after the recreation.
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();

		// Destroys the activity and builds a new one from its saved state, so a now refers to the
		// new activity.
		a = controller.recreate().get();
		// The camera writes to the path from before recreation, so the new activity must have kept
		// that path to accept it.
		String second = jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result is delivered straight to the new activity with the request code of the old
		// one.
		shadowOf(a).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kept", text(a, R.id.note_value));
		// Both the photo taken before recreation and the one after it are in the gallery.
		assertEquals("2/2", text(a, R.id.counter));
		// The first page's fragment is the one the recreated activity got back.
		((ViewPager) a.findViewById(R.id.gallery_view)).setCurrentItem(0);
		a.findViewById(R.id.photo_viewer).findViewById(R.id.delete_bt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/1", text(a, R.id.counter));
		// For a new report, deleting a photo removes its file at once, before any save.
		assertFalse(new File(first).exists());

		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		long id = DbHelper.getReports(db, project).get(0);
		assertEquals(second, value(id, "photo").getString(1));
		assertEquals("Kept", value(id, "note").getString(1));
	}

	@Test
	public void noMeasuringPhotosGivesAHint() {
		EditReport a = newReport();
		a.findViewById(R.id.add_measurement_bt).performClick();
		// With no photos in the measuring camera's folder, a toast replaces the chooser.
		assertEquals(a.getString(R.string.editrep_no_measuring_photos), ShadowToast.getTextOfLatestToast());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("measurementChooser"));
	}

	@Test
	public void weatherIsStoredAsLevelsOnlyOnceSet() {
		EditReport a = newReport();
		// A report saved with its weather untouched has no weather row at all.
		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		assertNull(value(DbHelper.getReports(db, project).get(0), "weather"));

		a = newReport();
		// Touching one part sets the others to their defaults: 0 degrees, sunny, calm.
		chooseLevel(a, R.id.wind_row, 1);
		assertEquals("0\u00b0", text(a, R.id.temp_text));
		assertEquals("sunny", text(a, R.id.sun_text));
		a.findViewById(R.id.temperature_row).performClick();
		enterText("12");
		// Item 0 is the lowest level of each list: rainy for the sun and calm for the wind.
		chooseLevel(a, R.id.sun_row, 0);
		chooseLevel(a, R.id.wind_row, 0);
		assertEquals("rainy", text(a, R.id.sun_text));
		assertEquals("calm", text(a, R.id.wind_text));
		// Not a number: the temperature stays.
		a.findViewById(R.id.temperature_row).performClick();
		enterText("-");
		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		// Index 1 is the second report, saved by this second editor.
		Cursor c = value(DbHelper.getReports(db, project).get(1), "weather");
		// The temperature of 12 survives the "-" entry, and the lowest levels are stored as 0.
		assertArrayEquals(new int[]{12, 0, 0}, new int[]{c.getInt(4), c.getInt(5), c.getInt(6)});
	}

	@Test
	public void aSixthPhotoReplacesTheFifth() throws Exception {
		EditReport a = newReport();
		List<String> taken = new ArrayList<String>();
		// Each pass waits for the next second through takePhoto, so the six files get different
		// names.
		for (int i = 0; i < 6; i++) {
			taken.add(takePhoto(a));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(6, new HashSet<String>(taken).size());
		// The gallery holds at most five photos.
		assertEquals("5/5", text(a, R.id.counter));
		// The fifth photo's file is removed when the sixth takes its place.
		assertFalse(new File(taken.get(4)).exists());

		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		List<String> stored = Arrays.asList(value(DbHelper.getReports(db, project).get(0), "photo").getString(1).split("\t"));
		// The first four photos keep their order, and the sixth takes the fifth's place at the
		// end.
		assertEquals(Arrays.asList(taken.get(0), taken.get(1), taken.get(2), taken.get(3), taken.get(5)), stored);
	}

	@Test
	public void aReportAlwaysKeepsACategory() {
		// The first enabled report category is the default.
		ContentValues cv = new ContentValues();
		// Category 1 is the daily report; switching it off leaves the defect report as the first
		// enabled one.
		cv.put("enabled", false);
		db.update(DbHelper.REPORT_CATEGORY_TABLE_NAME, cv, "_id = 1", null);
		EditReport a = newReport();
		assertEquals("Defect report", text(a, R.id.category_label));

		// An empty choice keeps it.
		a.findViewById(R.id.category_row).performClick();
		ShadowActivity.IntentForResult categories = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(categories.intent, Activity.RESULT_OK,
				new Intent().putIntegerArrayListExtra("categories", new ArrayList<Integer>()));
		assertTrue(shadowOf(a).clickMenuItem(R.id.done_menu_item));
		long id = DbHelper.getReports(db, project).get(0);
		// Saving after an empty choice stores the category the report already had.
		assertEquals(Arrays.asList(2), DbHelper.loadReportCategories(db, id));

		// A report whose category was switched off gets the first enabled one when edited.
		cv.put("enabled", false);
		// With the report's category 2 also switched off, the edited report falls back to the
		// first category still enabled.
		db.update(DbHelper.REPORT_CATEGORY_TABLE_NAME, cv, "_id = 2", null);
		a = Robolectric.buildActivity(EditReport.class, editIntent(id)).setup().get();
		assertEquals("Acceptance report", text(a, R.id.category_label));
	}

	@Test
	public void deletingReturnsTheDeleteResultAndANewReportLeavesNothing() throws Exception {
		long id = report(2026, 0, 5);
		ReportDetails details = Robolectric.buildActivity(ReportDetails.class,
				new Intent(ctx, ReportDetails.class).putExtra("id", id).putExtra("title", "Site A")).setup().get();
		details.findViewById(R.id.edit_button).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
		EditReport a = Robolectric.buildActivity(EditReport.class, edit.intent).setup().get();
		// Opens the "delete_dialog" confirmation and presses its positive button.
		confirmDelete(a);
		assertTrue(a.isFinishing());
		// The editor tells the details screen about the deletion through the result's "delete"
		// action.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("delete", shadowOf(a).getResultIntent().getAction());
		assertTrue(DbHelper.getReports(db, project).isEmpty());
		shadowOf(details).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		// A delete result closes the details, unlike the plain save in the editing test.
		assertTrue(details.isFinishing());

		// Deleting a new report discards it with the photo taken for it.
		a = newReport();
		String photo = takePhoto(a);
		confirmDelete(a);
		assertTrue(a.isFinishing());
		// The photo file taken for the discarded report is removed with it.
		assertFalse(new File(photo).exists());
		assertTrue(DbHelper.getReports(db, project).isEmpty());
	}

	// DeviceRecorder replaces the recorder's shadow for this test only.
	@Test
	@Config(shadows = DeviceRecorder.class)
	public void recorderStoppedAtOnceOrUnableToWriteClosesWithoutResult() {
		ActivityController<AudioRecorder> c = Robolectric.buildActivity(AudioRecorder.class).setup();
		View record = c.get().findViewById(R.id.image_details_note_audio);
		// The first click starts recording and the second stops it. DeviceRecorder's stop always
		// throws, so the recorder has no audio to hand back.
		record.performClick();
		record.performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());

		c = Robolectric.buildActivity(AudioRecorder.class).setup();
		c.get().findViewById(R.id.image_details_note_audio).performClick();
		// Pausing while recording must not throw; the test asserts nothing more here.
		c.pause();

		c = Robolectric.buildActivity(AudioRecorder.class).setup();
		// The folder for the recording is gone.
		new File(Environment.getExternalStorageDirectory(), "Acme Workshop/audio").delete();
		// DeviceRecorder's prepare fails because the folder is missing, so recording cannot start
		// and the screen closes.
		c.get().findViewById(R.id.image_details_note_audio).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}

	@Test
	public void captureFilesAreNamedByTheTwentyFourHourClock() throws Exception {
		// Saved so that the finally block can restore the default zone for later tests.
		TimeZone zone = TimeZone.getDefault();
		// A zone where it is now 14 o'clock.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - System.currentTimeMillis() / 3600000 % 24)));
		// The offset is 14 minus the current UTC hour. For example, at 20:00 UTC it is GMT-06:00,
		// where the local time is 14:00. The hour of the photo's file name sits at characters 9
		// and 10.
		try {
			assertEquals("14", new File(takePhoto(newReport())).getName().substring(9, 11));
		} finally {
			// Restores the zone even when the assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * The device's recorder: start needs a prepared recorder, prepare an existing folder for the
	 * file, and a stop right after start finds no audio.
	 */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			// A missing parent folder of the output file makes prepare fail, as opening the file
			// would on a device.
			if (!new File(getOutputPath()).getParentFile().isDirectory()) {
				// The real prepare can throw IOException, but this method declares none, so sneaky
				// throws the checked exception unchecked.
				EditReportTest.<RuntimeException>sneaky(new IOException("cannot open " + getOutputPath()));
			}
			super.prepare();
		}

		@Implementation
		protected void start() {
			// Starting without a successful prepare throws, as a device's recorder does.
			if (getState() != STATE_PREPARED) {
				throw new IllegalStateException();
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			// Every stop fails, which plays a stop that finds no recorded audio.
			throw new RuntimeException("stop failed");
		}
	}

	// The call site fixes E as RuntimeException. The cast to E is erased, so any Throwable,
	// checked or not, is thrown without a throws clause.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void sneaky(Throwable t) throws E {
		throw (E) t;
	}

	@Test
	public void timesAndPlayerPositionsAreConverted() {
		// 34,200,000 ms is 9.5 hours, giving 9:30, and 61,500,000 ms is 17 h 5 min.
		assertArrayEquals(new int[][]{{9, 30}, {17, 5}}, EditReport.extractTimes(new long[]{34200000L, 61500000L}));
		// A start of -1, meaning not set, converts to 0:00.
		assertArrayEquals(new int[][]{{0, 0}, {6, 15}}, EditReport.extractTimes(new long[]{-1, 22500000L}));
		// 86,340,000 ms is 23:59; an end of -1 also converts to 0:00.
		assertArrayEquals(new int[][]{{23, 59}, {0, 0}}, EditReport.extractTimes(new long[]{86340000L, -1}));
		assertEquals("00:00", EditReport.parseTime(0));
		// Positions are shown as minutes:seconds with whole seconds, so 75,999 ms is 75 seconds,
		// giving "01:15".
		assertEquals("01:15", EditReport.parseTime(75999));
		// 3,661,000 ms is 61 minutes and 1 second; the minutes are not carried into hours.
		assertEquals("61:01", EditReport.parseTime(3661000));
		// A negative position shows as zero.
		assertEquals("00:00", EditReport.parseTime(-1));
	}

	// ---------------------------------------------------------------- helpers

	/** The media store: one row, its columns looked up by name in row. */
	public static class Media extends ContentProvider {
		/**
		 * The tests change this map between queries, so each query sees the current values.
		 */
		final Map<String, Object> row = new HashMap<String, Object>();

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Each query returns one row with the requested columns, whatever the URI or
			// selection. A column missing from the map comes back as null.
			MatrixCursor c = new MatrixCursor(columns);
			MatrixCursor.RowBuilder r = c.newRow();
			for (String column : columns) {
				r.add(row.get(column));
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private EditReport newReport() {
		// A project id without an "edit" extra opens the editor for a new report.
		return Robolectric.buildActivity(EditReport.class, new Intent(ctx, EditReport.class)
				.putExtra("project_id", project).putExtra("title", "Site A")).setup().get();
	}

	private Intent editIntent(long id) {
		// The "edit" flag and a report id open the editor on a stored report.
		return new Intent(ctx, EditReport.class).putExtra("edit", true).putExtra("id", id).putExtra("title", "Site A");
	}

	// Inserts a report directly into the database, with the month counted from 0 and category 1 as
	// its only category.
	private long report(int year, int month, int day) {
		ContentValues cv = new ContentValues();
		cv.put("project_id", project);
		cv.put("year", year);
		cv.put("month", month);
		cv.put("day", day);
		long id = DbHelper.addNewReport(db, cv);
		DbHelper.setReportCategories(db, id, Arrays.asList(1));
		return id;
	}

	private long option(String name) {
		// Looks up an option's _id by its name; the option must exist, or reading the cursor
		// fails.
		Cursor c = db.rawQuery("SELECT _id FROM ReportOption WHERE name = ?", new String[]{name});
		c.moveToFirst();
		return c.getLong(0);
	}

	/**
	 * The stored row of an option (value, start, end, temperature, sun, wind at 1..6), or null.
	 */
	private Cursor value(long report, String name) {
		Cursor c = db.rawQuery("SELECT v._id, v.value, v.start, v.end, v.weather_temp, v.weather_condition, v.weather_wind"
				+ " FROM ReportOptionValue v JOIN ReportOption o ON v.report_option_id = o._id"
				+ " WHERE v.report_id = ? AND o.name = ?", new String[]{Long.toString(report), name});
		// The cursor is left on its first row, so callers read the columns at once.
		return c.moveToFirst() ? c : null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void setTime(Activity a, int row, int hour, int minute) {
		a.findViewById(row).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the picker's time, confirms it, and then runs the update the confirmation posted.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseLevel(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		// Picks the list entry by index from the dialog the row opened.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private static void enterText(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickInChooser(EditReport a, int button) {
		// Runs the main looper before the click so the chooser fragment has been shown, and again
		// after it so the click's effects run.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment chooser = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pictureChooser");
		chooser.getDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds a photo through the chooser's camera, playing the camera: it writes the given file.
	 */
	private static String takePhoto(EditReport a) throws Exception {
		// Capture files are named by the second, so each photo must start in a new second.
		nextSecond();
		a.findViewById(R.id.add_photo_bt).performClick();
		clickInChooser(a, R.id.camera_bt);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(uri);
		// Plays the camera by writing a real JPEG where EXTRA_OUTPUT points.
		String path = jpeg(new File(uri.getPath()));
		// The camera returns an empty intent, so the editor relies on the path it reserved.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		return path;
	}

	/**
	 * Capture files are named by the wall clock's second.
	 */
	private static void nextSecond() throws InterruptedException {
		long second = System.currentTimeMillis() / 1000;
		// Polls every 20 ms and returns within about one second.
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
	}

	private static void confirmDelete(EditReport a) {
		a.findViewById(R.id.delete_report_bt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("delete_dialog");
		// The positive button of the "delete_dialog" fragment confirms the deletion.
		dialog.getDialog().findViewById(R.id.possitive_bt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void images(View view, List<View> found) {
		// Collects every ImageView depth-first, in layout order.
		if (view instanceof ImageView) {
			found.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				images(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	private static String jpeg(File file) throws Exception {
		// Creates missing folders so the file can be written anywhere.
		file.getParentFile().mkdirs();
		// A small solid-colour 40x30 image, so the file decodes as a real JPEG.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getPath();
	}

	private static String write(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Eight fixed bytes give the file some content, which the checks on file length need.
		out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
		out.close();
		return file.getPath();
	}
}
