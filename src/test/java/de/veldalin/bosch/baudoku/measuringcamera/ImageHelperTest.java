/*
 * Tests the measuring-photo file helpers on the app's real captured-images folder under
 * Robolectric. Each test writes plain white 200 by 100 JPEGs, some with a JSON of measures beside
 * them. It then lists, loads, renames, moves, rotates or deletes them and checks the files left on
 * disk. Loading and moving can finish after the call returns, so the test polls with a ten-second
 * limit before it asserts. assertFiles checks a photo's three files (.jpg, .json, _toolbox.jpg)
 * together.
 */
package de.veldalin.bosch.baudoku.measuringcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.baudoku.measuringcamera.task.LoadImageFromSDCardData;
import de.veldalin.bosch.baudoku.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

/**
 * The file helpers of the measuring photos: each photo is a .jpg with its measures in a .json and
 * a measured copy "_toolbox.jpg" rendered from both.
 */
@RunWith(RobolectricTestRunner.class)
// the native graphics runtime has no Linux Arm build: the legacy bitmaps still encode and decode real JPEGs
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageHelperTest {

	/**
	 * The Robolectric application is the one context used for the folder lookup, string resources
	 * and toasts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private String dir;

	@Before
	public void setUp() {
		dir = BoschToolboxUtil.getCapturedImagesDirectory(context);
		// The folder may not exist yet, and writePhoto's FileOutputStream would fail without it;
		// the mkdirs result is ignored because an existing folder is fine.
		new File(dir).mkdirs();
	}

	@Test
	public void job14_listLoadRenameMoveAndDeleteMeasuringPhotos() throws Exception {
		writePhoto("wall", true);
		writePhoto("floor", false);

		List<String> listed = new ArrayList<String>();
		// Only the two source photos are expected, so the listing leaves out each _toolbox.jpg
		// copy; names are sorted because the listing order is not asserted.
		for (String path : ImageHelper.getImagePathsFromDirectory(dir)) {
			listed.add(new File(path).getName());
		}
		Collections.sort(listed);
		assertEquals(Arrays.asList("floor.jpg", "wall.jpg"), listed);

		RecordedImage wall = load("wall").get(0);
		assertEquals(new File(dir, "wall.jpg").getPath(), new File(wall.getPath()).getPath());
		assertNotNull(wall.getBitmap());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reading only the bounds shows that the measured copy keeps the photo's 200 by 100 size.
		BitmapFactory.decodeFile(new File(dir, "wall_toolbox.jpg").getPath(), bounds);
		assertEquals(200, bounds.outWidth);
		assertEquals(100, bounds.outHeight);
		assertFalse(new File(dir, "floor_toolbox.jpg").exists());

		// Renaming moves the .json and the _toolbox.jpg along with the photo, and a name with a
		// space is accepted.
		assertTrue(ImageHelper.renameImage(context, new File(dir, "wall.jpg"), "north wall"));
		assertFiles(dir, "north wall", true);
		assertFiles(dir, "wall", false);

		String target = new File(dir).getParent() + File.separator + "Moved" + File.separator;
		// A null bitmap is enough here, since moving works from the path.
		RecordedImage north = new RecordedImage(null, new File(dir, "north wall.jpg").getPath());
		assertTrue(ImageHelper.moveImage(context, north, target));
		// The measured copy may arrive in the target after moveImage returns, so the test waits up
		// to 10 seconds, in 20 ms steps, for that last file.
		long until = System.currentTimeMillis() + 10000;
		while (!new File(target, "north wall_toolbox.jpg").exists() && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertFiles(target, "north wall", true);
		assertFiles(dir, "north wall", false);

		// Deleting by the photo's path alone removes all three of its files.
		ImageHelper.deleteImage(new File(target, "north wall.jpg").getPath());
		assertFiles(target, "north wall", false);
	}

	@Test
	public void measuredCopyIsRenderedOnlyWhenMissingOrItsJsonIsNewAndValid() throws Exception {
		writePhoto("old", true);
		File json = new File(dir, "old.json");
		File copy = new File(dir, "old_toolbox.jpg");
		new FileOutputStream(copy).close();
		// The JSON is set a minute older than the empty copy, so loading must keep the copy at 0
		// bytes.
		json.setLastModified(System.currentTimeMillis() - 60000);
		load("old");
		assertEquals(0, copy.length());

		// Now the JSON is newer than the copy, so loading renders it again and the file stops
		// being empty.
		json.setLastModified(System.currentTimeMillis());
		load("old");
		assertTrue(copy.length() > 0);

		// measures that cannot be read give no measured copy
		writePhoto("broken", false);
		FileWriter broken = new FileWriter(new File(dir, "broken.json"));
		broken.write("{\"pins\":[]}");
		broken.close();
		load("broken");
		assertFalse(new File(dir, "broken_toolbox.jpg").exists());
	}

	@Test
	public void renameAndMoveRefuseInvalidTargetsWithToast() throws Exception {
		writePhoto("a", true);
		writePhoto("b", false);
		new FileOutputStream(new File(dir, "a_toolbox.jpg")).close();
		File a = new File(dir, "a.jpg");
		String invalidName = context.getString(R.string.invalid_file_name);
		// Empty, null and the name of the existing photo "b" are each refused; the toast is reset
		// first so the latest toast belongs to this attempt.
		for (String name : new String[] { "", null, "b" }) {
			ShadowToast.reset();
			assertFalse(ImageHelper.renameImage(context, a, name));
			assertEquals(invalidName, ShadowToast.getTextOfLatestToast());
		}
		// A source photo that does not exist makes the rename fail.
		assertFalse(ImageHelper.renameImage(context, new File(dir, "gone.jpg"), "c"));
		// ".jpg" typed into the new name is dropped
		assertTrue(ImageHelper.renameImage(context, a, "c.jpg"));
		assertFiles(dir, "c", true);

		RecordedImage c = new RecordedImage(null, new File(dir, "c.jpg").getPath());
		// Both an empty target and the photo's own folder are refused with the invalid-folder
		// toast, and the files stay in place.
		for (String target : new String[] { "", new File(dir).getPath() + File.separator }) {
			ShadowToast.reset();
			assertFalse(ImageHelper.moveImage(context, c, target));
			assertEquals(context.getString(R.string.invalid_folder_name), ShadowToast.getTextOfLatestToast());
		}
		assertFiles(dir, "c", true);
	}

	@Test
	public void rotatingAPhotoKeepsItsResolution() throws Exception {
		writePhoto("upright", false);
		String path = new File(dir, "upright.jpg").getPath();
		assertTrue(ImageHelper.rotateImage(path));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// Width and height after rotation are asserted to be the same as before.
		assertEquals(200, bounds.outWidth);
		assertEquals(100, bounds.outHeight);
	}

	private void writePhoto(String name, boolean measured) throws Exception {
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		if (measured) {
			FileWriter json = new FileWriter(new File(dir, name + ".json"));
			// One text label at the relative centre (0.5, 0.5) of the photo.
			json.write("{\"texts\":[{\"text\":\"2.50 m\",\"x\":0.5,\"y\":0.5}]}");
			json.close();
		}
	}

	/** Loads the photos of the folder as the measuring photo chooser does, and returns the named one. */
	private List<RecordedImage> load(String name) throws Exception {
		// Synchronized because the callback may run on a thread other than the polling one.
		final List<RecordedImage> loaded = Collections.synchronizedList(new ArrayList<RecordedImage>());
		ImageHelper.loadImages(context, new LoadImageFromSDCardData() {
			@Override
			public void onBitmapLoaded(RecordedImage imageData) {
				loaded.add(imageData);
			}
		}, dir);
		// Every photo in the folder reports back, not only the named one, so the wait is for all
		// of them, up to 10 seconds.
		int expected = ImageHelper.getImagePathsFromDirectory(dir).size();
		long until = System.currentTimeMillis() + 10000;
		while (loaded.size() < expected && System.currentTimeMillis() < until) {
			Thread.sleep(20);
			// Idling the main looper runs callbacks that were posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<RecordedImage> named = new ArrayList<RecordedImage>();
		for (RecordedImage image : loaded) {
			if (image.getCleanName().equals(name)) {
				named.add(image);
			}
		}
		// Exactly one loaded image must match the name without its extension.
		assertEquals(1, named.size());
		return named;
	}

	private static void assertFiles(String folder, String name, boolean exist) {
		for (String suffix : new String[] { ".jpg", ".json", "_toolbox.jpg" }) {
			// The message names the file, so a failure shows which of the three is wrong.
			assertEquals(name + suffix, exist, new File(folder, name + suffix).exists());
		}
	}
}
