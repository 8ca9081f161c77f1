/*
 * Robolectric tests drive the launcher screen, the FAQ menu and answer screens, the settings
 * screens and the rating dialog through real clicks and key events. They then check stored
 * preferences, database rows, started intents and the two tracking collectors' event lists. Each
 * test shares the application context, a database handle opened lazily by db() and the default
 * locale saved in setUp. Clicks only take effect after idle() runs the main looper, and list or
 * pager rows exist only after layout() measures the window, so the helpers are called in that
 * order throughout.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CDTutorialFragment;
import de.veldalin.bosch.baudoku.helper.Country;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.preferences.PreferenceConnector;
import de.veldalin.bosch.baudoku.view.TutorialFragment;

/**
 * Start with tutorial, help section, settings, rating and usage tracking, reached from the
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTutorialHelpTest {

	/**
	 * The Robolectric application, used for resources, preferences, the package manager and the
	 * database helper.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Saved before each test because some tests call Locale.setDefault, which would otherwise
	 * carry over into later tests.
	 */
	private Locale defaultLocale;
	/**
	 * Stays null until db() opens it, so tearDown closes it only for tests that read the database.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		defaultLocale = Locale.getDefault();
		// Both collectors are reached through getInstance and keep their events between tests;
		// job13 compares the whole list, so each test must start from empty.
		WebtrendsDataCollector.getInstance().getEvents().clear();
		EasyTracker.getInstance().getEvents().clear();
	}

	@After
	public void tearDown() {
		Locale.setDefault(defaultLocale);
		if (db != null) {
			db.close();
		}
	}

	// ---- jobs ----

	@Test
	public void job1_firstStartShowsProjectListUnderTutorialWithPagesVideoAndHelp() {
		// Two projects are stored before the first start, and the list is expected newest first:
		// "Newer" is added second and must appear at row 0.
		SQLiteDatabase writable = new DbHelper(context).getWritableDatabase();
		for (String name : new String[] { "Older", "Newer" }) {
			ContentValues project = new ContentValues();
			project.put("name", name);
			project.put("date", "01.05.2026");
			DbHelper.addNewProject(writable, project);
		}
		writable.close();
		// start() lays out the window, without which the ListView has no child rows and
		// getChildAt(0) would return null.
		ConstructionDocuments main = start().get();
		ListView projects = (ListView) main.findViewById(R.id.projects_list);
		assertEquals(2, projects.getCount());
		assertEquals("Newer", ((TextView) projects.getChildAt(0).findViewById(R.id.name)).getText().toString());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertTrue(pager.isShown());
		assertEquals(4, pager.getAdapter().getCount());

		Button next = (Button) main.findViewById(R.id.next_button);
		assertEquals(context.getString(R.string.continue_), next.getText().toString());
		// Three clicks move the pager from page 0 to page 3, the last of its four pages, where the
		// button text turns from continue to close.
		for (int i = 0; i < 3; i++) {
			next.performClick();
			layout(main);
		}
		assertEquals(3, pager.getCurrentItem());
		assertEquals(context.getString(R.string.close), next.getText().toString());

		main.findViewById(R.id.tutorial_video_button).performClick();
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(main.getTutorialVideoLink(), video.getDataString());

		// The help button opens the FAQ menu and removes the tutorial; idle lets that removal run
		// before the pager is looked up.
		main.findViewById(R.id.tutorial_help_button).performClick();
		idle();
		assertEquals(CDFaqMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(main.findViewById(R.id.pager));
	}

	@Test
	public void job2_helpMenuListsQuestionsAndOpensAnswerAsHtml() {
		ConstructionDocuments main = start().get();
		shadowOf(main).clickMenuItem(R.id.tutorial_menu_item);
		Intent menuIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(CDFaqMenu.class.getName(), menuIntent.getComponent().getClassName());

		// Building the menu from the started intent gives it the same extras the launcher sent.
		CDFaqMenu menu = Robolectric.buildActivity(CDFaqMenu.class, menuIntent).setup().get();
		int[] questions = { R.string.faq_question_0, R.string.faq_question_1, R.string.faq_question_2,
				R.string.faq_question_3, R.string.faq_question_4, R.string.faq_question_5 };
		// Every one of the six question texts must appear somewhere in the menu's view tree.
		for (int q : questions) {
			assertNotNull(findByText(menu, context.getString(q)));
		}
		findByText(menu, context.getString(R.string.faq_question_0)).performClick();
		Intent contentIntent = shadowOf(menu).getNextStartedActivity();
		assertEquals(CDFaqContent.class.getName(), contentIntent.getComponent().getClassName());

		CDFaqContent content = Robolectric.buildActivity(CDFaqContent.class, contentIntent).setup().get();
		WebView webView = (WebView) content.findViewById(R.id.webView);
		// The answer screen hands its page to the WebView with loadDataWithBaseURL, and the shadow
		// records the data of the last such call.
		String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<!DOCTYPE html"));
		assertTrue(html.contains("<h3 class=\"title\">" + context.getString(R.string.faq_question_0) + "</h3>"));
		assertTrue(html.contains("<p class=\"regular\">Tap New project on the list of all projects. </p><ul>"));
		assertTrue(html.endsWith("</ul></body></html>"));
	}

	@Test
	public void job11_settingsLanguageTutorialHelpTermsAndVersion() {
		ActivityController<ConstructionDocuments> mainController = start();
		ConstructionDocuments main = mainController.get();
		findByText(main, context.getString(R.string.title_settings)).performClick();
		Intent settingsIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settingsIntent.getComponent().getClassName());
		// The launcher is paused and stopped so that resuming it at the end acts like returning to
		// it after the language change.
		mainController.pause().stop();

		Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.version_no)).getText().toString());

		// The terms row opens a web page whose query carries the stored language, en_GB in this
		// test.
		clickPreference(settings, "terms");
		Intent terms = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertTrue(terms.getDataString().contains("p=imprint&l=en_GB"));

		// tutorial at start: the first start cleared it, a click sets it again
		clickPreference(settings, context.getString(R.string.key_app_start_info_construction_documents));
		assertTrue(PreferenceConnector.readBoolean(context, "BAUDOKU_INFO", false));
		// Reading with a default of true and getting false shows that this first click stored
		// false.
		clickPreference(settings, context.getString(R.string.key_show_help_always));
		assertFalse(PreferenceConnector.readBoolean(context, "BAUDOKU_HELP", true));

		clickPreference(settings, "locale");
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 of the language list is expected to select German (Germany).
		languages.getListView().performItemClick(null, 1, 1);
		idle();
		// The choice is stored and also applied to this screen's configuration; the screen then
		// finishes and starts itself again.
		assertEquals(new Locale("de", "DE"), LocaleDelegate.getPreferenceLocale(context));
		assertEquals(new Locale("de", "DE"), settings.getResources().getConfiguration().locale);
		assertTrue(settings.isFinishing());
		assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		Calendar may = Calendar.getInstance();
		may.set(2026, Calendar.MAY, 1);
		// Month names formatted by DbHelper follow the new language, so the fifth month reads as
		// German.
		assertEquals("Mai", DbHelper.getActualDateText(may, "MMMM", context));

		// back on the project list, the changed language restarts it
		mainController.start().resume();
		assertTrue(main.isFinishing());
	}

	@Test
	public void job11_projectAndReportSettingsSwitchDeleteAddAndInfoOnce() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		clickPreference(settings, "project_settings");
		Intent projectIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ProjectSettings.class.getName(), projectIntent.getComponent().getClassName());

		ProjectSettings project = Robolectric.buildActivity(ProjectSettings.class, projectIntent).setup().get();
		// The first opening of the screen shows the info dialog, which is closed with its negative
		// button.
		dismissInfo(project, R.id.negative_bt);
		// Laid out again after the dialog closes so both lists have rows to click.
		layout(project);
		ListView options = (ListView) project.findViewById(R.id.info_items_list);
		ListView categories = (ListView) project.findViewById(R.id.category_list);
		assertEquals(8, options.getCount()); // seven default options and the add row
		// Four category rows are expected before any change.
		assertEquals(4, categories.getCount());

		((CheckBox) options.getChildAt(0).findViewById(R.id.switch_widget)).performClick();
		// Switching the first option off removes "project_no" from the enabled options in the
		// database.
		assertFalse(names(DbHelper.getEnabledOptions(db())).contains("project_no"));

		// The first category row has a visible delete button; confirming in the delete_dialog
		// fragment removes that category and the adapter drops from 4 to 3 rows.
		View deleteButton = categories.getChildAt(0).findViewById(R.id.delete_bt);
		assertEquals(View.VISIBLE, deleteButton.getVisibility());
		deleteButton.performClick();
		clickInDialogFragment(project, "delete_dialog", R.id.possitive_bt);
		assertFalse(names(DbHelper.getAllCategories(db())).contains("residential_building"));
		assertEquals(3, categories.getAdapter().getCount());

		// Layout is repeated because the adapter changed; the last row's clickable area opens the
		// dialog for a new entry, and adding "Bridge" brings the count back to 4.
		layout(project);
		categories.getChildAt(categories.getChildCount() - 1).findViewById(R.id.clickable_layout).performClick();
		enterNewField("Bridge");
		assertTrue(names(DbHelper.getEnabledCategories(db(), "Category")).contains("Bridge"));
		assertEquals(4, categories.getAdapter().getCount());
		layout(project);
		// The last row of the options list opens the same kind of dialog, and the new name is
		// stored as a custom option.
		options.getChildAt(options.getChildCount() - 1).findViewById(R.id.clickable_layout).performClick();
		enterNewField("Crane");
		assertTrue(names(DbHelper.getEnabledCustomOptions(db())).contains("Crane"));

		// the info shows once: the next start of the screen skips it
		ProjectSettings again = Robolectric.buildActivity(ProjectSettings.class).setup().get();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("info_dialog"));

		// The Settings screen built earlier still serves clicks, here opening the report settings.
		clickPreference(settings, "report_settings");
		Intent reportIntent = shadowOf(settings).getNextStartedActivity();
		ReportSettings report = Robolectric.buildActivity(ReportSettings.class, reportIntent).setup().get();
		dismissInfo(report, R.id.possitive_bt);
		layout(report);
		ListView reportOptions = (ListView) report.findViewById(R.id.info_items_list);
		reportOptions.getChildAt(reportOptions.getChildCount() - 1).findViewById(R.id.clickable_layout).performClick();
		enterNewField("Delivery");
		assertTrue(names(DbHelper.getEnabledCustomReportOptions(db())).contains("Delivery"));
		// After the new custom report option is added, the report list holds nine rows.
		assertEquals(9, reportOptions.getAdapter().getCount());
	}

	@Test
	public void job12_ratingAsksOnFifthStartAndRateOpensStoreAndStopsAsking() {
		// Four full starts show no rating dialog; the fifth start asks.
		for (int i = 1; i <= 4; i++) {
			startAndStop();
			assertNull(ratingDialog());
		}
		ConstructionDocuments main = start().get();
		Dialog rating = ratingDialog();
		assertNotNull(rating);
		assertEquals(context.getString(R.string.rating_title),
				((TextView) rating.findViewById(android.R.id.title)).getText().toString());
		// Choosing to rate opens the store page for the app and closes the dialog, and a later
		// start does not ask again.
		rating.findViewById(R.id.rating_positive).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=de.veldalin.bosch.baudoku", store.getDataString());
		assertFalse(rating.isShowing());

		startAndStop();
		assertNull(ratingDialog());
	}

	@Test
	public void rateWithoutAStoreAppAsksAgain() {
		for (int i = 0; i < 4; i++) {
			startAndStop();
		}
		start();
		// With activity checking on, Robolectric throws when no activity resolves the store
		// intent, so rating cannot complete and the next start asks again.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ratingDialog().findViewById(R.id.rating_positive).performClick();
		startAndStop();
		assertNotNull(ratingDialog());
	}

	@Test
	public void tutorialOnAnotherScreenClosesWithNext() {
		// A TutorialFragment added to a screen other than the launcher is expected to close after
		// one click on next.
		CDFaqMenu other = Robolectric.buildActivity(CDFaqMenu.class).setup().get();
		other.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, TutorialFragment.newInstance(other)).commit();
		layout(other);
		other.findViewById(R.id.next_button).performClick();
		idle();
		assertNull(other.findViewById(R.id.pager));
	}

	@Test
	public void argentinaIsLatinAmerica() {
		LocaleDelegate.setPreferenceLocale(context, new Locale("es", "AR"));
		assertTrue(new Country(context).isRLACountry());
	}

	@Test
	public void job13_screensReportStartViewAndEndToTracking() {
		// One start of each screen reports start, view and end in that order to the Webtrends
		// collector, with the view path built from the class name using slashes.
		startAndStop();
		ActivityController<CDFaqMenu> faq = Robolectric.buildActivity(CDFaqMenu.class).setup();
		faq.pause().stop().destroy();
		ActivityController<ProjectSettings> settings = Robolectric.buildActivity(ProjectSettings.class).setup();
		settings.pause().stop().destroy();
		assertEquals(Arrays.asList(
				"start ConstructionDocuments",
				"view de/veldalin/bosch/baudoku/constructiondocuments/ConstructionDocuments",
				"end ConstructionDocuments",
				"start CDFaqMenu",
				"view de/veldalin/bosch/baudoku/constructiondocuments/CDFaqMenu",
				"end CDFaqMenu",
				"start ProjectSettings",
				"view de/veldalin/bosch/baudoku/constructiondocuments/ProjectSettings",
				"end ProjectSettings"), WebtrendsDataCollector.getInstance().getEvents());
		// Only the launcher screen reports to EasyTracker, with start and stop.
		assertEquals(Arrays.asList("start ConstructionDocuments", "stop ConstructionDocuments"),
				EasyTracker.getInstance().getEvents());
	}

	// ---- rules ----

	@Test
	public void firstRunShowsTutorialOnceUntilEnabledAgainAndCloseOrBackRemovesIt() {
		ConstructionDocuments first = start().get();
		assertNotNull(first.findViewById(R.id.pager));
		// Reading with a default of true and getting false shows that the first start stored false
		// for all three flags.
		assertFalse(PreferenceConnector.readBoolean(context, "BAUDOKU_INFO", true));
		assertFalse(PreferenceConnector.readBoolean(context, "BAUDOKU_FIRST_RUN", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.key_app_start_info_construction_documents), true));
		first.findViewById(R.id.tutorial_close_button).performClick();
		idle();
		assertNull(first.findViewById(R.id.pager));

		// The second start shows no tutorial.
		assertNull(start().get().findViewById(R.id.pager));

		// "tutorial at start" switched on in the settings: every start shows it
		PreferenceConnector.writeBoolean(context, "BAUDOKU_INFO", true);
		for (int i = 0; i < 2; i++) {
			ConstructionDocuments main = start().get();
			assertNotNull(main.findViewById(R.id.pager));
			// The back key removes the tutorial but leaves the screen open.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
			assertNull(main.findViewById(R.id.pager));
			assertFalse(main.isFinishing());
		}
	}

	@Test
	public void helpAlwaysResetsPerScreenHintsAndOffHidesThem() {
		// For each screen, the first opening shows its info dialog and, once dismissed, the next
		// opening does not.
		for (Class<? extends FragmentActivity> screen : Arrays.asList(ProjectSettings.class, ReportSettings.class)) {
			dismissInfo(Robolectric.buildActivity(screen).setup().get(), R.id.negative_bt);
			assertFalse(hasInfo(Robolectric.buildActivity(screen).setup().get()));
		}
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		String helpKey = context.getString(R.string.key_show_help_always);
		// The first click turns help off, and still no info shows.
		clickPreference(settings, helpKey);
		assertFalse(hasInfo(Robolectric.buildActivity(ProjectSettings.class).setup().get()));
		// The second click turns help on again, and both screens show their info again even though
		// it was dismissed before.
		clickPreference(settings, helpKey);
		assertTrue(PreferenceConnector.readBoolean(context, "BAUDOKU_HELP", false));
		assertTrue(hasInfo(Robolectric.buildActivity(ProjectSettings.class).setup().get()));
		assertTrue(hasInfo(Robolectric.buildActivity(ReportSettings.class).setup().get()));
	}

	@Test
	public void ratingLaterAsksAgainNeverStopsAndNewVersionAsksAgain() {
		for (int i = 0; i < 4; i++) {
			startAndStop();
		}
		startAndStop();
		// The neutral button postpones the rating, so the next start asks again; the negative
		// button stops asking for good.
		ratingDialog().findViewById(R.id.rating_neutral).performClick();
		startAndStop();
		Dialog again = ratingDialog();
		assertNotNull(again);
		again.findViewById(R.id.rating_negative).performClick();
		startAndStop();
		assertNull(ratingDialog());

		// an update resets the rated state and asks at once
		context.getSharedPreferences("rating", Context.MODE_PRIVATE).edit()
				.putString("app.version", "0.9").putInt("user.app_used", 1).commit();
		// The stored version differs from the running one, and after a single start the use count
		// reads 5 instead of 2, so the dialog shows at once.
		startAndStop();
		assertNotNull(ratingDialog());
		assertEquals(5, context.getSharedPreferences("rating", Context.MODE_PRIVATE).getInt("user.app_used", 0));
	}

	@Test
	public void firstStartStoresDeviceLocaleOnlyWhenSupportedElseEnGb() {
		// French is not a supported language, so the first start stores English (Great Britain).
		Locale.setDefault(new Locale("fr", "FR"));
		start();
		assertEquals(new Locale("en", "GB"), LocaleDelegate.getPreferenceLocale(context));

		// Clearing the default preferences makes the next start run the first-start path again,
		// and German is stored as found.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		Locale.setDefault(new Locale("de", "DE"));
		start();
		assertEquals(new Locale("de", "DE"), LocaleDelegate.getPreferenceLocale(context));
	}

	@Test
	public void tutorialPagerMadeAgainShowsItsPages() {
		// The flag is cleared so the start adds no tutorial of its own; the loop then puts in
		// CDTutorialFragment twice and TutorialFragment twice, and after each layout the pager
		// must hold page views.
		PreferenceConnector.writeBoolean(context, "BAUDOKU_INFO", false);
		ConstructionDocuments main = start().get();
		for (int i = 0; i < 4; i++) {
			Fragment tutorial = i < 2 ? CDTutorialFragment.newInstance() : TutorialFragment.newInstance(main);
			main.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tutorial).commit();
			layout(main);
			assertTrue(((ViewGroup) tutorial.getView().findViewById(R.id.pager)).getChildCount() > 0);
		}
	}

	@Test
	public void faqAnswersTurnBulletsIntoListItems() {
		// answerOf cuts out the HTML between the question heading and the end of the body.
		CDFaqMenu menu = Robolectric.buildActivity(CDFaqMenu.class).setup().get();
		// an answer starting with a bullet has no intro paragraph
		assertEquals("<ul><li><p class=\"list\">Tap Export and choose PDF or TXT.</p></li>"
				+ "<li><p class=\"list\">Tick the projects or reports you want to export.</p></li>"
				+ "<li><p class=\"list\">Tap Export: the files are attached to a new mail.</p></li></ul>",
				answerOf(menu, R.string.faq_question_3));
		// an answer without bullets is one paragraph
		assertEquals("<p class=\"regular\">" + context.getString(R.string.faq_answer_2) + "</p>",
				answerOf(menu, R.string.faq_question_2));

		// The menu's video button opens the FAQ video page.
		menu.findViewById(R.id.faq_video_button).performClick();
		assertEquals("http://m.toolbox.example/toolbox-video2/", shadowOf(menu).getNextStartedActivity().getDataString());
	}

	// ---- helpers ----

	private ActivityController<ConstructionDocuments> start() {
		// The package's launch intent, as the home screen sends it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup takes the activity through create, start, resume and visible.
		ActivityController<ConstructionDocuments> controller = Robolectric.buildActivity(ConstructionDocuments.class, launch).setup();
		layout(controller.get());
		return controller;
	}

	private void startAndStop() {
		// Resetting the shadow dialogs lets ratingDialog see only a dialog shown by this start.
		ShadowDialog.reset();
		// The full lifecycle runs so that each call counts as one use of the app.
		start().pause().stop().destroy();
	}

	private static Dialog ratingDialog() {
		// Only a showing dialog that contains the rate button counts; any other dialog, such as an
		// info dialog, yields null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.rating_positive) != null ? dialog : null;
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as fragment transactions and work queued
		// by click handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The first idle attaches pending fragment views before measuring; the fixed exact 480 by 1600
	 * pixel size makes ListView and ViewPager create their child views; the last idle runs work
	 * posted during layout.
	 */
	private static void layout(Activity activity) {
		idle();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		idle();
	}

	private static View findByText(Activity activity, String text) {
		return findByText(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search for the first TextView whose text matches exactly; Buttons are TextViews,
	 * so buttons match too, and null means no match.
	 */
	private static View findByText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search returning the first EditText; the loop condition stops at views that are
	 * not groups.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = findEditText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the preference's row in the settings list, as a user does. */
	private static void clickPreference(PreferenceActivity settings, String key) {
		// Adapter items are the Preference objects themselves, so the row is found by identity and
		// clicked with its position as both position and id; a key with no row raises an
		// AssertionError.
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Idle first so a committed info dialog fragment is in the manager before the tag lookup.
	 */
	private static boolean hasInfo(FragmentActivity screen) {
		idle();
		return screen.getSupportFragmentManager().findFragmentByTag("info_dialog") != null;
	}

	/**
	 * Fails unless the info dialog is showing before its button is clicked.
	 */
	private static void dismissInfo(FragmentActivity screen, int button) {
		assertTrue(hasInfo(screen));
		clickInDialogFragment(screen, "info_dialog", button);
	}

	/**
	 * Idle before the lookup so the fragment and its dialog exist, and again after so the click's
	 * effects are applied.
	 */
	private static void clickInDialogFragment(FragmentActivity activity, String tag, int button) {
		idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		dialog.getDialog().findViewById(button).performClick();
		idle();
	}

	/**
	 * The newest alert dialog is the one opened for a new entry; the name goes into its first
	 * EditText and is confirmed with the positive button.
	 */
	private static void enterNewField(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = findEditText(dialog.getWindow().getDecorView());
		input.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The offset 5 is the length of "</h3>"; for "...</h3>X</body>" the result is "X".
	 */
	private String answerOf(CDFaqMenu menu, int question) {
		findByText(menu, context.getString(question)).performClick();
		String html = shadowOf(menu).getNextStartedActivity().getStringExtra("html_code");
		return html.substring(html.indexOf("</h3>") + 5, html.indexOf("</body>"));
	}

	/**
	 * Reopened when it was never opened or has been closed, so callers always get an open handle
	 * that tearDown closes.
	 */
	private SQLiteDatabase db() {
		if (db == null || !db.isOpen()) {
			db = new DbHelper(context).getReadableDatabase();
		}
		return db;
	}

	/**
	 * Collects column 1 of each row and closes the cursor; an empty cursor gives an empty list.
	 */
	private static List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(1));
		}
		cursor.close();
		return names;
	}
}
