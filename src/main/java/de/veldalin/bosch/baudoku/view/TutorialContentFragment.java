/*
 * newInstance stores the layout resource id in the fragment's arguments, and onCreateView inflates
 * it.
 */
package de.veldalin.bosch.baudoku.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One tutorial page: shows the layout passed to newInstance.
 */
public class TutorialContentFragment extends Fragment {

	private static final String LAYOUT_ID = "layout_id";

	/**
	 * Arguments are kept by the framework when it recreates the fragment, so the id is still there
	 * after recreation.
	 */
	public static TutorialContentFragment newInstance(int layoutId) {
		TutorialContentFragment fragment = new TutorialContentFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(LAYOUT_ID, layoutId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getArguments().getInt(LAYOUT_ID), container, false);
	}
}
