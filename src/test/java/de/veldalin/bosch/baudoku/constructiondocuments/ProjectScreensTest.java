/*
 * Drives the project screens end to end under Robolectric. launch builds the launcher activity,
 * click taps views by their visible text, and each activity the app starts is read from the
 * shadow's started-intent queue. That intent is then built into a real activity by open or
 * openForResult, and returnResult hands a finished child's result back to its parent. Fixtures go
 * straight into the database through DbHelper, and JPEG files are written under the external files
 * dir. All helpers share the static ctx set in returningUser. Nearly every step is followed by
 * idle, and often layout, so that posted work runs and ListView rows exist before they are read.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.Person;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.preferences.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The project jobs (new project, project list, project details, participants), each driven from
 * the launcher through the real layouts, and the rules they rest on. Export is in
 * ProjectExportTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {

	/**
	 * Set by returningUser and used by every static helper, including calls from
	 * ProjectExportTest; null until that set-up has run.
	 */
	static Context ctx;

	@Before
	public void returningUser() {
		ctx = RuntimeEnvironment.getApplication();
		// Both preference flags are written as false before any activity is built.
		PreferenceConnector.writeBoolean(ctx, "BAUDOKU_INFO", false);
		PreferenceConnector.writeBoolean(ctx, "BAUDOKU_FIRST_RUN", false);
		// The German locale fixes number formatting throughout: 1234.5 shows as "1.234,50 €".
		LocaleDelegate.setPreferenceLocale(ctx, Locale.GERMANY);
		// Reports a camera to the app so the photo picker's camera path can be driven in
		// takePhoto.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	// ------------------------------------------------------------------ jobs

	/** Job 3: every field of a new project, through the sub screens, ends up in its details. */
	@Test
	public void newProjectIsEnteredAndOpensItsDetails() throws Exception {
		// The extra option makes EditProject show one custom row in expansion_layout; it is filled
		// below and checked again in the details.
		DbHelper.addOption(db(), DbHelper.OPTION_TABLE_NAME, "Site manager");
		ConstructionDocuments list = launch();
		click(list, R.string.new_project);
		EditProject edit = open(list, EditProject.class);

		enter(edit.findViewById(R.id.name_layout), "Villa Nord");
		enter(edit.findViewById(R.id.project_no_layout), "P-17");
		enter(edit.findViewById(R.id.abbreviation_layout), "VN");
		enter(edit.findViewById(R.id.short_info_layout), "Two floors");
		enter(edit.findViewById(R.id.total_costs_layout), "1234.5");
		// The plain number typed is shown formatted for the German locale: 1234.5 becomes
		// "1.234,50 €".
		assertEquals("1.234,50 €", text(edit, R.id.total_costs_value));
		ViewGroup custom = (ViewGroup) edit.findViewById(R.id.expansion_layout);
		enter(custom.getChildAt(0), "Mrs. Bau");

		edit.findViewById(R.id.address_layout).performClick();
		// openForResult only peeks at the request, so returnResult can still find it in the queue
		// later.
		AddressScreen address = openForResult(edit, AddressScreen.class);
		type(address, R.id.street_value, "Hauptstr.");
		type(address, R.id.house_number_value, "5");
		type(address, R.id.postal_code_value, "10115");
		type(address, R.id.city_value, "Berlin");
		done(address);
		returnResult(edit, address);
		// The address is shown as street and number, a comma and line break, then postal code and
		// city.
		assertEquals("Hauptstr. 5,\n10115 Berlin", text(edit, R.id.address_value));

		edit.findViewById(R.id.category_layout).performClick();
		CategoriesScreen categories = openForResult(edit, CategoriesScreen.class);
		ListView rows = (ListView) categories.findViewById(R.id.categories_list);
		layout(categories);
		// Rows exist only after the layout call; the second row is the category checked below.
		rows.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.check_image).getVisibility());
		done(categories);
		returnResult(edit, categories);
		assertEquals("Commercial building", text(edit, R.id.category_label));

		String photo = takePhoto(edit);

		done(edit);
		assertTrue(edit.isFinishing());
		// Saving a new project finishes the editor and starts ProjectDetails for it.
		ProjectDetails details = open(edit, ProjectDetails.class);
		assertEquals(View.VISIBLE, details.findViewById(R.id.hint_layout).getVisibility());
		assertEquals("Villa Nord", value(details, R.id.name_layout));
		assertEquals("P-17", value(details, R.id.project_no_layout));
		assertEquals("VN", value(details, R.id.abbreviation_layout));
		assertEquals("Two floors", value(details, R.id.short_info_layout));
		assertEquals("1.234,50 €", value(details, R.id.total_costs_layout));
		assertEquals("Hauptstr. 5,\n10115 Berlin", text(details, R.id.address));
		assertEquals("Commercial building", text(((ViewGroup) details.findViewById(R.id.categories)).getChildAt(0)));
		ViewGroup shownCustom = (ViewGroup) ((ViewGroup) details.findViewById(R.id.expansion_layout)).getChildAt(0);
		// The value of a custom row in the details is its last child.
		assertEquals("Mrs. Bau", text(shownCustom.getChildAt(shownCustom.getChildCount() - 1)));
		// The photo's file path, as returned by takePhoto, is held in photo_holder's tag.
		assertEquals(photo, details.findViewById(R.id.photo_holder).getTag());
	}

	/** Job 4: sort by name or date; long press enters delete mode, delete asks, done leaves. */
	@Test
	public void projectListSortsAndDeletesAfterAsking() {
		newProject("Bravo");
		newProject("Alpha");
		newProject("Charlie");
		ConstructionDocuments list = launch();
		ListView rows = (ListView) list.findViewById(R.id.projects_list);
		// All fixtures share one date, so the default date order shows them newest first, the
		// reverse of insertion.
		assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), names(list));
		click(list, R.string.proj_sort_alpha);
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), names(list));

		// The long-click listener is called directly, as a long press would call it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		layout(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.edit_toolbar).getVisibility());
		// The sort button is disabled while delete mode is on.
		assertFalse(list.findViewById(R.id.construction_documents_chronologically_button).isEnabled());
		View delete = rows.getChildAt(0).findViewById(R.id.delete_bt);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		dialogButton(list, "delete_dialog", R.id.negative_bt);
		// Choosing the negative button removes nothing, so all three rows remain.
		assertEquals(3, rows.getCount());
		// Row 0 is still Alpha, the first alphabetically, and this time the deletion is confirmed.
		rows.getChildAt(0).findViewById(R.id.delete_bt).performClick();
		dialogButton(list, "delete_dialog", R.id.possitive_bt);
		assertEquals(Arrays.asList("Bravo", "Charlie"), names(list));

		click(list, R.string.proj_done);
		layout(list);
		assertEquals(View.GONE, list.findViewById(R.id.edit_toolbar).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.delete_bt).getVisibility());
		assertTrue(list.findViewById(R.id.construction_documents_chronologically_button).isEnabled());
		click(list, R.string.proj_sort_date);
		// Back in date order, Charlie (inserted after Bravo) comes first.
		assertEquals(Arrays.asList("Charlie", "Bravo"), names(list));
	}

	/** Job 5: details show the values; map, participants, full screen photo, edit and delete. */
	@Test
	public void projectDetailsShowEditAndDelete() throws Exception {
		storedProject();
		ConstructionDocuments list = launch();
		ActivityController<ProjectDetails> controller = openRow(list, 0);
		ProjectDetails details = controller.get();
		assertEquals("Villa Nord", value(details, R.id.name_layout));
		assertEquals("P-17", value(details, R.id.project_no_layout));
		assertEquals("2.000,00 €", value(details, R.id.total_costs_layout));
		// The stored project has no abbreviation, and an empty row is hidden rather than shown
		// blank.
		assertEquals(View.GONE, details.findViewById(R.id.abbreviation_layout).getVisibility());

		clickHandler(details.findViewById(R.id.address_layout), "onMapIconClicked");
		// The map intent queries street, number, postal code and city, joined by spaces.
		assertEquals("geo:0,0?q=Hauptstr. 5 10115 Berlin", next(details).getData().toString());

		details.findViewById(R.id.participants_layout).performClick();
		ParticipantsScreen participants = open(details, ParticipantsScreen.class);
		// Opened from the details, the participants screen offers no add button.
		assertEquals(View.GONE, participants.findViewById(R.id.add_new).getVisibility());
		assertEquals(2, ((ListView) participants.findViewById(R.id.participants_list)).getCount());

		View photo = details.findViewById(R.id.photo_holder);
		photo.performClick();
		// The first tap starts no activity; only the second opens FullscreenImageViewer.
		assertNull(shadowOf(details).peekNextStartedActivity());
		photo.performClick();
		Intent viewer = next(details);
		assertEquals(FullscreenImageViewer.class.getName(), viewer.getComponent().getClassName());
		Activity full = Robolectric.buildActivity(FullscreenImageViewer.class, viewer).setup().get();
		assertNotNull(((android.widget.ImageView) full.findViewById(R.id.image)).getDrawable());

		click(details, R.string.proj_edit);
		EditProject edit = open(details, EditProject.class);
		assertEquals("P-17", text(edit, R.id.project_no_value));
		enter(edit.findViewById(R.id.project_no_layout), "P-18");
		done(edit);
		// Saving an existing project starts no new details screen; the open one is refreshed
		// instead.
		assertNull(shadowOf(edit).peekNextStartedActivity());
		// Pausing and resuming makes the details read the stored project again, showing the new
		// number.
		controller.pause().resume();
		assertEquals("P-18", value(details, R.id.project_no_layout));

		click(details, R.string.proj_delete);
		dialogButton(details, "delete_dialog", R.id.negative_bt);
		assertFalse(details.isFinishing());
		click(details, R.string.proj_delete);
		dialogButton(details, "delete_dialog", R.id.possitive_bt);
		assertTrue(details.isFinishing());
		// Confirming the deletion finishes the details and leaves no project in the database.
		assertEquals(0, DbHelper.getProjectsByDate(db()).getCount());
	}

	/** Job 6: participants by hand (names required) and from the contacts app, saved with the project. */
	@Test
	public void participantsAreAddedAndSavedWithTheProject() {
		// Registers the Contacts class under the contacts authority, so the app's queries for the
		// picked contact reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ConstructionDocuments list = launch();
		click(list, R.string.new_project);
		EditProject edit = open(list, EditProject.class);
		enter(edit.findViewById(R.id.name_layout), "Villa Nord");
		edit.findViewById(R.id.participants_layout).performClick();
		ParticipantsScreen screen = openForResult(edit, ParticipantsScreen.class);

		screen.findViewById(R.id.add_new).performClick();
		dialogButton(screen, "chooser_dialog", R.id.manual_bt);
		EditParticipant person = openForResult(screen, EditParticipant.class);
		type(person, R.id.last_name, "Lee");
		done(person);
		// Validation reports the first name first; the last-name error only shows once the first
		// name is given.
		assertEquals(ctx.getString(R.string.first_name_required), ((EditText) person.findViewById(R.id.first_name)).getError().toString());
		type(person, R.id.first_name, "Ann");
		type(person, R.id.last_name, "");
		done(person);
		assertEquals(ctx.getString(R.string.last_name_required), ((EditText) person.findViewById(R.id.last_name)).getError().toString());
		// While a name is missing, the editor stays open.
		assertFalse(person.isFinishing());
		type(person, R.id.last_name, "Lee");
		type(person, R.id.phone, "0301234");
		done(person);
		returnResult(screen, person);

		screen.findViewById(R.id.add_new).performClick();
		dialogButton(screen, "chooser_dialog", R.id.contacts_bt);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Hands back contact 7 as the picked one; the provider answers with the same rows for any
		// id.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals(2, ((ListView) screen.findViewById(R.id.participants_list)).getCount());

		done(screen);
		returnResult(edit, screen);
		// The icon becomes visible once the project has participants.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.icon).getVisibility());
		done(edit);

		List<Person> stored = storedParticipants();
		assertEquals(2, stored.size());
		// The stored order is not relied on, so the two people are told apart by first name.
		Person bob = stored.get(0).getFirstName().equals("Bob") ? stored.get(0) : stored.get(1);
		Person ann = stored.get(0) == bob ? stored.get(1) : stored.get(0);
		assertEquals("0301234", ann.getPhoneAsString());
		assertEquals("0309999", bob.getPhoneAsString());
		// The provider's TYPE_FAX_WORK number becomes the fax, and the primary mobile number
		// becomes the phone.
		assertEquals("0308888", bob.getFaxAsString());
		assertEquals("bob@bau.example", bob.getEmailAsString());
		// The address street comes from the provider's last fallback row, the one with data1 "Ring
		// 1".
		assertEquals("Ring 1", bob.getAddress().getThoroughfare());
	}

	/** Job 6: a participant's details call, mail and map; edit and delete reach the project. */
	@Test
	public void participantDetailsOfferCallMailMapEditAndDelete() {
		storedProject();
		ConstructionDocuments list = launch();
		ProjectDetails details = openRow(list, 0).get();
		click(details, R.string.proj_edit);
		EditProject edit = open(details, EditProject.class);
		edit.findViewById(R.id.participants_layout).performClick();
		ParticipantsScreen screen = openForResult(edit, ParticipantsScreen.class);
		ListView rows = (ListView) screen.findViewById(R.id.participants_list);
		layout(screen);
		// The row order is not fixed, so the row is found through the Person in its tag.
		int annRow = ((Person) rows.getChildAt(0).getTag()).getFirstName().equals("Ann") ? 0 : 1;

		rows.getChildAt(annRow).performClick();
		ParticipantDetails ann = openForResult(screen, ParticipantDetails.class);
		assertEquals("Ann Lee", value(ann, R.id.name_layout));
		clickHandler(ann.findViewById(R.id.phone_layout), "onPhoneIconClicked");
		Intent call = next(ann);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0301234", call.getDataString());
		clickHandler(ann.findViewById(R.id.mail_layout), "onMailIconClicked");
		// Mail goes through a chooser; the real send intent is inside its EXTRA_INTENT.
		Intent mail = next(ann).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@bau.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		clickHandler(ann.findViewById(R.id.address_layout), "onMapIconClicked");
		assertEquals("geo:0,0?q=Ring 1 10117 Berlin", next(ann).getDataString());

		click(ann, R.string.proj_edit);
		EditParticipant change = openForResult(ann, EditParticipant.class);
		assertEquals("Ann", ((EditText) change.findViewById(R.id.first_name)).getText().toString());
		type(change, R.id.note, "Architect");
		done(change);
		returnResult(ann, change);
		assertEquals("Architect", value(ann, R.id.note_layout));
		// Back finishes the participant details, and returnResult passes the edited person to the
		// list screen.
		ann.onBackPressed();
		returnResult(screen, ann);

		layout(screen);
		rows.getChildAt(1 - annRow).performClick();
		ParticipantDetails bob = openForResult(screen, ParticipantDetails.class);
		// Delete asks nothing here: the screen finishes at once, which returnResult's isFinishing
		// check requires.
		click(bob, R.string.proj_delete);
		returnResult(screen, bob);
		assertEquals(1, rows.getCount());
		done(screen);
		returnResult(edit, screen);
		done(edit);

		List<Person> stored = storedParticipants();
		assertEquals(1, stored.size());
		// Only the person deleted above is gone, and the note added to the other is saved with the
		// project.
		assertEquals("Architect", stored.get(0).getNote());
	}

	// ------------------------------------------------------------------ rules

	/** A project without a name is refused with the error and nothing is stored. */
	@Test
	public void emptyNameIsRefused() {
		ConstructionDocuments list = launch();
		click(list, R.string.new_project);
		EditProject edit = open(list, EditProject.class);
		enter(edit.findViewById(R.id.project_no_layout), "P-1");
		done(edit);
		// A missing name shows both a toast and an error on the name field.
		assertEquals(ctx.getString(R.string.name_required), ShadowToast.getTextOfLatestToast());
		assertEquals(ctx.getString(R.string.name_required), ((TextView) edit.findViewById(R.id.name_value)).getError().toString());
		assertFalse(edit.isFinishing());
		assertEquals(0, DbHelper.getProjectsByDate(db()).getCount());
	}

	/** Costs follow the preferred locale's currency; the plain number is stored and edited. */
	@Test
	public void costsShowAsCurrencyOfThePreferredLocale() {
		// Replaces the German locale set in returningUser, so costs show in pounds.
		LocaleDelegate.setPreferenceLocale(ctx, Locale.UK);
		ConstructionDocuments list = launch();
		click(list, R.string.new_project);
		EditProject edit = open(list, EditProject.class);
		enter(edit.findViewById(R.id.name_layout), "Depot");
		enter(edit.findViewById(R.id.total_costs_layout), "99.9");
		assertEquals("£99.90", text(edit, R.id.total_costs_value));
		edit.findViewById(R.id.total_costs_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog is filled with the plain stored number, not the formatted text.
		assertEquals("99.9", ((EditText) shadowOf(dialog).getView()).getText().toString());
		dialog.dismiss();
		done(edit);
		ProjectDetails details = open(edit, ProjectDetails.class);
		assertEquals("£99.90", value(details, R.id.total_costs_layout));
	}

	/** Editing other fields keeps the stored participants; an empty category choice is harmless. */
	@Test
	public void participantsAndEmptyCategoryKeptOnSave() {
		storedProject();
		ConstructionDocuments list = launch();
		ProjectDetails details = openRow(list, 0).get();
		EditProject edit = open(details, R.string.proj_edit);
		enter(edit.findViewById(R.id.short_info_layout), "Roof done");
		edit.findViewById(R.id.category_layout).performClick();
		CategoriesScreen categories = openForResult(edit, CategoriesScreen.class);
		// Confirms the category screen without choosing any category.
		done(categories);
		returnResult(edit, categories);
		done(edit);
		// Only the short info was changed, yet both stored participants are still there.
		assertEquals(2, storedParticipants().size());

		EditProject again = open(details, R.string.proj_edit);
		// With no category chosen, the label falls back to the no_category_selected text.
		assertEquals(ctx.getString(R.string.no_category_selected), text(again, R.id.category_label));
		assertEquals(View.VISIBLE, again.findViewById(R.id.icon).getVisibility());
	}

	/** A gallery photo replaces the camera photo (whose file goes); leaving unsaved removes it too. */
	@Test
	public void galleryPhotoReplacesCameraPhotoAndBackDropsIt() throws Exception {
		// Registers the Gallery class under the MediaStore authority; its query returns the path
		// of image 5.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5");
		// Opening the image Uri now yields the bytes of the file jpeg("gallery.jpg") writes.
		shadowOf(ctx.getContentResolver()).registerInputStream(image, new FileInputStream(jpeg("gallery.jpg")));
		ConstructionDocuments list = launch();
		click(list, R.string.new_project);
		EditProject edit = open(list, EditProject.class);
		File camera = new File(takePhoto(edit));
		Thread.sleep(1100); // a while later: photo files are named by the second
		click(edit, R.string.proj_add_photo);
		idle();
		((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("photoPicker")).getDialog()
				.findViewById(R.id.gallery_bt).performClick();
		idle();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		// The tag now holds the path of a new non-empty file, not the picked file or the camera
		// file.
		File chosen = new File((String) edit.findViewById(R.id.photo_holder).getTag());
		// Replacing the photo deletes the camera file.
		assertFalse(camera.exists());
		assertTrue(chosen.length() > 0 && !chosen.equals(camera));

		// Leaving without saving deletes the chosen photo file as well.
		edit.onBackPressed();
		assertFalse(chosen.exists());
	}

	/** An address without house number (a null field) is shown without it. */
	@Test
	public void addressWithoutHouseNumberIsShown() throws Exception {
		SQLiteDatabase db = db();
		long id = newProject("Villa Nord");
		// The address is stored with a null house number, linked to the project through the
		// address option.
		DbHelper.insertOptionValue(db, optionId(db, "address"), id, DbHelper.addAddress(db, address("Hauptstr.", null, "10115")));
		ProjectDetails details = openRow(launch(), 0).get();
		// Without a number, the first line is just the street followed by the comma.
		assertEquals("Hauptstr.,\n10115 Berlin", text(details, R.id.address));
		String txt = new String(Files.readAllBytes(ProjectExportTest.export(details, 1).get(0).toPath()), StandardCharsets.UTF_8);
		// In the TXT export the house number label stays, with an empty value before the line
		// break.
		assertTrue(txt, txt.contains(ctx.getString(R.string.house_number) + ": \n"));
	}

	/** Costs of only "." are no number and change nothing; cleared fields stay cleared on rotation. */
	@Test
	public void costsWithoutDigitsAreIgnoredAndClearedFieldsSurviveRotation() {
		storedProject();
		ProjectDetails details = openRow(launch(), 0).get();
		click(details, R.string.proj_edit);
		// Built through a controller so the editor can be recreated below, as on rotation.
		ActivityController<EditProject> c = Robolectric.buildActivity(EditProject.class, next(details)).setup();
		enter(c.get().findViewById(R.id.total_costs_layout), ".");
		// "." is not a number, so the stored 2000.0 is still shown, formatted.
		assertEquals("2.000,00 €", text(c.get(), R.id.total_costs_value));
		enter(c.get().findViewById(R.id.total_costs_layout), "");
		enter(c.get().findViewById(R.id.project_no_layout), "");
		// Recreating must keep both fields cleared rather than reload the stored values.
		c.recreate();
		assertEquals("", text(c.get(), R.id.total_costs_value));
		done(c.get());
		details = openRow(launch(), 0).get();
		// After saving, both cleared rows are hidden in the details.
		assertEquals(View.GONE, details.findViewById(R.id.total_costs_layout).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.project_no_layout).getVisibility());
	}

	// ------------------------------------------------------------------ the host's part and helpers

	/** The contacts app's provider, holding one contact with id 7. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			MatrixCursor c;
			if (path.startsWith("/contacts")) {
				c = new MatrixCursor(new String[] { "_id", "has_phone_number" });
				c.addRow(new Object[] { 7, "1" });
			} else if (path.endsWith("/phones")) {
				c = new MatrixCursor(new String[] { "data1", "data2", "is_primary" });
				// The work fax number is not primary; the mobile number below is marked primary.
				c.addRow(new Object[] { "0308888", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, "0" });
				c.addRow(new Object[] { "0309999", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "1" });
			} else if (path.endsWith("/emails")) {
				c = new MatrixCursor(new String[] { "data1", "is_primary" });
				c.addRow(new Object[] { "bob@bau.example", "1" });
			} else if (Arrays.asList(args).contains(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				c = new MatrixCursor(new String[] { "data2", "data3" });
				c.addRow(new Object[] { "Bob", "Stone" });
			} else {
				c = new MatrixCursor(new String[] { "data1", "is_primary" });
				c.addRow(new Object[] { "Ring 1", "1" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Only query answers; this method and the other three give null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The gallery's provider: image 5 is the file jpeg("gallery.jpg") writes. */
	public static class Gallery extends Contacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The row has two values, the file path then the display name, so it fits a two-column
			// projection in that order. Only image 5 gets a row; any other id gets an empty
			// cursor.
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getLastPathSegment().equals("5")) {
				// jpeg rewrites gallery.jpg on each query.
				c.addRow(new Object[] { jpeg("gallery.jpg"), "gallery.jpg" });
			}
			return c;
		}
	}

	static SQLiteDatabase db() {
		// Each call builds a new DbHelper over the app's database.
		return new DbHelper(ctx).getWritableDatabase();
	}

	static long newProject(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		// Every fixture project gets the same fixed date string, so date order between them
		// depends on insertion order.
		cv.put("date", "01.02.2026");
		// Returns the new project's row id, which callers use to attach option values.
		return DbHelper.addNewProject(db(), cv);
	}

	static long optionId(SQLiteDatabase db, String name) {
		Cursor c = db.rawQuery("SELECT _id FROM Option WHERE name = ?", new String[] { name });
		// The option name must exist in the Option table; on an empty cursor getLong would fail.
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** A project as EditProject stores it: photo, number, costs, address and two participants. */
	static long storedProject() {
		SQLiteDatabase db = db();
		long id = newProject("Villa Nord");
		ContentValues cv = new ContentValues();
		// Points the project's photo column at a real JPEG; ProjectExportTest deletes that file to
		// make the PDF fail.
		cv.put("photo", jpeg("stored.jpg"));
		db.update("Project", cv, "_id = ?", new String[] { Long.toString(id) });
		DbHelper.insertOptionValue(db, optionId(db, "project_no"), id, "P-17");
		// Costs are stored as the plain number "2000.0" and shown formatted as "2.000,00 €".
		DbHelper.insertOptionValue(db, optionId(db, "total_costs"), id, "2000.0");
		// The address row is added first, and its id is stored as the project's address option
		// value.
		DbHelper.insertOptionValue(db, optionId(db, "address"), id, DbHelper.addAddress(db, address("Hauptstr.", "5", "10115")));
		ArrayList<Person> people = new ArrayList<Person>();
		people.add(new Person("Ann", "Lee", address("Ring", "1", "10117"), "0301234", "ann@bau.example", null, null));
		// The second person has no address and only a phone number.
		people.add(new Person("Bob", "Stone", null, "0309999", null, null, null));
		// An empty participants option value is inserted first, and the people are linked to its
		// id.
		DbHelper.setParticipants(db, people, null, DbHelper.insertOptionValue(db, optionId(db, "participants"), id));
		return id;
	}

	static Address address(String street, String no, String postalCode) {
		Address a = new Address(Locale.GERMANY);
		a.setThoroughfare(street);
		// The house number goes into the feature name; null is allowed and then shows no number.
		a.setFeatureName(no);
		a.setPostalCode(postalCode);
		a.setLocality("Berlin");
		return a;
	}

	static List<Person> storedParticipants() {
		SQLiteDatabase db = db();
		// Takes the first participants option value, if one exists.
		Cursor c = db.rawQuery("SELECT v._id FROM OptionValue v JOIN Option o ON v.option_id = o._id WHERE o.name = 'participants'", null);
		// Returns an empty list when no project has participants stored.
		return c.moveToFirst() ? DbHelper.loadParticipants(db, ctx, c.getLong(0)) : new ArrayList<Person>();
	}

	static String jpeg(String name) {
		try {
			File file = new File(ctx.getExternalFilesDir(null), name);
			// Creates the external files dir in case it does not exist yet.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// A blank 40 by 30 bitmap saved as JPEG at quality 90 gives a small, non-empty,
			// decodable file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getPath();
		} catch (Exception e) {
			// Checked I/O exceptions are wrapped so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Plays the camera: the chooser's camera button, then the photo written where it was asked. */
	static String takePhoto(EditProject edit) throws Exception {
		click(edit, R.string.proj_add_photo);
		idle();
		DialogFragment picker = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("photoPicker");
		picker.getDialog().findViewById(R.id.camera_bt).performClick();
		idle();
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The app names the file it wants in EXTRA_OUTPUT; the test writes a JPEG at that path, as
		// a camera would.
		String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// RESULT_OK with null data, as a camera returns when it has written to EXTRA_OUTPUT.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.photo_holder).getVisibility());
		return path;
	}

	static ConstructionDocuments launch() {
		// Uses the package's launch intent, so the test starts the screen the launcher starts.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Builds ConstructionDocuments with that intent, then lays it out so list rows exist for
		// callers.
		ConstructionDocuments list = Robolectric.buildActivity(ConstructionDocuments.class, launch).setup().get();
		layout(list);
		return list;
	}

	static ActivityController<ProjectDetails> openRow(ConstructionDocuments list, int position) {
		ListView rows = (ListView) list.findViewById(R.id.projects_list);
		// Needs a laid-out list, because getChildAt returns null for rows without views.
		rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
		// The click only records the intent; the details activity is built from it below.
		Intent intent = next(list);
		assertEquals(ProjectDetails.class.getName(), intent.getComponent().getClassName());
		ActivityController<ProjectDetails> controller = Robolectric.buildActivity(ProjectDetails.class, intent).setup();
		layout(controller.get());
		return controller;
	}

	static Intent next(Activity from) {
		// Pops the next started intent and fails if the activity started none.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = next(from);
		// Checks that the started intent names the expected class before building an activity from
		// it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		layout(activity);
		return activity;
	}

	static EditProject open(Activity from, int button) {
		click(from, button);
		// Clicks the given label, which must start EditProject.
		return open(from, EditProject.class);
	}

	static <T extends Activity> T openForResult(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		// A request code of 0 or more shows the activity was started for a result.
		assertTrue(request.requestCode >= 0);
		T activity = Robolectric.buildActivity(type, request.intent).setup().get();
		layout(activity);
		return activity;
	}

	/** Hands the finished child's result to its parent, as the system does. */
	static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		ShadowActivity.IntentForResult request;
		// Pops requests until one names the child's class; requests without a component, such as
		// ACTION_PICK, are skipped. If none matches, the loop ends in a failure.
		do {
			request = shadowOf(parent).getNextStartedActivityForResult();
		} while (request.intent.getComponent() == null || !request.intent.getComponent().getClassName().equals(child.getClass().getName()));
		// Passes on the child's recorded result code and result intent.
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
		layout(parent);
	}

	static void done(Activity activity) {
		// clickMenuItem returns true only when the done item was found and handled.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.done_menu_item));
		idle();
	}

	/** Taps a row that asks through an input dialog, types the text and confirms. */
	static void enter(View row, String text) {
		row.performClick();
		// The latest dialog is the one the row's tap opened; its view is the text field.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void dialogButton(FragmentActivity activity, String tag, int button) {
		// Idles first so the dialog fragment's transaction is committed before it is looked up by
		// tag.
		idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		dialog.getDialog().findViewById(button).performClick();
		idle();
		layout(activity);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/** The shown text, with the currency format's narrow or non-breaking spaces as plain ones. */
	static String text(View view) {
		return ((TextView) view).getText().toString().replace('\u00a0', ' ').replace('\u202f', ' ');
	}

	static String value(Activity activity, int row) {
		// Every detail row shows its text in a child with id value.
		return text(activity.findViewById(row).findViewById(R.id.value));
	}

	static List<String> names(ConstructionDocuments list) {
		layout(list);
		ListView rows = (ListView) list.findViewById(R.id.projects_list);
		List<String> names = new ArrayList<String>();
		// Only rows that have child views count, i.e. those laid out within the 1600 px height.
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(text(rows.getChildAt(i).findViewById(R.id.name)));
		}
		return names;
	}

	/** Clicks the view showing this text, as a finger would. */
	static void click(Activity activity, int textId) {
		// Searches the whole window, so toolbar and menu labels are found as well as content.
		View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
		assertNotNull(activity.getString(textId), view);
		view.performClick();
		idle();
	}

	static View find(View view, String text) {
		// Depth-first, returning the first shown TextView with exactly this text; hidden views are
		// skipped, so labels of closed menus cannot match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the icon in this row (the one bound to the named handler). */
	static void clickHandler(View row, String handler) {
		// Takes the row's first clickable ImageView; the handler name is only used in the failure
		// message.
		View icon = findClickable(row);
		assertNotNull(handler, icon);
		icon.performClick();
		idle();
	}

	static View findClickable(View view) {
		if (view instanceof android.widget.ImageView && view.isClickable()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findClickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void layout(Activity activity) {
		idle();
		View root = activity.getWindow().getDecorView();
		// An exact 480 by 1600 size makes the ListViews create their row views, which the tests
		// read by index.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	static void idle() {
		// Runs every task queued on the main looper, such as posted results and fragment
		// transactions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
