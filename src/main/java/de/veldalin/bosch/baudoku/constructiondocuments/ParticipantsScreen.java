/*
 * Shows a set of participants, lets the user add, change or remove them, and hands the set back to
 * the caller. The set arrives as the "participants" parcelable list extra and is shared with
 * ContactsAdapter; after each change the adapter gets the set again and is notified. New people
 * come from the system contact picker, read in addContact through several ContentResolver queries,
 * or from manual entry in EditParticipant. Clicking a person opens ParticipantDetails, and its
 * result replaces or removes that person. Done returns the set with RESULT_OK, while back returns
 * RESULT_CANCELED.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.ContactsAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.Email;
import de.veldalin.bosch.baudoku.constructiondocuments.util.Person;
import de.veldalin.bosch.baudoku.constructiondocuments.util.PhoneNumber;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * User can select participants to a new project
 * 
 * 
 */
public class ParticipantsScreen extends DefaultSherlockFragmentActivity {

	/**
	 * Request codes for the three activities started for a result; onActivityResult tells the
	 * results apart by them, so the values must stay distinct.
	 */
	private static final int MANUAL_CONTACT = 97;
	private static final int CONTACT_DETAILS = 98;
	private static final int PICK_CONTACT = 99;

	private ContactsAdapter adapter;
	/**
	 * A HashSet, so a Person that equals one already present, by Person's equals and hashCode, is
	 * stored only once.
	 */
	private Set<Person> participants;
	private ListView list;
	
	/** if participants can be added, edited and deleted */
	private boolean edit; 
	
	/** participant whose details were opened last */
	private Person editParticipant; 

	@Override
	public int getLayoutId() {
		return R.layout.construction_documents_participants_screen;
	}

