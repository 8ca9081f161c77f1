/*
 * Shows the tutorial pages in a ViewPager with a circle indicator and a button that moves through
 * them. A page-change listener forwards each pager event to the indicator and labels the button
 * "close" on the last page and "continue" elsewhere. On the last page, a click on the button
 * removes this fragment through a fragment transaction.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.adapter.TutorialPagerAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.CDTutorialPagerAdapter;

public class CDTutorialFragment extends Fragment {

	private CirclePageIndicator indicator;
	private ViewPager pager;

	public static CDTutorialFragment newInstance() {

		CDTutorialFragment tFragment = new CDTutorialFragment();
		return tFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so the layout's own root size settings are not applied.
		final View v = inflater.inflate(R.layout.tutorial_fragment, null);

		pager = (ViewPager) v.findViewById(R.id.pager);
		// The pages belong to this fragment, so a pager made again gets pages of its own.
		TutorialPagerAdapter adapter = new CDTutorialPagerAdapter(getChildFragmentManager());

		pager.setAdapter(adapter);

		indicator = (CirclePageIndicator) v.findViewById(R.id.pager_indicator);
		indicator.setViewPager(pager);
		// ViewPager keeps a single listener of this kind, so this one replaces any set before and
		// forwards every event to the indicator itself.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				indicator.onPageSelected(position);

				// For example, with 3 pages only position 2 shows the close text.
				if (position == pager.getAdapter().getCount() - 1) {
					((Button) v.findViewById(R.id.next_button)).setText(R.string.close);
				} else {
					((Button) v.findViewById(R.id.next_button)).setText(R.string.continue_);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				indicator.onPageScrollStateChanged(state);
			}
		});
		pager.setCurrentItem(0, true);

		v.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int current = pager.getCurrentItem();

				// For example, with 3 pages and the current page at 2, 2 + 1 >= 3 holds and the
				// fragment is removed.
				if (current + 1 >= pager.getAdapter().getCount()) {

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					try {
						ft.remove(CDTutorialFragment.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ft.commit();
				} else {
					// Moving to the next page fires onPageSelected, which updates the button text.
					pager.setCurrentItem(current + 1);
				}
			}

		});

		return v;
	}
}
