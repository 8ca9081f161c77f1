package de.veldalin.bosch.baudoku.view;

import android.app.Activity;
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
import de.veldalin.bosch.baudoku.constructiondocuments.ConstructionDocuments;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.CDTutorialPagerAdapter;
import de.veldalin.bosch.baudoku.measuringcamera.adapter.MCTutorialPagerAdapter;

/**
 * Shows the tutorial pages in a view pager.
 * 
 */
public class TutorialFragment extends Fragment
{
	/**
	 * The pager view
	 */
	private ViewPager pager;
	/**
	 * The indicator
	 */
	private CirclePageIndicator indicator;
	
	
	/**
	 * Creates a new instance based on the given activity
	 * 
	 * @param activity
	 */
	public static TutorialFragment newInstance(Activity activity)
	{
		// Create the fragment
		TutorialFragment tFragment = new TutorialFragment();
		
		// Store which activity requested the tutorial
		Bundle bundle = new Bundle();
		// Stored code: 1 for ConstructionDocuments, 0 (the measuring camera's pages) for any other
		// activity.
		int activityCode = 0;
		if(activity instanceof ConstructionDocuments)
		{
			activityCode = 1;
		}
		// Kept in the arguments so the choice survives recreation of the fragment.
		bundle.putInt("activity", activityCode);
		
		// Set the arguments and return
		tFragment.setArguments(bundle);
		return tFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no parent, the layout_ attributes of the layout's root are ignored.
		final View v = inflater.inflate(R.layout.tutorial_fragment, null);

		// Get the view pager
		pager = (ViewPager) v.findViewById(R.id.pager);
		// Create the adapter
		TutorialPagerAdapter adapter = null;
		// Code 0 selects the measuring camera's pages, code 1 those of the construction documents.
		// The pages belong to this fragment, so a pager made again gets pages of its own.
		switch(getArguments().getInt("activity"))
		{
		case 0:
			adapter = new MCTutorialPagerAdapter(getChildFragmentManager());
			break;
		case 1:
			adapter = new CDTutorialPagerAdapter(getChildFragmentManager());
			break;
		}
		pager.setAdapter(adapter);

		// Make sure the indicator follows the pager
		indicator = (CirclePageIndicator) v.findViewById(R.id.pager_indicator);
		indicator.setViewPager(pager);
		// ViewPager holds a single listener of this kind, so this replaces the one setViewPager
		// installed; each callback is forwarded to keep the indicator in sync.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				// On the last page the button reads close, otherwise continue.
				indicator.onPageSelected(position);
				// Decide which button is displayed
				if(position == (pager.getAdapter().getCount() - 1))
				{
					((Button) v.findViewById(R.id.next_button)).setText(R.string.close);
				}
				else
				{
					((Button) v.findViewById(R.id.next_button)).setText(R.string.continue_);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				indicator.onPageScrollStateChanged(state);
			}
		});

		// Set the initial page
		pager.setCurrentItem(0, true);

		// Set the next button listener
		v.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Get the current item
				int current = pager.getCurrentItem();
				// Scroll on if the next is in range
				if((current + 1) >= pager.getAdapter().getCount())
				{
					// We are on the last page so close the fragment
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// A failure in remove is only printed; the transaction is committed either
					// way.
					try
					{
						ft.remove(TutorialFragment.this);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					ft.commit();
				}
				else
				{
					// Advancing fires onPageSelected, which updates the button label.
					pager.setCurrentItem(current + 1);
				}
			}
		});

		return v;
	}
}
