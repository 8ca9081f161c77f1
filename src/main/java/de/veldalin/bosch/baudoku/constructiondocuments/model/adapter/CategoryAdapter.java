/*
 * Binds category rows from a cursor, with column 0 as the id and column 1 as the name, and lets
 * the user pick one category by tapping it. The name is looked up as a string resource and shown
 * raw when there is no such resource. The pick is written into the list passed by the caller, so
 * the caller reads the result from its own list.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends CursorAdapter{
	
	private LayoutInflater inflater;
	private ArrayList<Integer> checked;
	private List<View> lastChecked;
	private Resources resources;

	public CategoryAdapter(Context context, Cursor c, ArrayList<Integer> selectedCategories) {
		super(context, c, 0);
		inflater = LayoutInflater.from(context);
		checked = selectedCategories;
		lastChecked = new ArrayList<View>();
		resources = context.getResources();
	}

	@Override
	public void bindView(View item, Context context, Cursor cur) {
		// getIdentifier returns 0 when no string resource has that name.
		int resourceId = resources.getIdentifier(cur.getString(1), "string", context.getPackageName());
		((TextView)item.findViewById(R.id.name)).setText(resourceId == 0? cur.getString(1): context.getString(resourceId));
		final View checkImage = item.findViewById(R.id.check_image);
		final int category_id = cur.getInt(0);
		// Marked views are stored in lastChecked so a later tap can hide them without rebinding.
		if (checked.contains(category_id)){
			lastChecked.add(checkImage);
			checkImage.setVisibility(View.VISIBLE);
		} else {
			checkImage.setVisibility(View.INVISIBLE);
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides every mark shown so far, then marks only the tapped row, and checked ends
				// up holding just this id, so at most one category stays selected.
				for (View item : lastChecked){
					item.setVisibility(View.INVISIBLE);
				}
				lastChecked.clear();
				lastChecked.add(v.findViewById(R.id.check_image));
				v.findViewById(R.id.check_image).setVisibility(View.VISIBLE);
				checked.clear();
				checked.add(category_id);
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		View res = inflater.inflate(R.layout.layout_category, parent, false);
		return res;
	}

}
