/*
 * Shows one participant read from intent extras and rebuilds a Person from them. loadValues fills
 * one row per field and hides each row whose extra is absent; it runs again with the extras that
 * EditParticipant returns. Both back and delete return RESULT_OK, so the caller tells them apart
 * by the intent action, "save" or "delete". Row icons start a map search, a direct call or an
 * email chooser for the stored values.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.util.Person;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for showing details of a single participant.
 * 
 */
public class ParticipantDetails extends DefaultSherlockFragmentActivity
{
	private static final int REQUEST_EDIT_PERSON = 50;

	private Person contact;

	/**
	 * Row layouts keyed by the same names as the extras; in each row, the child with id value
	 * holds the text.
	 */
	private Map<String, View> fields;

	@Override
	public int getLayoutId()
	{
		return R.layout.construction_documents_participant_details;
	}

	@Override
	public String getActivityTitle()
	{
		return getIntent().getCharSequenceExtra("name").toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

		fields = new HashMap<String, View>();
		fields.put("name", findViewById(R.id.name_layout));
		fields.put("address", findViewById(R.id.address_layout));
		fields.put("phone", findViewById(R.id.phone_layout));
		fields.put("mail", findViewById(R.id.mail_layout));
		fields.put("fax", findViewById(R.id.fax_layout));
		fields.put("note", findViewById(R.id.note_layout));

		Intent intent = getIntent();

		// The edit and delete buttons are shown only when the caller passes edit=true.
		if (!intent.getBooleanExtra("edit", false))
		{
			findViewById(R.id.buttons_layout).setVisibility(View.GONE);
		}

		loadValues(intent.getExtras());
	}

	@Override
	public void onBackPressed()
	{
		// Returns the Person as last loaded, which includes any edit accepted with RESULT_OK.
		Intent i = new Intent("save");
		i.putExtra("person", contact);
		setResult(RESULT_OK, i);
		super.onBackPressed();
	}

	private void loadValues(Bundle bundle)
	{
		// A fresh Person is built on every load from the required fName and lName extras, so
		// fields missing from a later edit result are dropped rather than kept. The title is set
		// again because the name may have changed.
		contact = new Person(bundle.getCharSequence("fName").toString(), bundle.getCharSequence("lName").toString());
		CharSequence name = contact.getFullName();

		getSupportActionBar().setCustomView(setCustomTitle(name.toString()), params);

		((TextView)fields.get("name").findViewById(R.id.value)).setText(name);

		View layout = fields.get("address");
		if (bundle.containsKey("address"))
		{
			Address address = bundle.getParcelable("address");
			String addressValue = ProjectDetails.parseAddress(address).toString();
			((TextView)layout.findViewById(R.id.value)).setText(addressValue);
			contact.setAddress(address);

			// When the formatted address is empty the row stays hidden, but the address is still
			// stored on the Person.
			if (addressValue.equals(""))
			{
				layout.setVisibility(View.GONE);
			}
			else
			{
				layout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			((TextView)layout.findViewById(R.id.value)).setText("");
			layout.setVisibility(View.GONE);
		}

		layout = fields.get("phone");
		if (bundle.containsKey("phone"))
		{
			String phone = bundle.getCharSequence("phone").toString();
			((TextView)layout.findViewById(R.id.value)).setText(phone);
			contact.setPrimaryPhone(phone);
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)layout.findViewById(R.id.value)).setText("");
			layout.setVisibility(View.GONE);
		}

		layout = fields.get("mail");
		if (bundle.containsKey("mail"))
		{
			String mail = bundle.getCharSequence("mail").toString();
			((TextView)layout.findViewById(R.id.value)).setText(mail);
			contact.setEmail(mail);
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)layout.findViewById(R.id.value)).setText("");
			layout.setVisibility(View.GONE);
		}

		layout = fields.get("fax");
		if (bundle.containsKey("fax"))
		{
			String fax = bundle.getCharSequence("fax").toString();
			((TextView)layout.findViewById(R.id.value)).setText(fax);
			contact.setFax(fax);
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)layout.findViewById(R.id.value)).setText("");
			layout.setVisibility(View.GONE);
		}

		layout = fields.get("note");
		if (bundle.containsKey("note"))
		{
			String note = bundle.getCharSequence("note").toString();
			((TextView)layout.findViewById(R.id.value)).setText(note);
			contact.setNote(note);
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)layout.findViewById(R.id.value)).setText("");
			layout.setVisibility(View.GONE);
		}

	}

	public void onDeleteClicked(View view)
	{
		Intent i = new Intent("delete");
		setResult(RESULT_OK, i);
		finish();
	}

	public void onEditClicked(View view)
	{
		Intent i = new Intent(this, EditParticipant.class);
		i.putExtra("name", contact.getFullName());
		i.putExtra("person", contact);
		startActivityForResult(i, REQUEST_EDIT_PERSON);
	}

	public void onMapIconClicked(View view)
	{
		// Breaks after commas in the formatted address become spaces before it goes into the geo
		// query, so "Street 1,\nTown" becomes "Street 1 Town".
		String address = (String)ProjectDetails.parseAddress(contact.getAddress());

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address.replace(",\n", " ")));
		startActivity(i);
	}

	public void onPhoneIconClicked(View view)
	{
		// ACTION_CALL places the call directly instead of opening the dialer, and Android requires
		// the CALL_PHONE permission for it.
		Intent i = new Intent(Intent.ACTION_CALL);
		i.setData(Uri.parse("tel:" + contact.getPhoneAsString()));
		startActivity(i);
	}

	public void onMailIconClicked(View view)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { contact.getEmailAsString() });

		startActivity(Intent.createChooser(i, getString(R.string.email)));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_EDIT_PERSON:
				// An OK result reloads every row from the returned extras; a cancelled edit leaves
				// them as they are.
				if (resultCode == RESULT_OK)
				{
					loadValues(data.getExtras());
				}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
