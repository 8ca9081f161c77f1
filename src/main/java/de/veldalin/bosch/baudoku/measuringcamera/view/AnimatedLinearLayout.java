/*
 * Visibility doubles as the shown or hidden state. show and hide only act on a change, and each
 * plays a vertical slide measured in the view's own height.
 */
package de.veldalin.bosch.baudoku.measuringcamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A toolbar that slides in from its bottom edge on show() and out again on hide(). It starts
 * hidden.
 */
public class AnimatedLinearLayout extends LinearLayout {

	private static final int DURATION = 300;

	public AnimatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Hidden from inflation onward, so the first show() slides it in.
		setVisibility(View.GONE);
	}

	public void show() {
		// The guard stops a repeated show() from replaying the slide.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			startAnimation(slide(1f, 0f));
		}
	}

	public void hide() {
		if (getVisibility() == View.VISIBLE) {
			startAnimation(slide(0f, 1f));
			setVisibility(View.GONE);
		}
	}

	private Animation slide(float fromY, float toY) {
		// The Y values are fractions of the view's own height: 1 is one full height below its
		// resting place and 0 is that place.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		return animation;
	}
}
