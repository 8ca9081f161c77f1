/*
 * Shows the image paths from the "images" argument in a paged gallery with a circle indicator and
 * an "n/total" counter. Each onResume clears the pager and adds every path again, then goes back
 * to the page saved in onPause. The adapter, the indicator link and the page listener are set up
 * once, on the first load. The listener forwards each pager event to the indicator and updates the
 * counter.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.EditReport;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.ViewPagerAdapter;

import java.util.ArrayList;

public class PhotoFragment extends Fragment {

	private ViewPager pager;
	private CirclePageIndicator indicator;
	private ViewPager.OnPageChangeListener listener;
	private TextView counter;
	/**
	 * Page index saved in onPause and applied again after the reload in onResume.
	 */
	private int currentItem = 0;

	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		} else {

			root = inflater.inflate(R.layout.layout_image_viewer, container, false);
			root.findViewById(R.id.delete_bt).setVisibility(View.INVISIBLE);

			pager = (ViewPager) root.findViewById(R.id.gallery_view);
			// Keeps two pages on each side of the current one loaded.
			pager.setOffscreenPageLimit(2);
			indicator = (CirclePageIndicator) root.findViewById(R.id.gallery_indicator);
			counter = (TextView) root.findViewById(R.id.counter);
			// The counter starts at page 1; for example, 3 images give "1/3", and no "images" key
			// gives "1/0".
			counter
					.setText(1 + "/"
							+ (getArguments().containsKey("images") ? getArguments().getStringArrayList("images").size() : 0));
			// Made here but only attached in addToGallery, once the pager has an adapter.
			listener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}

				@Override
				public void onPageSelected(int position) {

					indicator.onPageSelected(position);
					counter
							.setText((position + 1)
									+ "/"
									+ (getArguments().containsKey("images") ? getArguments().getStringArrayList("images").size() : 0));
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					indicator.onPageScrollStateChanged(state);
				}
			};
		}

		return root;
	}

	private void addToGallery(ArrayList<String> itemPaths) {

		ViewPagerAdapter adapter;

		// On the first load, the adapter is set before the indicator is linked, since the
		// indicator reads the pager's adapter. The listener is set last, replacing the indicator's
		// own.
		if (pager.getAdapter() == null) {
			adapter = new ViewPagerAdapter(this);
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
			pager.setOnPageChangeListener(listener);
		} else {
			adapter = (ViewPagerAdapter) pager.getAdapter();
		}

		adapter.addItems(itemPaths);
		// Goes back to the page saved in onPause, or to 0 on the first load.
		pager.setCurrentItem(currentItem);

		if (EditReport.IS_KITKAT) {
			indicator.requestLayout();
		}
	}

	public void clearImages() {
		// Does nothing before the view and its adapter exist.
		if (pager != null && pager.getAdapter() != null) {
			((ViewPagerAdapter) pager.getAdapter()).clear();
		}
	}

	@Override
	public void onPause() {
		if (pager != null) {
			currentItem = pager.getCurrentItem();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			if (bundle.containsKey("images")) {

				// Clearing first means a repeated resume does not add the same paths twice.
				clearImages();
				addToGallery(bundle.getStringArrayList("images"));
				// Takes the page from the pager after the index has been restored; for example,
				// item 2 of 4 shows "3/4".
				counter.setText(pager.getCurrentItem() + 1 + "/" + getArguments().getStringArrayList("images").size());
			}
		}

		super.onResume();
	}

}