	@Override
	public String getActivityTitle() {
		return getString(R.string.participants);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize add_new layout
		View addNew = findViewById(R.id.add_new);
		((TextView) addNew.findViewById(R.id.new_field))
				.setText(R.string.new_contact);
		// Without the "edit" extra this is false, so the "new contact" row stays hidden and
		// details results are ignored.
		edit = getIntent().getBooleanExtra("edit", false);
		addNew.setVisibility(edit ? View.VISIBLE : View.GONE);
		getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

		list = (ListView) findViewById(R.id.participants_list);

		// Copying the incoming list into the set drops entries that are equal to one another.
		if (getIntent().hasExtra("participants")) {
			List<Person> parcel = getIntent().getParcelableArrayListExtra("participants");
			participants = new HashSet<Person>(parcel);
		} else {
			participants = new HashSet<Person>();
		}

		// Create an object adapter.
		adapter = ContactsAdapter.instantiate(this, participants);

		// The adapter was built from the same set, so later changes only need setObjects and
		// notifyDataSetChanged.
		list.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.done_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.done_menu_item) {
			// Done button is pressed
			saveParticipants();
			// saveParticipants has already set RESULT_OK with the data, so finishing delivers that
			// result to the caller.
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/** Save selected participants and pass them back as the activity result */
	private void saveParticipants() {
		Intent data = new Intent();
		// Serialize HashSet to a list and pass them to a new Intent
		data.putParcelableArrayListExtra("participants",
				new ArrayList<Person>(participants));

		setResult(RESULT_OK, data);
	}

	/** Leaving with the back button discards the changes */
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, otherwise it
		// would not reach the caller.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/** When user click create a new contact show chooser dialog */
	public void onNewFieldClicked(View view) {
		// Chooser with three buttons: picking a contact, manual entry, and cancel. Each button
		// dismisses the dialog.
		final CustomContentDialog chooserDialog = new CustomContentDialog();
		View layout = LayoutInflater
				.from(this)
				.inflate(R.layout.layout_new_contact_chooser, null);
		chooserDialog.setLayout(layout);
		layout.findViewById(R.id.contacts_bt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
						// The picker returns the chosen contact's content URI in data.getData(),
						// which PICK_CONTACT handling passes to addContact.
						startActivityForResult(intent, PICK_CONTACT);
						chooserDialog.dismiss();
					}
				});
		layout.findViewById(R.id.manual_bt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ParticipantsScreen.this, EditParticipant.class);
						// The name extra only gives the entry screen a label; the fields come back
						// in the result bundle.
						i.putExtra("name", getString(R.string.new_contact));
						startActivityForResult(i, MANUAL_CONTACT);
						chooserDialog.dismiss();
					}
				});
		layout.findViewById(R.id.cancel_bt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooserDialog.dismiss();
					}
				});
		chooserDialog.show(getSupportFragmentManager(), "chooser_dialog");
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
		case MANUAL_CONTACT:
			if (resultCode == RESULT_OK) {
				// The result bundle must hold fName and lName. The other fields are set only when
				// their key is present.
				Bundle bundle = data.getExtras();
				Person newPerson = new Person(bundle.getCharSequence("fName")
						.toString(), bundle.getCharSequence("lName").toString());
				String value;

				if (bundle.containsKey("address")) {
					Address address = bundle.getParcelable("address");
					newPerson.setAddress(address);
				}

				if (bundle.containsKey("phone")) {
					value = bundle.getCharSequence("phone").toString();
					newPerson.setPrimaryPhone(value);
				}

				if (bundle.containsKey("mail")) {
					value = bundle.getCharSequence("mail").toString();
					newPerson.setEmail(value);
				}

				if (bundle.containsKey("fax")) {
					value = bundle.getCharSequence("fax").toString();
					newPerson.setFax(value);
				}

				if (bundle.containsKey("note")) {
					value = bundle.getCharSequence("note").toString();
					newPerson.setNote(value);
				}
				// Adding a person equal to one already in the set leaves the set unchanged, but
				// the list is refreshed anyway.
				participants.add(newPerson);
				adapter.setObjects(participants);
				adapter.notifyDataSetChanged();
			}
			break;
		case CONTACT_DETAILS:
			if (edit && resultCode == RESULT_OK) {
				// The action "save" swaps editParticipant for the returned person. Removing first
				// means an edited person that no longer equals the old one does not stay beside
				// it. Any other action changes nothing, but the list is still refreshed.
				if (data.getAction().equals("save")) {
					Person person = data.getParcelableExtra("person");
					
					participants.remove(editParticipant);
					participants.add(person);
				} else if(data.getAction().equals("delete")) {
					participants.remove(editParticipant);
				}
				
				adapter.setObjects(participants);
				adapter.notifyDataSetChanged();
			}
			break;
		case PICK_CONTACT:
			if (resultCode == RESULT_OK) {
				addContact(data.getData());
			}
			break;
		default:
			super.onActivityResult(reqCode, resultCode, data);
			break;
		}
	}

	/** Fetch new contact information from app Contacts */
	private void addContact(Uri contactData) {
		// initialize values
		List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
		List<Email> emails = new ArrayList<Email>();
		Map<Address, Boolean> addresses = new HashMap<Address, Boolean>();
		String firstName = null;
		String lastName = null;
		String note = null;

		// managedQuery ties this cursor to the activity lifecycle, so it is not closed here; the
		// ContentResolver cursors below are closed explicitly.
		Cursor contactCursor = managedQuery(contactData, new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null, null);

		// If the URI yields no row, nothing is added and the list stays as it was.
		if (contactCursor.moveToFirst()) {
			ContentResolver cr = getContentResolver();

			String person_id = contactCursor.getString(contactCursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			// Get first and last name
			String[] projection = new String[] {
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };
			Cursor nameCur = cr
					.query(ContactsContract.Data.CONTENT_URI,
							projection,
							ContactsContract.Data.MIMETYPE
									+ " =? AND "
									+ ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
									+ " =?",
							new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
									person_id }, null);
			// Only the first structured-name row is read; if there is none, both names stay null.
			if (nameCur.moveToFirst()) {
				firstName = nameCur
						.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				lastName = nameCur
						.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			}
			nameCur.close();

			// Get all the phone numbers of the person
			if (contactCursor.getString(
					contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equals("1")) {
				Cursor phoneCr = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { person_id },
						null);
				// Each phone row becomes a PhoneNumber built from the number, the type code and
				// the IS_PRIMARY string.
				while (phoneCr.moveToNext()) {
					phones.add(new PhoneNumber(phoneCr.getString(phoneCr
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), phoneCr
							.getInt(phoneCr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), phoneCr
							.getString(phoneCr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY))));
				}
				phoneCr.close();
			}
			// Get all the email addresses of the person
			Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { person_id }, null);
			// Every email row of the contact is kept, with its IS_PRIMARY string.
			while (emailCur.moveToNext()) {
				emails.add(new Email(emailCur.getString(emailCur
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), emailCur
						.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY))));
			}
			emailCur.close();
			// Get all the addresses of the person
			Cursor addrCur = cr.query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + " = ? AND "
							+ ContactsContract.Data.MIMETYPE + " = ?",
					new String[] {
							person_id,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
					null);
			// Each postal row yields one Address in the locale chosen in preferences. The whole
			// formatted text goes into the thoroughfare.
			while (addrCur.moveToNext()) {
				String addressText = addrCur
						.getString(addrCur
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
				String primary = addrCur
						.getString(addrCur
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY));

				android.location.Address address = new android.location.Address(LocaleDelegate
						.getPreferenceLocale(this));

				/* 
				 * TODO parse the address line as well. At the moment 
				 * only the complete string is kept as thoroughfare
				 */
				address.setThoroughfare(addressText);
				// The other fields are empty, so ProjectDetails.parseAddress shows the text
				// alone.
				address.setFeatureName("");
				// With the house number, postal code and locality empty, a thoroughfare of "Main
				// St 5, Berlin" is shown by parseAddress as exactly that text, with no second
				// line.
				address.setPostalCode("");
				address.setLocality("");

				// The value is true only when IS_PRIMARY equals "1"; any other value gives false.
				addresses.put(address,
						primary.compareTo("1") == 0 ? true
								: false);
			}
			addrCur.close();

			// note is never read from the contact, so it is set to null.
			Person contact = new Person(firstName, lastName);
			contact.setPhoneAndFax(phones);
			contact.setEmail(emails);
			contact.setAddress(addresses);
			contact.setNote(note);

			// add returns false when an equal Person is already in the set; then the adapter is
			// left untouched.
			if (participants.add(contact)) {
				adapter.setObjects(participants);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** When participant is clicked show {@link ParticipantDetails} dialog */
	public void onContactClicked(View view) {
		// The clicked row's tag holds its Person; a row without one is ignored.
		Person contact = (Person) view.getTag();
		
		if (contact != null) {
			Intent i = new Intent(this, ParticipantDetails.class);
			// The edit flag is passed on, and the optional extras below are added only when the
			// value is not null.
			i.putExtra("edit", edit);
			
			i.putExtra("name", contact.getFullName());
			i.putExtra("fName", contact.getFirstName());
			i.putExtra("lName", contact.getLastName());
			if (contact.getAddress() != null) {
				i.putExtra("address", contact.getAddress());
			}
			if (contact.getPhoneAsString() != null) {
				i.putExtra("phone", contact.getPhoneAsString());
			}
			if (contact.getEmailAsString() != null) {
				i.putExtra("mail", contact.getEmailAsString());
			}
			if (contact.getFaxAsString() != null) {
				i.putExtra("fax", contact.getFaxAsString());
			}
			if (contact.getNote() != null) {
				i.putExtra("note", contact.getNote());
			}
			
			// track on which contact was clicked on.
			editParticipant = contact;
			startActivityForResult(i, CONTACT_DETAILS);
		}
	}
}
