/*
 * Base settings activity that, on creation, shows an info dialog unless the global help flag or
 * the subclass's own settings key has been turned off. It also lets the user add a named field to
 * a table through a text input dialog. The tapped view's tag names the table, and the dialog
 * passes the entered text through a callback to the subclass's addNewField. The info dialog's
 * negative button stores false under the settings key, so the dialog stays hidden on later
 * launches.
 */
package de.veldalin.bosch.baudoku.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.view.CustomContentDialog;
import de.veldalin.bosch.baudoku.measuringcamera.preferences.PreferenceConnector;

public abstract class SettingsSherlockFragmentActivity extends DefaultSherlockFragmentActivity {
	
	/**
	 * Maximum length of a new field name; the input dialog's length filter stops typing at this
	 * many characters.
	 */
	public static final int MAX_LENGTH = 40;
	
	private NewFieldInterface callback = new NewFieldInterface(){

		@Override
		public void onDone(String table, String name) {
			addNewField(table, name);
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both preferences default to true, so the info dialog appears on first launch until
		// either one is set to false.
		if (PreferenceConnector.readBoolean(this, "BAUDOKU_HELP", true) && PreferenceConnector.readBoolean(this, getSettingsKey(), true))
			showInfo();
	}
	
	/**
	 * Looks up a string resource by its name. When getIdentifier finds no match it returns 0 and
	 * the lookup throws, so the name itself is returned instead; for example, "foo" with no such
	 * resource yields "foo".
	 */
	protected String getString(String id) {
		String title;
		try {
			title = getResources().getString(
					getResources().getIdentifier(id, "string", getPackageName()));
		} catch (Resources.NotFoundException e) {
			title = id;
		}
		return title;
	}
	
	public void onNewFieldClicked(View view) {
		final String table = (String) view.getTag();
		
		AlertDialog dialog = getInputDialog(this, table, callback);
		dialog.show();
	}
	
	public static interface NewFieldInterface {
		public void onDone(String table, String name);
	}
	
	public static AlertDialog getInputDialog(final Context context, final String table, final NewFieldInterface callback) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getString(R.string.new_field));
		alert.setMessage(null);
		
		// Set an EditText view to get user input 
		final EditText input = new EditText(context);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
		alert.setView(input);

		alert.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			Editable text = input.getText();
			// Empty input is ignored: the callback runs only when at least one character was
			// entered, and the dialog closes either way.
			if (text.length() > 0) {
				callback.onDone(table, text.toString());
			}
		  }
		});
	
		alert.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.dismiss();
		  }
		});	
	
		AlertDialog dialog = alert.create();
		
		// Opens the soft keyboard once the dialog is shown, so the user can type right away.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
			    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
			                        InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		});
		
		return dialog;
	}
	
	protected void showInfo() {
		final CustomContentDialog infoDialog = new CustomContentDialog();
		
		View layout = LayoutInflater.from(this).inflate(R.layout.layout_info_dialog, null);
		
		TextView message = (TextView) layout.findViewById(R.id.message1);
		message.setText(getInfoMessage());
		
		infoDialog.setLayout(layout);
		
		layout.findViewById(R.id.possitive_bt).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				infoDialog.dismiss();
			}
		});
		
		layout.findViewById(R.id.negative_bt).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreferenceConnector.writeBoolean(SettingsSherlockFragmentActivity.this, getSettingsKey(), false);	
				infoDialog.dismiss();
			}
		});
		
		infoDialog.show(getSupportFragmentManager(), "info_dialog");
	}
	
	protected abstract String getSettingsKey();
	
	protected abstract void addNewField(String table, String name);

	protected abstract CharSequence getInfoMessage();
}
