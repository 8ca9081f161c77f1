package de.veldalin.bosch.baudoku.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the tutorial fragments that subclasses add in fillWithFragments.
 */
public abstract class TutorialPagerAdapter extends FragmentPagerAdapter {

	protected List<Fragment> fragments = new ArrayList<Fragment>();

	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
		fillWithFragments();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	protected abstract void fillWithFragments();
}
