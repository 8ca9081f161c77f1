/*
 * Lists PreferenceModel rows. Each row has a switch that writes its enabled state to the database
 * and, for deletable rows, a delete button that asks for confirmation in a dialog before deleting
 * the row and removing it from the list. The constructor sets the table on every model and appends
 * a dummy model to the caller's list, which is drawn as an "add new" row tagged with the table
 * name. add and insert also set the table, so every model can write to it. The first row's layout
 * listener resizes the ListView to fit all rows.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.model.PreferenceModel;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;

import java.util.List;

public class PreferenceAdapter extends ArrayAdapter<PreferenceModel> {
	
	private List<PreferenceModel> objects;
	/**
	 * Both widget fields are overwritten on each bind; each row's listeners capture their own
	 * preference, not these fields.
	 */
	private CompoundButton switchWidget;
	private ImageView delete_bt;
	private String table;

	public PreferenceAdapter(Context context, List<PreferenceModel> objects, String table) {
		super(context, R.layout.layout_preference, objects);
		this.objects = objects;
		this.table = table;
		for (PreferenceModel model: this.objects){
			model.setTable(table);
		}
		// The dummy becomes part of the caller's list and is counted in the height computed by
		// LayoutListener.
		this.objects.add(PreferenceModel.newDummyInstance(context, table));
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final PreferenceModel preference = objects.get(position);
		//check dummy instance
		if(preference.isDummy()){
			// convertView is ignored and a new view is always inflated, because dummy and normal
			// rows use different layouts.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_preference_add_new, parent, false);
			convertView.findViewById(R.id.clickable_layout).setTag(preference.getTable());
		} else {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_preference, parent, false);
			switchWidget = (CompoundButton) convertView.findViewById(R.id.switch_widget);
			switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The listener is attached before setChecked below, so setting the initial
					// state can fire it and write the stored value back to the database.
					preference.toggleEnabled(isChecked);
				}
			});
			delete_bt = (ImageView) convertView.findViewById(R.id.delete_bt);
			delete_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CustomContentDialog deleteDialog = new CustomContentDialog();
					View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_delete_dialog, null);
					deleteDialog.setLayout(customLayout);
					customLayout.findViewById(R.id.possitive_bt).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//delete the item from the database
							preference.delete();
							//delete item from list
							PreferenceAdapter.this.remove(preference);
							deleteDialog.dismiss();
						}
					});
					customLayout.findViewById(R.id.negative_bt).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
						}
					});
					// The cast needs the adapter's Context to be a FragmentActivity.
					deleteDialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "delete_dialog");
				}
			});
			switchWidget.setText(preference.getName());
			switchWidget.setChecked(preference.isSelected());
			delete_bt.setVisibility(preference.isDeletable()? View.VISIBLE : View.GONE);
		}
		if (position == 0) {
			// resize the list so that all items are shown
			convertView.getViewTreeObserver().addOnGlobalLayoutListener(
					new LayoutListener(parent, convertView));
		}
		return convertView;
	}
	
	@Override
	public void add(PreferenceModel object) {
		// Sets the table before adding so that toggleEnabled and delete on this model reach the
		// right table.
		object.setTable(table);
		super.add(object);
	}
	
	@Override
	public void insert(PreferenceModel object, int index) {
		object.setTable(table);
		super.insert(object, index);
	}
	
	public String getTable(){
		return table;
	}
	
	private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private ViewGroup parent;
		private View convertView;

		public LayoutListener(ViewGroup parent, View convertView) {
			this.parent = parent;
			this.convertView = convertView;
		}

		@Override
		public void onGlobalLayout() {
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			// Assumes every row is as tall as the first. For example, four models plus the dummy
			// with 60px rows and a 2px divider give 5 * 62 = 310.
			int viewHeight = objects.size()
					* (convertView.getHeight() + ((ListView) parent)
							.getDividerHeight());
			params.height = viewHeight;
			parent.setLayoutParams(params);
			// Removing itself makes the resize run once per listener added for row 0.
			convertView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		
	}	


}
