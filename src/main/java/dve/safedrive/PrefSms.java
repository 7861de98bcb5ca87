/*
 * Edits the default SMS text kept in the "defaultSmsMessagePrefs" preferences. The field is filled
 * from storage, or from a string resource when nothing is stored yet. A counter under it shows the
 * current length followed by "/100". The text is written back when the save button is pressed and
 * again on pause and on destroy.
 */
package dve.safedrive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PrefSms extends Activity {

	private final String PREFS_NAME = "defaultSmsMessagePrefs";
	private final String DEFAULT_SMS_SAVE = "defaultSmsMessage";
	private final String MESSAGE_LENGTH = "/100";
	
	TextView textlenght;
	EditText smsEditText;
	String sms;
	SharedPreferences settings;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_poraka);

		smsEditText = (EditText) findViewById(R.id.EditTextSmsMessagePref);

		readVariable();

		textlenght = (TextView) findViewById(R.id.TextViewNumberOfChar);
		// With 42 characters the counter reads "42/100"; the same format is recomputed on every
		// text change below.
		textlenght.setText(smsEditText.getText().length() + MESSAGE_LENGTH);

		Button kopceZaSave = (Button) findViewById(R.id.ButtonZacuvajPoraka);
		kopceZaSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				writeVaiable();
			}
		});

		Button kopceZaIzbrisi = (Button) findViewById(R.id.ButtonIzbrisiPoraka);
		kopceZaIzbrisi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing only empties the field; storage is updated by the next save, which
				// onPause also performs.
				smsEditText.setText("");
			}
		});

		smsEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				textlenght.setText(smsEditText.getText().length()
						+ MESSAGE_LENGTH);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}

		});
	}

	/**
	 * Na pocetokot ja citame vrednosta koj ja vneseme od Shared preferences
	 * za default porakata.
	 * */
	public void readVariable() {
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		sms = settings.getString(DEFAULT_SMS_SAVE,
				getString(R.string.SmsPrefDefaultMSG));
		smsEditText.setText(sms);
	}

	/**
	 * So pritisok na kopceZaZacuvuvanje na tastatura se zema tekstot od smsEditText i se
	 * vnesuva vo SharedPreferences pod promenlivata DEFAULT_SMS_SAVE
	 * */
	public void writeVaiable() {
		// commit writes synchronously, so the text is on disk before the screen goes away.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DEFAULT_SMS_SAVE, smsEditText.getText().toString());

		editor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saving here as well as in onPause stores whatever the field held last, including an
		// empty text after clearing.
		writeVaiable();
	}
		
	@Override
	public void onPause() {
		super.onPause();
		writeVaiable();
	}
	
}
