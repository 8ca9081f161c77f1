package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;

/**
 * Edits an address passed as extra "address". Done returns RESULT_OK with the edited address
 * under "address"; back returns RESULT_CANCELED.
 */
public class AddressScreen extends DefaultSherlockFragmentActivity
{
	private EditText street;

	private EditText houseNumber;

	private EditText postalCode;

	private EditText city;

	@Override
	public int getLayoutId()
	{
		return R.layout.construction_documents_address_screen;
	}

	@Override
	public String getActivityTitle()
	{
		return getString(R.string.address);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

		street = (EditText)findViewById(R.id.street_value);
		houseNumber = (EditText)findViewById(R.id.house_number_value);
		postalCode = (EditText)findViewById(R.id.postal_code_value);
		city = (EditText)findViewById(R.id.city_value);

		// On recreation the EditTexts restore their own text.
		if (savedInstanceState == null && getIntent().hasExtra("address"))
		{
			Address address = getIntent().getParcelableExtra("address");
			street.setText(address.getThoroughfare());
			houseNumber.setText(address.getFeatureName());
			postalCode.setText(address.getPostalCode());
			city.setText(address.getLocality());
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
		if (item.getItemId() == R.id.done_menu_item)
		{
			// All four fields are set, "" when empty, because ProjectDetails.parseAddress
			// concatenates them.
			Address address = new Address(LocaleDelegate.getPreferenceLocale(this));
			address.setThoroughfare(street.getText().toString().trim());
			address.setFeatureName(houseNumber.getText().toString().trim());
			address.setPostalCode(postalCode.getText().toString().trim());
			address.setLocality(city.getText().toString().trim());

			Intent data = new Intent();
			data.putExtra("address", address);
			setResult(RESULT_OK, data);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
