/*
 * Loads the settings screen from XML and turns two entries into links. "customNumbers" opens
 * ListaPrefTel and "customSmsMessage" opens PrefSms. Each click listener returns true, which marks
 * the click as handled.
 */
package dve.safedrive;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference customPrefTelBroj = findPreference("customNumbers");
		customPrefTelBroj
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						Intent settingsActivity = new Intent(Preferences.this, ListaPrefTel.class);
						startActivity(settingsActivity);
						return true;
					}

				});

		Preference customPrefSms = findPreference("customSmsMessage");
		customPrefSms
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						Intent settingsActivity = new Intent(Preferences.this, PrefSms.class);
						startActivity(settingsActivity);
						return true;
					}

				});

	}

}
