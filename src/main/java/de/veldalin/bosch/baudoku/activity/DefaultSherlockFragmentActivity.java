/*
 * Base fragment activity that sets up the window and action bar for its subclasses. onCreate
 * requests an indeterminate progress feature, inflates the layout the subclass names in
 * getLayoutId, and shows the subclass's title as a centred custom view in place of the built-in
 * title. It also builds one slide-up and one slide-down menu animation on first use and keeps them
 * for reuse.
 */
package de.veldalin.bosch.baudoku.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Window;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.WebtrendsSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.util.MenuAnimationListener;

public abstract class DefaultSherlockFragmentActivity extends WebtrendsSherlockFragmentActivity{

	protected ActionBar.LayoutParams params;

	private Animation menuAnimDown;

	private Animation menuAnimUp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView; Android rejects the request
		// once content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(getLayoutId());
		
		Log.d(getClass().getSimpleName(), "onCreate");
		
		ActionBar bar = getSupportActionBar();

		params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		bar.setHomeButtonEnabled(true);

		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);

		bar.setCustomView(setCustomTitle(getActivityTitle()), params);

		// Hide the progress indicator requested above until it is needed
		setSupportProgressBarIndeterminateVisibility(false);
	}

	protected View setCustomTitle(String title) {
		TextView v = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
		v.setText(title);
		return v;
	}

	/**
	 * Each animation is loaded only once and then cached. Its listener is bound to the menu passed
	 * on that first call, so later calls with a different menu still get the listener for the
	 * first menu.
	 */
	public Animation getAnimation(View menu, MenuAnimationListener.Direction direction) {
		Animation menuAnim;
		if (direction.equals(MenuAnimationListener.Direction.UP)) {
			if (menuAnimUp == null) {
				menuAnimUp = AnimationUtils.loadAnimation(this, R.anim.go_up);
				menuAnimUp.setAnimationListener(new MenuAnimationListener(menu, direction));
			}
			menuAnim = menuAnimUp;
		} else {
			if (menuAnimDown == null) {
				menuAnimDown = AnimationUtils.loadAnimation(this, R.anim.go_down);
				menuAnimDown.setAnimationListener(new MenuAnimationListener(menu, direction));
			}
			menuAnim = menuAnimDown;
		}
		return menuAnim;
	}
	
	public abstract String getActivityTitle();

	public abstract int getLayoutId();

}
