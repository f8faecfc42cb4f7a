package com.dornevex.remotecontrol;

import android.app.Activity;
import android.os.Bundle;

/** Shows the app's name and what it does. */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
