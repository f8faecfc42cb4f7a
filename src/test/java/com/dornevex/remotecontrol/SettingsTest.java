/*
 * Checks how settings are reached and used: a long press on the app icon or a password dialog
 * opens the settings screen. Values entered on that screen reach the main screen's labels and
 * sends, and tapping the name opens About. Each test writes the default shared preferences, starts
 * the main activity, and then checks the next intent it started or what it sent to a loopback UDP
 * socket.
 */
package com.dornevex.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings access, the settings screen and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The same default preferences that the settings screen writes and the main screen reads.
	 */
	SharedPreferences pref = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	RemoteControlActivity start() {
		return Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
	}

	/** Touches the icon and releases it after the given milliseconds, on the wall clock the app reads. */
	void holdIcon(RemoteControlActivity activity, long hold) throws InterruptedException {
		View icon = activity.findViewById(R.id.ivApp);
		// Both events carry time 0, so the app can only measure the hold from the clock between
		// them.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(hold);
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertOpened(RemoteControlActivity activity, Class<?> screen) {
		// Removes the intent from Robolectric's queue, so a later call sees only intents started
		// after it; the call returns null when none was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity, screen), intent.getComponent());
	}

	/** Types the password into the dialog the icon opened and presses OK. */
	void enterPassword(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog closes after OK whether the password was right or wrong.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void holdingTheIconLongerThanTimeOpensTheSettings() throws Exception {
		pref.edit().putString("time", "1").commit();
		RemoteControlActivity activity = start();

		// 500 ms and 1100 ms sit on either side of a time of 1, read as seconds.
		holdIcon(activity, 500);
		assertNull(shadowOf(activity).getNextStartedActivity());

		holdIcon(activity, 1100);
		assertOpened(activity, PreferencesActivity.class);
	}

	@Test
	public void passwordGuardsTheSettings() throws Exception {
		pref.edit().putString("pass", "secret").commit();
		RemoteControlActivity activity = start();

		// With a password set, even a 50 ms hold brings up the dialog.
		holdIcon(activity, 50);
		enterPassword("guess");
		assertNull(shadowOf(activity).getNextStartedActivity());

		holdIcon(activity, 50);
		enterPassword("secret");
		assertOpened(activity, PreferencesActivity.class);
	}

	@Test
	public void valuesEnteredOnTheSettingsScreenAreWhatTheMainScreenShowsAndSends()
			throws Exception {
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			device.setSoTimeout(5000);
			// The preferences set through these Preference objects are stored in the default
			// shared preferences, which start() then reads.
			PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class)
					.setup().get();
			((EditTextPreference) settings.findPreference("ip")).setText("127.0.0.1");
			((EditTextPreference) settings.findPreference("port"))
					.setText(Integer.toString(device.getLocalPort()));
			((ListPreference) settings.findPreference("buttonnumbers")).setValue("7");
			((EditTextPreference) settings.findPreference("name2")).setText("Lamp");
			((EditTextPreference) settings.findPreference("data2")).setText("lamp on");

			RemoteControlActivity activity = start();
			Button button = (Button) activity.findViewById(R.id.bt2);
			// Button 2's label comes from "name2", and its send from "data2", by UDP since tcp2 is
			// unset.
			assertEquals("Lamp", button.getText().toString());
			// layout 7 is the only one with seek bars
			assertNotNull(activity.findViewById(R.id.sb1));

			button.performClick();
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			device.receive(p);
			assertEquals("lamp on", new String(p.getData(), 0, p.getLength()));
		}
	}

	@Test
	public void tappingTheNameOpensAboutWhichShowsWhatTheAppDoes() {
		RemoteControlActivity activity = start();
		activity.findViewById(R.id.tvDornevex).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity, About.class), intent.getComponent());

		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		// The About layout's root is the content's first child, and its second child holds the
		// description text.
		ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content))
				.getChildAt(0);
		assertEquals(about.getString(R.string.txt_about),
				((TextView) content.getChildAt(1)).getText().toString());
	}
}
