package com.dornevex.remotecontrol;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings screen; it writes the default shared preferences that RemoteControlActivity reads. */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
