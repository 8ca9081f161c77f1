/*
 * Gives the tutorial pager four pages, each a TutorialContentFragment built from one layout and
 * added to the inherited fragments list.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.support.v4.app.FragmentManager;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.adapter.TutorialPagerAdapter;
import de.veldalin.bosch.baudoku.view.TutorialContentFragment;

public class CDTutorialPagerAdapter extends TutorialPagerAdapter {

	public CDTutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * The order of the add calls sets the page order the pager shows, first layout to fourth.
	 */
	@Override
	protected void fillWithFragments() {
		fragments.add(TutorialContentFragment.newInstance(R.layout.layout_tutorial_first_page));
		fragments.add(TutorialContentFragment.newInstance(R.layout.layout_tutorial_second_page));
		fragments.add(TutorialContentFragment.newInstance(R.layout.layout_tutorial_third_page));
		fragments.add(TutorialContentFragment.newInstance(R.layout.layout_tutorial_fourth_page));
	}

}
