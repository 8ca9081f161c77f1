/*
 * The single test resolves the launch activity by name, brings it up and drains the main looper.
 * It then forces a fixed 480x800 layout on the window and reports what is on screen through two
 * recursive view walks. It ends by drawing the window into a PNG file.
 */
package de.veldalin.bosch.baudoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a device's launcher would: takes the launch intent
 * from the package manager, runs that activity through its lifecycle, prints what the screen
 * shows and saves a screenshot. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent names only the class, so it is loaded by name and narrowed to Activity
		// before it is built.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the lifecycle through create, start and resume.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the tasks those lifecycle steps posted to the main looper, so the views reflect
		// them.
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		// The window gets an exact size so that views have bounds for the visibility checks and
		// the drawing below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Started " + launcher.getName());
		// The action bar's title sits in a custom view, so its first non-empty text is printed.
		System.out.println("Title: " + firstText(((SherlockFragmentActivity) activity).getSupportActionBar().getCustomView()));
		ListView list = (ListView) activity.findViewById(R.id.projects_list);
		System.out.println("Rows: " + list.getCount());
		// Only the rows that got views in the 800-pixel layout are printed, while getCount
		// includes every row.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + firstText(list.getChildAt(i)));
		}
		View tutorial = activity.findViewById(R.id.pager);
		System.out.println("Tutorial open: " + (tutorial != null && tutorial.isShown()));
		if (tutorial != null) {
			System.out.println("Tutorial page: " + allText(tutorial, new StringBuilder()));
		}

		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The system property start.screenshot overrides the default output path.
		File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static StringBuilder allText(View view, StringBuilder texts) {
		// A false result from getGlobalVisibleRect leaves out views that are hidden or laid
		// outside the screen, so only visible texts join the " | "-separated result.
		if (view.getGlobalVisibleRect(new Rect()) && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			allText(((ViewGroup) view).getChildAt(i), texts);
		}
		return texts;
	}

	/**
	 * Searches the tree depth-first and returns the first non-empty TextView text, or null when
	 * there is none.
	 */
	private static String firstText(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
