/*
 * Lists Person objects by full name and tags each row with its Person. instantiate copies the set
 * into a new list, which this adapter and its ArrayAdapter superclass both hold, so setObjects
 * changes that shared list in place. Row order follows the set's iteration order.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.util.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactsAdapter extends ArrayAdapter<Person> {
	
	private List<Person> objects;
	
	public static ContactsAdapter instantiate(Context context, Set<Person> objects){
		return new ContactsAdapter(context, new ArrayList<Person>(objects));
	}

	private ContactsAdapter(Context context, List<Person> objects) {
		super(context, R.layout.layout_contact, objects);
		this.objects = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_contact, parent, false);
		}
		((TextView)convertView.findViewById(R.id.name)).setText(objects.get(position).getFullName());
		// The tag lets click handlers get the Person straight from the row view.
		convertView.setTag(objects.get(position));
		return convertView;
	}
	

	@Override
	public int getCount() {
		return objects == null ? 0 : super.getCount();
	}

	/**
	 * Replaces the contents but does not notify, so the list redraws only after
	 * notifyDataSetChanged is called.
	 */
	public List<Person> setObjects(Set<Person> objects) {
		this.objects.clear();
		this.objects.addAll(objects);
		return this.objects;
	}

}
