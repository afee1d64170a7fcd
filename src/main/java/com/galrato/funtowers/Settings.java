/*
 * Shows settings from an XML resource; clicking the highscore_reset entry shows a confirmation
 * toast and sets result 123 for the launching activity.
 */
package com.galrato.funtowers;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class Settings extends PreferenceActivity {
	/**
	 * Result code the launching activity receives once the high-score reset entry is clicked.
	 */
	private static final int RESULT_RESET_HIGHSCORE=123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		Preference p=findPreference("highscore_reset");
		p.setOnPreferenceClickListener(new MyPreferenceClickListener());
	}

class MyPreferenceClickListener implements Preference.OnPreferenceClickListener {
	@Override
	public boolean onPreferenceClick(Preference pref) {
	if (pref.getKey().equals("highscore_reset")) {
		Toast.makeText(getBaseContext(), R.string.highscore_reset_confirm,Toast.LENGTH_LONG).show();
		setResult(RESULT_RESET_HIGHSCORE);
	}
	
	// Returning true tells the framework the click was handled.
	return true;
	}
}
}
