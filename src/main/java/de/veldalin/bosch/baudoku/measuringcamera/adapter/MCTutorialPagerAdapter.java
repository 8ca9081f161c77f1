package de.veldalin.bosch.baudoku.measuringcamera.adapter;

import android.support.v4.app.FragmentManager;

import de.veldalin.bosch.baudoku.adapter.TutorialPagerAdapter;

/**
 * Tutorial pager of the measuring camera, which has no tutorial pages in this app.
 */
public class MCTutorialPagerAdapter extends TutorialPagerAdapter {

	public MCTutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	protected void fillWithFragments() {
	}
}
