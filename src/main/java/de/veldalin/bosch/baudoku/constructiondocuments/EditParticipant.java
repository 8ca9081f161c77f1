/*
 * Edits a participant's names, address, phone, email, fax and note, pre-filled from a "person"
 * extra when one is given. The done menu item checks that both names are filled, then returns
 * RESULT_OK with extras under the keys that ParticipantDetails.loadValues reads back. Back returns
 * RESULT_CANCELED. The address is picked on AddressScreen, and the returned Address object, not
 * the text field, is what goes back to the caller.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.util.Person;

/**
 * Activity for editing participants' details.
 * 
 */
public class EditParticipant extends DefaultSherlockFragmentActivity
{
	private final static int ADDRESS_SUBSCREEN = 101;

	/**
	 * Set from the incoming person or from the AddressScreen result; the address EditText only
	 * shows its formatted text.
	 */
	private Address address;

	private EditText firstName;

	private EditText lastName;

	private EditText addressValue;

	private EditText phone;

	private EditText email;

	private EditText fax;

	private EditText note;

	@Override
	public int getLayoutId()
	{
		return R.layout.construction_documents_participant_edit;
	}

	@Override
	public String getActivityTitle()
	{
		// Requires a "name" extra on the launching intent.
		return getIntent().getCharSequenceExtra("name").toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

		firstName = (EditText)findViewById(R.id.first_name);
		lastName = (EditText)findViewById(R.id.last_name);
		addressValue = (EditText)findViewById(R.id.address_contact);
		phone = (EditText)findViewById(R.id.phone);
		email = (EditText)findViewById(R.id.email);
		fax = (EditText)findViewById(R.id.fax);
		note = (EditText)findViewById(R.id.note);

		if (getIntent().hasExtra("person"))
		{
			loadValues((Person)getIntent().getParcelableExtra("person"));
		}
	}

	/**
	 * Optional fields are filled only when the person has a non-null value; otherwise they keep
	 * the layout's defaults.
	 */
	private void loadValues(Person contactPerson)
	{
		firstName.setText(contactPerson.getFirstName());
		lastName.setText(contactPerson.getLastName());

		if (contactPerson.getAddress() != null)
		{
			address = contactPerson.getAddress();
			addressValue.setText(ProjectDetails.parseAddress(contactPerson.getAddress()));
		}

		if (contactPerson.getPhoneAsString() != null)
		{
			phone.setText(contactPerson.getPhoneAsString());
		}
		if (contactPerson.getEmailAsString() != null)
		{
			email.setText(contactPerson.getEmailAsString());
		}
		if (contactPerson.getFaxAsString() != null)
		{
			fax.setText(contactPerson.getFaxAsString());
		}
		if (contactPerson.getNote() != null)
		{
			note.setText(contactPerson.getNote());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.done_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == R.id.done_menu_item)
		{
			// Only the first empty required field gets focus and an error, and nothing is returned
			// until both names are filled.
			if (TextUtils.isEmpty(firstName.getText()))
			{
				firstName.requestFocus();
				firstName.setError(getString(R.string.first_name_required));
			}
			else if (TextUtils.isEmpty(lastName.getText()))
			{
				lastName.requestFocus();
				lastName.setError(getString(R.string.last_name_required));
			}
			else
			{
				Intent i = new Intent();

				i.putExtra("edit", true);
				// "name" joins the two names with a space, so "Ann" and "Lee" give "Ann Lee".
				i.putExtra("name", firstName.getText() + " " + lastName.getText());
				i.putExtra("fName", firstName.getText());
				i.putExtra("lName", lastName.getText());
				// Optional extras are added only for non-empty fields, and the receiver's
				// containsKey checks then hide the rows that are missing.
				if (!TextUtils.isEmpty(addressValue.getText()))
				{
					i.putExtra("address", address);
				}

				if (!TextUtils.isEmpty(phone.getText()))
				{
					i.putExtra("phone", phone.getText());
				}

				if (!TextUtils.isEmpty(email.getText()))
				{
					i.putExtra("mail", email.getText());
				}

				if (!TextUtils.isEmpty(fax.getText()))
				{
					i.putExtra("fax", fax.getText());
				}

				if (!TextUtils.isEmpty(note.getText()))
				{
					i.putExtra("note", note.getText());
				}

				setResult(RESULT_OK, i);
				finish();
			}
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	public void onAddressClicked(View view)
	{
		Intent i = new Intent(this, AddressScreen.class);
		if (address != null)
		{
			i.putExtra("address", address);
		}
		// The current address, if any, is passed to AddressScreen; its result comes back to
		// onActivityResult under ADDRESS_SUBSCREEN.
		startActivityForResult(i, ADDRESS_SUBSCREEN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ADDRESS_SUBSCREEN:
				// A cancelled result or one without data keeps the previous address.
				if (resultCode == RESULT_OK && data != null)
				{
					address = (Address)data.getParcelableExtra("address");
					((EditText)findViewById(R.id.address_layout_contact).findViewById(R.id.address_contact))
							.setText(ProjectDetails.parseAddress(address));
				}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Tells the caller the edit was cancelled, so it keeps its current values.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
