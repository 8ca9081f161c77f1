/*
 * Checks exporting under Robolectric. A project is written straight into the database and opened
 * from the launcher list. The export menu is then opened by its visible label and a format row is
 * picked. The mail chooser the app starts is unpacked into its attached files, which are read back
 * as UTF-8 text or parsed with PdfReader. export, chooseFormat and sent run in that order and are
 * static so ProjectScreensTest can call export too. All navigation and fixtures come from
 * ProjectScreensTest's static helpers, which need its set-up to have set the shared ctx first.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.click;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.ctx;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.idle;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.launch;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.layout;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.newProject;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.next;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.openRow;
import static de.veldalin.bosch.baudoku.constructiondocuments.ProjectScreensTest.storedProject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.veldalin.bosch.baudoku.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Export of one project from its details and of the ticked projects from the list, as PDF and TXT:
 * the files are written and offered in one mail chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectExportTest {

	@Before
	public void returningUser() {
		// A fresh instance is used only for its side effects: it sets the shared static ctx and
		// the German locale, without which the "2.000,00 €" cost line checked later would not
		// match.
		new ProjectScreensTest().returningUser();
		// The exporter's background work runs at once; its result still comes through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void oneProjectIsExportedFromItsDetails() throws Exception {
		storedProject();
		// storedProject writes the only project, so row 0 of the launched list opens its details.
		ProjectDetails details = openRow(launch(), 0).get();

		// Format 1 is TXT and 0 is PDF, the order of the export menu's two rows.
		List<File> txt = export(details, 1);
		assertEquals(1, txt.size());
		assertTrue(txt.get(0).getName().endsWith(".txt"));
		// Read as UTF-8 so the euro sign in the cost line compares correctly.
		assertHoldsTheProject(new String(Files.readAllBytes(txt.get(0).toPath()), StandardCharsets.UTF_8));

		List<File> pdf = export(details, 0);
		assertEquals(1, pdf.size());
		assertTrue(pdf.get(0).getName().endsWith(".pdf"));
		PdfReader reader = new PdfReader(pdf.get(0).getPath());
		assertEquals(1, reader.getNumberOfPages());
		assertHoldsTheProject(new PdfTextExtractor(reader).getTextFromPage(1));
		// Once the export has finished, the working_layout view is gone again.
		assertEquals(View.GONE, details.findViewById(R.id.working_layout).getVisibility());
	}

	@Test
	public void anExportThatFailsOpensNoMail() throws Exception {
		storedProject();
		ProjectDetails details = openRow(launch(), 0).get();
		// The project's photo has gone from the storage, so its PDF cannot be written.
		assertTrue(new File(ctx.getExternalFilesDir(null), "stored.jpg").delete());
		click(details, R.string.proj_export);
		chooseFormat(details, 0);
		idle();
		// A failed export starts no activity at all, so sent() cannot be used here: it asserts
		// that a chooser was started.
		assertNull(shadowOf(details).getNextStartedActivity());
		assertEquals(View.GONE, details.findViewById(R.id.working_layout).getVisibility());
	}

	static void assertHoldsTheProject(String text) {
		// The currency format can put a non-breaking or narrow no-break space before the €; both
		// become plain spaces so the expected strings can use normal ones.
		text = text.replace('\u00a0', ' ').replace('\u202f', ' ');
		assertTrue(text, text.contains(ctx.getString(R.string.project_name) + ": Villa Nord"));
		assertTrue(text, text.contains(ctx.getString(R.string.project_no) + ": P-17"));
		assertTrue(text, text.contains(ctx.getString(R.string.street) + ": Hauptstr."));
		assertTrue(text, text.contains(ctx.getString(R.string.total_costs) + ": 2.000,00 €"));
		assertTrue(text, text.contains("Ann Lee") && text.contains("ann@bau.example") && text.contains("Bob Stone"));
	}

	@Test
	public void tickedProjectsAreExportedFromTheList() throws Exception {
		newProject("Alpha");
		storedProject();
		newProject("Bravo");
		// The list shows the newest first, so the rows are Bravo, the stored project, then Alpha.
		ConstructionDocuments list = launch();
		ListView rows = (ListView) list.findViewById(R.id.projects_list);

		click(list, R.string.proj_export);
		chooseFormat(list, 1);
		// In the list, choosing a format exports nothing yet; it shows export_toolbar and turns
		// row clicks into ticks.
		assertEquals(View.VISIBLE, list.findViewById(R.id.export_toolbar).getVisibility());
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		// A second click on the same row unticks it, leaving Bravo and Alpha ticked.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		// Laid out again so the rows redraw with their new checkbox visibility.
		layout(list);
		assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.item_inexport_checkbox).getVisibility());
		assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.item_inexport_checkbox).getVisibility());
		list.findViewById(R.id.export_toolbar_export_button).performClick();
		List<File> files = sent(list);
		assertEquals(2, files.size());
		assertEquals("Bravo_export.txt", files.get(0).getName());
		assertEquals("Alpha_export.txt", files.get(1).getName());
		// Exporting leaves tick mode, so the toolbar is hidden again.
		assertEquals(View.GONE, list.findViewById(R.id.export_toolbar).getVisibility());

		click(list, R.string.proj_export);
		chooseFormat(list, 0);
		// Only row 1 is ticked this round; a single file coming back shows the earlier ticks were
		// cleared.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		list.findViewById(R.id.export_toolbar_export_button).performClick();
		files = sent(list);
		assertEquals(1, files.size());
		// File names are the project name followed by "_export" and the format's extension.
		assertEquals("Villa Nord_export.pdf", files.get(0).getName());
	}

	/**
	 * Opens the export menu and picks a format (0 PDF, 1 TXT); returns the files sent. The export
	 * runs at once, also for callers outside this class.
	 */
	static List<File> export(ProjectDetails details, int format) throws Exception {
		// Set again here because callers from ProjectScreensTest run only their own @Before, which
		// does not set this override.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		click(details, R.string.proj_export);
		chooseFormat(details, format);
		return sent(details);
	}

	static void chooseFormat(Activity activity, int format) {
		layout(activity);
		View menu = activity.findViewById(R.id.export_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ListView formats = (ListView) menu.findViewById(R.id.listView);
		// Only two format rows exist, so 0 and 1 are the only valid format values.
		assertEquals(2, formats.getCount());
		formats.performItemClick(formats.getChildAt(format), format, format);
		// Idling and laying out again lets the click's effect (an export, or the list's tick mode)
		// settle before the caller looks.
		idle();
		layout(activity);
	}

	/** The files attached to the mail chooser the export opened; each exists and is not empty. */
	static List<File> sent(Activity activity) {
		// The exporter's result arrives through the looper, and that result is what starts the
		// chooser.
		idle();
		Intent chooser = next(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the SEND_MULTIPLE mail intent inside its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		List<File> files = new ArrayList<File>();
		for (Object uri : mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			// Each stream Uri is read as a file path; the files keep the intent's order, so
			// callers can check names by index.
			File file = new File(((Uri) uri).getPath());
			assertTrue(file.getPath(), file.length() > 0);
			files.add(file);
		}
		return files;
	}
}
