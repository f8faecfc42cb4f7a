/*
 * Turns a user-chosen screen of buttons, checkboxes and seek bars into network messages sent by
 * UDP or TCP to the address and port stored in shared preferences. onResume calls init, which
 * inflates the layout picked by index from the layouts list, labels its views from preferences and
 * registers this activity as their listener. Clicks and seek-bar releases pass checkParameters,
 * build a text or hex payload (hex through toHex) and hand it to sendUdp or sendTcp; a negative
 * result code becomes a toast through error. One DatagramSocket made in onCreate serves both
 * sending and ReceiverUdp, which toasts when a datagram matches the stored acknowledgement, while
 * a TCP send that resolves its host replaces the connection and starts a ReceiverTcp waiting for
 * one reply line. A long press on the icon opens the settings screen, behind a password dialog
 * when one is stored.
 */
package com.dornevex.remotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A single instance handles every view's events, and each callback tells the views apart by view
 * id.
 */
public class RemoteControlActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * Error codes. All are negative, so callers can test err < 0. A result of 0 means success.
	 */
	public static final int BAD_MIN_VALUE = -8;
	public static final int BAD_MAX_VALUE = -7;
	public static final int ERROR_BAR_LIMITS = -6;
	public static final int ERROR_SOCKET = -5;
	public static final int BAD_HEX = -4;
	public static final int BAD_PORT = -3;
	public static final int BAD_IP = -2;
	public static final int ERROR_TX = -1;
	public static final String PREFS_NAME = "SRC1";

	// sockets
	Socket sTcp;
	/**
	 * Shared by both directions: sendUdp sends through it and ReceiverUdp reads from it, so
	 * replies addressed to the sending port reach the receiver.
	 */
	DatagramSocket sUdp;

	/**
	 * At most one TCP connection and its receiver are kept. sendTcp closes sTcp and cancels rTcp
	 * before replacing both.
	 */
	ReceiverTcp rTcp;
	ReceiverUdp rUdp;

	// Layout related
	// type of button layout, default is 1
	String defaultLayout = "1";

	// Preference storage
	SharedPreferences.Editor editor;
	/**
	 * Read again on every event rather than cached in fields, so edits made in PreferencesActivity
	 * apply to the next send.
	 */
	private SharedPreferences pref;

	// List for storing layouts
	List<RemoteControlLayout> layouts;

	/**
	 * Fills the layout table, opens the UDP socket, then starts its receiver. The socket must
	 * exist before rUdp begins reading it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();

		// Layouts init
		layouts = new ArrayList<RemoteControlLayout>();
		initLayouts();

		// Without this socket neither UDP sending nor receiving can work, so a failure ends the
		// process with status ERROR_TX.
		try {
			sUdp = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			System.exit(ERROR_TX);
		}

		rUdp = new ReceiverUdp();
		// This receiver is started once per activity creation, and its loop runs until onDestroy
		// closes the socket, so it runs on the thread pool and leaves the serial executor free
		// for ReceiverTcp.
		rUdp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * init runs here rather than in onCreate, so coming back from PreferencesActivity redraws the
	 * layout, labels and listeners from the values just stored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	/** Initializes all layouts */
	public void initLayouts() {
		// Layout 1
		layouts.add(new RemoteControlLayout(R.layout.button1, 1, 0, 0, 0, 0));
		// Layout 2
		layouts.add(new RemoteControlLayout(R.layout.button2, 2, 0, 0, 0, 0));
		// Layout 3
		layouts.add(new RemoteControlLayout(R.layout.button3, 3, 0, 0, 0, 0));
		// Layout 4
		layouts.add(new RemoteControlLayout(R.layout.button4, 4, 0, 0, 0, 0));
		// Layout 5
		layouts.add(new RemoteControlLayout(R.layout.button4check1, 4, 1, 0, 0, 0));
		// Layout 6
		layouts.add(new RemoteControlLayout(R.layout.button4check2, 4, 2, 0, 0, 0));
		// Layout 7
		layouts.add(new RemoteControlLayout(R.layout.button6, 6, 0, 0, 0, 0));
		// Layout 8
		layouts.add(new RemoteControlLayout(R.layout.multiplebuttons, 2, 2, 0, 2, 2));
	}

	// Layout related
	public void init() {

		// get shared preferences setted by user
		// The stored preference is a zero-based index into layouts. The default "1" therefore
		// picks the second entry, R.layout.button2, and a value outside 0..7 throws.
		int layout = Integer.parseInt(pref.getString("buttonnumbers",
				defaultLayout));

		// set layout
		setContentView(layouts.get(layout).layout);

		// set texts and on-click methods
		int buttons = layouts.get(layout).buttons;
		// These counts decide how many of the numbered views below are looked up. findViewById
		// returns null for an id the inflated layout lacks, so each layout resource must contain
		// the ids up to its counts.
		int checks = layouts.get(layout).checkboxes;
		int seekbars = layouts.get(layout).seekbars;
		int spinners = layouts.get(layout).spinners;

		// Labels come from the keys name1 to name6 and fall back to the string resources when the
		// user has set none.
		if (buttons > 0) {
			bt1 = (Button) findViewById(R.id.bt1);
			bt1.setOnClickListener(this);
			String s = pref.getString("name1", getString(R.string.txt_button1));
			bt1.setText(s);
		}

		if (buttons > 1) {
			bt2 = (Button) findViewById(R.id.bt2);
			bt2.setOnClickListener(this);
			String s = pref.getString("name2", getString(R.string.txt_button2));
			bt2.setText(s);
		}

		if (buttons > 2) {
			bt3 = (Button) findViewById(R.id.bt3);
			bt3.setOnClickListener(this);
			String s = pref.getString("name3", getString(R.string.txt_button3));
			bt3.setText(s);
		}

		if (buttons > 3) {
			bt4 = (Button) findViewById(R.id.bt4);
			bt4.setOnClickListener(this);
			String s = pref.getString("name4", getString(R.string.txt_button4));
			bt4.setText(s);
		}

		if (buttons > 4) {
			bt5 = (Button) findViewById(R.id.bt5);
			bt5.setOnClickListener(this);
			String s = pref.getString("name5", getString(R.string.txt_button5));
			bt5.setText(s);
		}

		if (buttons > 5) {
			bt6 = (Button) findViewById(R.id.bt6);
			bt6.setOnClickListener(this);
			String s = pref.getString("name6", getString(R.string.txt_button6));
			bt6.setText(s);
		}

		// Checkboxes send their clicks to the same onClick as buttons, and their captions come
		// from checkname1 to checkname6.
		if (checks > 0) {
			cb1 = (CheckBox) findViewById(R.id.cb1);
			cb1.setOnClickListener(this);
			String s = pref.getString("checkname1",
					getString(R.string.txt_checkbox1));
			cb1.setText(s);
		}

		if (checks > 1) {
			cb2 = (CheckBox) findViewById(R.id.cb2);
			cb2.setOnClickListener(this);
			String s = pref.getString("checkname2",
					getString(R.string.txt_checkbox2));
			cb2.setText(s);
		}

		if (checks > 2) {
			cb3 = (CheckBox) findViewById(R.id.cb3);
			cb3.setOnClickListener(this);
			String s = pref.getString("checkname3",
					getString(R.string.txt_checkbox3));
			cb3.setText(s);
		}

		if (checks > 3) {
			cb4 = (CheckBox) findViewById(R.id.cb4);
			cb4.setOnClickListener(this);
			String s = pref.getString("checkname4",
					getString(R.string.txt_checkbox4));
			cb4.setText(s);
		}

		if (checks > 4) {
			cb5 = (CheckBox) findViewById(R.id.cb5);
			cb5.setOnClickListener(this);
			String s = pref.getString("checkname5",
					getString(R.string.txt_checkbox5));
			cb5.setText(s);
		}

		if (checks > 5) {
			cb6 = (CheckBox) findViewById(R.id.cb6);
			cb6.setOnClickListener(this);
			String s = pref.getString("checkname6",
					getString(R.string.txt_checkbox6));
			cb6.setText(s);
		}

		if (spinners > 0) {
			sp1 = (Spinner) findViewById(R.id.sp1);
			sp1.setOnItemSelectedListener(this);
			String s = pref.getString("spinnername1",
					getString(R.string.txt_spinner1));
		}

		if (spinners > 1) {
			sp2 = (Spinner) findViewById(R.id.sp2);
			sp2.setOnItemSelectedListener(this);
			String s = pref.getString("spinnername2",
					getString(R.string.txt_spinner2));
		}

		if (spinners > 2) {
			sp3 = (Spinner) findViewById(R.id.sp3);
			sp3.setOnItemSelectedListener(this);
			String s = pref.getString("spinnername3",
					getString(R.string.txt_spinner3));
		}
		
		if (spinners > 3) {
			sp4 = (Spinner) findViewById(R.id.sp4);
			sp4.setOnItemSelectedListener(this);
			String s = pref.getString("spinnername4",
					getString(R.string.txt_spinner4));
		}
		
		if (spinners > 4) {
			sp5 = (Spinner) findViewById(R.id.sp5);
			sp5.setOnItemSelectedListener(this);
			String s = pref.getString("spinnername5",
					getString(R.string.txt_spinner5));
		}
		
		if (spinners > 5) {
			sp6 = (Spinner) findViewById(R.id.sp6);
			sp6.setOnItemSelectedListener(this);
			String s = pref.getString("spinnername6",
					getString(R.string.txt_spinner6));
		}


		// Each seek bar reports to onStopTrackingTouch, and its caption TextView takes its text
		// from the seekbarname keys.
		if (seekbars > 0) {
			tvsb1 = (TextView) findViewById(R.id.tvSeekBar1);
			sb1 = (SeekBar) findViewById(R.id.sb1);
			sb1.setOnSeekBarChangeListener(this); // sets the listener that
													// will return sb id
			String s = pref.getString("seekbarname1",
					getString(R.string.txt_seekbar1));
			tvsb1.setText(s);
		}

		if (seekbars > 1) {
			tvsb2 = (TextView) findViewById(R.id.tvSeekBar2);
			sb2 = (SeekBar) findViewById(R.id.sb2);
			sb2.setOnSeekBarChangeListener(this);
			String s = pref.getString("seekbarname2",
					getString(R.string.txt_seekbar2));
			tvsb2.setText(s);
		}

		if (seekbars > 2) {
			tvsb3 = (TextView) findViewById(R.id.tvSeekBar3);
			sb3 = (SeekBar) findViewById(R.id.sb3);
			sb3.setOnSeekBarChangeListener(this);
			String s = pref.getString("seekbarname3",
					getString(R.string.txt_seekbar3));
			tvsb3.setText(s);
		}

		if (seekbars > 3) {
			tvsb4 = (TextView) findViewById(R.id.tvSeekBar4);
			sb4 = (SeekBar) findViewById(R.id.sb4);
			sb4.setOnSeekBarChangeListener(this);
			String s = pref.getString("seekbarname4",
					getString(R.string.txt_seekbar4));
			tvsb4.setText(s);
		}

		if (seekbars > 4) {
			tvsb5 = (TextView) findViewById(R.id.tvSeekBar5);
			sb1 = (SeekBar) findViewById(R.id.sb5);
			sb1.setOnSeekBarChangeListener(this);
			String s = pref.getString("seekbarname5",
					getString(R.string.txt_seekbar5));
			tvsb5.setText(s);
		}

		if (seekbars > 5) {
			tvsb6 = (TextView) findViewById(R.id.tvSeekBar6);
			sb2 = (SeekBar) findViewById(R.id.sb6);
			sb2.setOnSeekBarChangeListener(this);
			String s = pref.getString("seekbarname6",
					getString(R.string.txt_seekbar6));
			tvsb6.setText(s);
		}

		// These two views are looked up whatever the counts are, so every layout resource must
		// contain ivApp and tvDornevex.
		ivIcon = (ImageView) findViewById(R.id.ivApp);
		ivIcon.setOnTouchListener(this);

		tvInfo = (TextView) findViewById(R.id.tvDornevex);
		tvInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RemoteControlActivity.this,
						About.class);
				startActivity(intent);
			}
		});
	}

	// updates shared preferences with user inputs
	public void updatePreferences() {
		// Only opens the settings screen. The stored values change there and take effect when
		// onResume calls init on return.
		Intent intent = new Intent(this, PreferencesActivity.class);
		startActivity(intent);
	}

	@Override
	// Overided method that handle pushed button
	public void onClick(View v) {
		// checkParameters shows its own toast when it fails, so a negative result just drops the
		// click.
		if (checkParameters() >= 0) {
			String ip = pref.getString("ip", "");

			// This repeats the parse checkParameters made on the same key, so once that check has
			// passed it does not fail here.
			int port = 0;
			try {
				port = Integer.parseInt(pref.getString("port", "0"));
			} catch (Exception e) {
				error(BAD_PORT);
			}

			byte[] data = null;
			int err = 0;

			// Buttons and checkboxes share this dispatch by view id. Any other id falls to default
			// and sends nothing.
			switch (v.getId()) {
			case R.id.bt1:
				// check data format
				if (pref.getBoolean("hexdata1", false)) {
					data = toHex(pref.getString("data1", ""));
				} else
					data = pref.getString("data1", "").getBytes();

				// Only toHex produces null, so BAD_HEX means an odd length or a pair that is not
				// hex.
				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("tcp1", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			// bt2 to bt6 repeat bt1, with keys whose suffix matches the button number.
			case R.id.bt2:
				if (pref.getBoolean("hexdata2", false)) {
					data = toHex(pref.getString("data2", ""));
				} else
					data = pref.getString("data2", "").getBytes();

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("tcp2", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.bt3:
				if (pref.getBoolean("hexdata3", false)) {
					data = toHex(pref.getString("data3", ""));
				} else
					data = pref.getString("data3", "").getBytes();

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("tcp3", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.bt4:
				if (pref.getBoolean("hexdata4", false)) {
					data = toHex(pref.getString("data4", ""));
				} else
					data = pref.getString("data4", "").getBytes();

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("tcp4", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.bt5:
				if (pref.getBoolean("hexdata5", false)) {
					data = toHex(pref.getString("data5", ""));
				} else
					data = pref.getString("data5", "").getBytes();

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("tcp5", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.bt6:
				if (pref.getBoolean("hexdata6", false)) {
					data = toHex(pref.getString("data6", ""));
				} else
					data = pref.getString("data6", "").getBytes();

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("tcp6", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			// The listener runs after the click has toggled the box, so isChecked gives the new
			// state and picks checkdataon1 or checkdataoff1.
			case R.id.cb1:
				if (((CheckBox) v).isChecked()) {
					data = pref.getString("checkdataon1", "").getBytes();
				} else {
					data = pref.getString("checkdataoff1", "").getBytes();
				}
				// check data format
				if (pref.getBoolean("checkhexdata1", false)) {
					// Hex conversion is applied to whichever string was picked, so both the on and
					// the off text must be valid hex when checkhexdata1 is set.
					data = toHex(new String(data));
				}

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("checktcp1", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			// cb2 to cb6 repeat cb1, with the key suffix matching the box number.
			case R.id.cb2:
				if (((CheckBox) v).isChecked()) {
					data = pref.getString("checkdataon2", "").getBytes();
				} else {
					data = pref.getString("checkdataoff2", "").getBytes();
				}
				// check data format
				if (pref.getBoolean("checkhexdata2", false)) {
					data = toHex(new String(data));
				}

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("checktcp2", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.cb3:
				if (((CheckBox) v).isChecked()) {
					data = pref.getString("checkdataon3", "").getBytes();
				} else {
					data = pref.getString("checkdataoff3", "").getBytes();
				}
				// check data format
				if (pref.getBoolean("checkhexdata3", false)) {
					data = toHex(new String(data));
				}

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("checktcp3", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.cb4:
				if (((CheckBox) v).isChecked()) {
					data = pref.getString("checkdataon4", "").getBytes();
				} else {
					data = pref.getString("checkdataoff4", "").getBytes();
				}
				// check data format
				if (pref.getBoolean("checkhexdata4", false)) {
					data = toHex(new String(data));
				}

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("checktcp4", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.cb5:
				if (((CheckBox) v).isChecked()) {
					data = pref.getString("checkdataon5", "").getBytes();
				} else {
					data = pref.getString("checkdataoff5", "").getBytes();
				}
				// check data format
				if (pref.getBoolean("checkhexdata5", false)) {
					data = toHex(new String(data));
				}

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("checktcp5", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;
			case R.id.cb6:
				if (((CheckBox) v).isChecked()) {
					data = pref.getString("checkdataon6", "").getBytes();
				} else {
					data = pref.getString("checkdataoff6", "").getBytes();
				}
				// check data format
				if (pref.getBoolean("checkhexdata6", false)) {
					data = toHex(new String(data));
				}

				if (data == null) {
					err = BAD_HEX;

				} else if (!pref.getBoolean("checktcp6", false)) {

					// send UDP
					err = sendUdp(data, ip, port);
				} else {
					// send TCP
					err = sendTcp(data, ip, port);
				}
				break;

			default:
				// nothing
			}

			// Zero means the payload went out. Codes from checkParameters never reach here,
			// because it reports them itself.
			if (err < 0)
				error(err);
		}
	}

	/**
	 * Resolves the address on every call, then passes the shared socket to Datagram.sendDatagram
	 * and returns its result as the code.
	 */
	public int sendUdp(byte[] data, String ip, int port) {
		InetAddress ipAddress;
		try {
			ipAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			return BAD_IP;
		}
		return Datagram.sendDatagram(sUdp, data, ipAddress, port);
	}

	/**
	 * Opens a fresh connection for every message. The old socket is closed before the old receiver
	 * is cancelled: a receiver blocked in readLine on that socket then gets an exception and ends,
	 * while cancel alone does not wake a blocking socket read.
	 */
	public int sendTcp(byte[] data, String ip, int port) {

		int err = 0;
		InetAddress ipAddress;
		try {
			ipAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			return BAD_IP;
		}
		try {
			if (sTcp != null) {
				sTcp.close();
				sTcp = null;
			}
			if (rTcp != null) {
				rTcp.cancel(true);
				rTcp = null;
			}

			// The Socket constructor connects before it returns, so a refused or unreachable host
			// shows up as an IOException and ERROR_SOCKET.
			sTcp = new Socket(ipAddress, port);
			// The receiver starts only after sTcp holds the new socket, because its background
			// step reads that field.
			rTcp = new ReceiverTcp();
			rTcp.execute();

			PrintWriter output = new PrintWriter(new OutputStreamWriter(
					sTcp.getOutputStream(), "ISO-8859-1"), true);
			// The payload is sent followed by a line separator. ISO-8859-1 maps each byte to one
			// char and back, so hex bytes of 0x80 and up go out unchanged. Autoflush is on, so
			// println pushes it out at once.
			output.println(new String(data, "ISO-8859-1").toCharArray());

		} catch (UnknownHostException e) {
			err = BAD_IP;
		} catch (IOException e) {
			err = ERROR_SOCKET;

		}

		return err;
	}

	/** Converts a string of hex digit pairs to bytes, null if it is not valid hex */
	public byte[] toHex(String s) {

		// length/2 because 2 characters make one byte

		byte[] data = new byte[s.length() / 2];

		// An odd length cannot form whole pairs, e.g. "ABC", so the result is null and the array
		// sized s.length()/2 above is discarded.
		if (s.length() % 2 == 1) {
			data = null;
		} else {
			// The byte cast keeps the low 8 bits, so "FF" parses to 255 and is stored as -1, bit
			// pattern 0xFF.
			try {
				// do data conversion
				for (int i = 0; i < data.length; i++) {
					// Split 2 characters from string
					String subStr = s.substring(i * 2, i * 2 + 2);
					// Convert 2 hex-charactes in decimal-byte
					data[i] = (byte) Integer.parseInt(subStr, 16);
				}
			} catch (Exception e) {
				// A single bad pair such as "G1" makes parseInt throw, and the whole conversion
				// then yields null rather than a partial array.
				data = null;
			}
		}
		return data;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Each creation opens its own sockets, so they close here. The receivers end when they do.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sUdp is not null here, because onCreate ends the process when it cannot create it.
		sUdp.close();
		if (sTcp != null) {
			try {
				sTcp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a short toast centred on screen. It takes a context so that the receivers' UI-thread
	 * callbacks can pass getBaseContext().
	 */
	public void showToast(Context context, String message) {
		Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		t.show();
	}

	// post error in toast window
	public void error(int errorCode) {

		// Only the eight negative codes have a message. A value of 0 or any other value shows
		// nothing.
		switch (errorCode) {

		case BAD_PORT:
			showToast(this, getString(R.string.txt_err_bad_port));
			break;
		case ERROR_TX:
			showToast(this, getString(R.string.txt_err_error_tx));
			break;
		case BAD_IP:
			showToast(this, getString(R.string.txt_err_bad_ip));
			break;
		case BAD_HEX:
			showToast(this, getString(R.string.txt_err_bad_hex));
			break;
		case ERROR_SOCKET:
			showToast(this, getString(R.string.txt_err_error_socket));
			break;
		case ERROR_BAR_LIMITS:
			showToast(this, getString(R.string.txt_err_bar_limits));
			break;
		case BAD_MAX_VALUE:
			showToast(this, getString(R.string.txt_err_bad_max_value));
			break;
		case BAD_MIN_VALUE:
			showToast(this, getString(R.string.txt_err_bad_min_value));
			break;
		}
	}

	/**
	 * Set on ACTION_DOWN of the icon and read on its ACTION_UP to measure how long the press
	 * lasted.
	 */
	long pressTime;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (v.getId()) {
		case R.id.ivApp:

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The press time is kept in a field, because ACTION_UP arrives in a later call.
				pressTime = System.currentTimeMillis();

			}

			if (event.getAction() == MotionEvent.ACTION_UP) {

				int time = 0;
				try {

					// time is the hold length in seconds. A missing or unparsable value leaves it
					// at 0, so any press longer than 0 ms counts.
					time = Integer.parseInt(pref.getString("time", "0"));
				} catch (Exception e) {

				}

				// E.g. with time 3, a press held 3200 ms gives 3200 > 3000 and proceeds, while a
				// press of 2500 ms does nothing.
				if ((System.currentTimeMillis() - pressTime) > (time * 1000)) {
					// enter password if exists, otherwise preferences
					if (pref.getString("pass", "").equals("")
							|| pref.getString("pass", "").equals(null)) {

						// With no password stored the settings open at once; otherwise auth asks
						// for the password first.
						updatePreferences();
					} else
						auth();
				}
			}
			break;

		}

		// Returning true consumes ACTION_DOWN, which Android needs before it delivers the matching
		// ACTION_UP to this view.
		return true;
	}

	/** Authenticate a user before entering Preferences */
	public void auth() {

		// The dialog does not block. auth returns at show(), and the OK callback later compares
		// the typed text with the stored pass.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final EditText input = new EditText(this);
		alert.setTitle(getString(R.string.txt_authentication));
		alert.setMessage(getString(R.string.txt_msg_enter_pass));
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		alert.setView(input);

		alert.setPositiveButton(getString(R.string.txt_msg_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Only an exact, case-sensitive match opens the settings. A wrong entry
						// just closes the dialog without a message.
						if (pref.getString("pass", "").equals(
								input.getText().toString())) {
							updatePreferences();
						}
					}
				});

		alert.setNegativeButton(getString(R.string.txt_msg_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel
					}
				});

		alert.show();

	}

	// method is obligatory, but code doest no necessary for any operation
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	// method is obligatory, but code doest no necessary for any operation
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	// An AdapterView refuses a click listener, so spinners take this one. A selection sends nothing.
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	// check if IP and port are valid
	public int checkParameters() {
		// Returns 0 or the first failing code and shows that code's toast itself. The IP is
		// checked first and returns at once, so a bad IP hides a bad port.
		int err = 0;

		try {
			// A missing ip key falls back to "no IP", which getByName tries to resolve as a host
			// name.
			InetAddress.getByName(pref.getString("ip", "no IP"));

		} catch (Exception e) {
			err = BAD_IP;
			error(BAD_IP);
			return err;
		}

		try {
			int port = Integer.parseInt(pref.getString("port", "no Port"));
			// Accepts 0 to 65535. E.g. "70000" or "-1" gives BAD_PORT, "0" passes, and the default
			// "no Port" fails parsing and lands in the catch.
			if (port < 0 || port > 65535) {
				err = BAD_PORT;
				error(BAD_PORT);
			}
		} catch (Exception e) {
			err = BAD_PORT;
			error(BAD_PORT);
		}

		return err;
	}

	// get maximum value
	public Integer getMaxValue(String key) {
		// A missing key gives 100. A non-numeric value shows BAD_MAX_VALUE and returns null, and
		// the seek-bar handler then sends nothing.
		Integer maxValue = null;

		try {
			maxValue = Integer.parseInt(pref.getString(key, "100"));
		} catch (Exception e) {
			error(BAD_MAX_VALUE);
		}

		return maxValue;
	}

	// get minimum value, null if the stored value is not a number
	public Integer getMinValue(String key) {
		// A missing key gives 0, so with neither min nor max stored the bar sends 0 to 100.
		Integer minValue = null;

		try {
			minValue = Integer.parseInt(pref.getString(key, "0"));
		} catch (Exception e) {
			error(BAD_MIN_VALUE);
		}

		return minValue;
	}

	// selected bar value exchanged to data
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Sends once when the finger leaves the bar, not on every progress change.
		if (checkParameters() >= 0) {
			String ip = pref.getString("ip", "");

			int port = 0;
			try {
				port = Integer.parseInt(pref.getString("port", "0"));
			} catch (Exception e) {
				error(BAD_PORT);
			}

			byte[] data;
			int err = 0;
			try {
				// Any exception thrown in the cases below is reported by the catch at the end as
				// ERROR_BAR_LIMITS.
				Integer value;
				switch (seekBar.getId()) {
				case R.id.sb1:

					// 1. get max value from preferences, then min value
					// 2. calculate value depeding on barProgressValue

					Integer maxValue = getMaxValue("seekbarmax1");
					if (maxValue != null) {
						Integer minValue = getMinValue("seekbarmin1");

						if (minValue != null) {
							// Treats progress as a percent of the min to max span and uses integer
							// division. E.g. min 10, max 20, progress 33 gives 10 + (10*33)/100 =
							// 13; min 0, max 255, progress 50 gives 127.
							value = minValue
									+ (((maxValue - minValue) * seekBar
											.getProgress()) / 100);

							// check and convert hex-data
							if (pref.getBoolean("seekbarhexdata1", false)) {

								// get data from string to byte
								// hex-bytes are stored at beginning of array
								byte[] data0 = toHex(pref.getString(
										"seekbardata1", ""));
								// The value is added as hex digit characters, not as a raw byte.
								// With seekbardata1 "A0" and value 127, the payload is 0xA0
								// followed by the ASCII bytes of "7f".
								byte[] data1 = Integer.toHexString(value)
										.getBytes();

								// If seekbardata1 is not valid hex, data0 is null, reading its
								// length throws, and the outer catch shows ERROR_BAR_LIMITS.
								data = new byte[data0.length + data1.length];

								System.arraycopy(data0, 0, data, 0,
										data0.length);
								System.arraycopy(data1, 0, data, data0.length,
										data1.length);

							}

							else
								data = (pref.getString("seekbardata1", "") + Integer
										.toString(value.intValue())).getBytes();

							// In text mode the prefix and the decimal value are joined, e.g. "VOL"
							// and 127 send "VOL127". seekbartcp1 chooses TCP, and its default
							// false chooses UDP.
							if (!pref.getBoolean("seekbartcp1", false)) {

								// send UDP
								err = sendUdp(data, ip, port);
							} else {
								// send TCP

								err = sendTcp(data, ip, port);

							}
						}

					}

					break;
				// maxValue was declared in the sb1 case. All cases share the switch's scope, so
				// sb2 to sb6 assign it instead of declaring it again, and otherwise they repeat
				// sb1 with their own key suffix.
				case R.id.sb2:

					maxValue = getMaxValue("seekbarmax2");
					if (maxValue != null) {
						Integer minValue = getMinValue("seekbarmin2");

						if (minValue != null) {
							value = minValue
									+ (((maxValue - minValue) * seekBar
											.getProgress()) / 100);

							// check and convert hex-data
							if (pref.getBoolean("seekbarhexdata2", false)) {

								// get data from string to byte
								// hex-bytes are stored at beginning of array
								byte[] data0 = toHex(pref.getString(
										"seekbardata2", ""));
								byte[] data1 = Integer.toHexString(value)
										.getBytes();

								data = new byte[data0.length + data1.length];

								System.arraycopy(data0, 0, data, 0,
										data0.length);
								System.arraycopy(data1, 0, data, data0.length,
										data1.length);

							}

							else
								data = (pref.getString("seekbardata2", "") + Integer
										.toString(value.intValue())).getBytes();

							if (!pref.getBoolean("seekbartcp2", false)) {

								// send UDP
								err = sendUdp(data, ip, port);
							} else {
								// send TCP

								err = sendTcp(data, ip, port);

							}
						}

					}

					break;
				case R.id.sb3:

					maxValue = getMaxValue("seekbarmax3");
					if (maxValue != null) {
						Integer minValue = getMinValue("seekbarmin3");

						if (minValue != null) {
							value = minValue
									+ (((maxValue - minValue) * seekBar
											.getProgress()) / 100);

							// check and convert hex-data
							if (pref.getBoolean("seekbarhexdata3", false)) {

								// get data from string to byte
								// hex-bytes are stored at beginning of array
								byte[] data0 = toHex(pref.getString(
										"seekbardata3", ""));
								byte[] data1 = Integer.toHexString(value)
										.getBytes();

								data = new byte[data0.length + data1.length];

								System.arraycopy(data0, 0, data, 0,
										data0.length);
								System.arraycopy(data1, 0, data, data0.length,
										data1.length);

							}

							else
								data = (pref.getString("seekbardata3", "") + Integer
										.toString(value.intValue())).getBytes();

							if (!pref.getBoolean("seekbartcp3", false)) {

								// send UDP
								err = sendUdp(data, ip, port);
							} else {
								// send TCP

								err = sendTcp(data, ip, port);

							}
						}

					}

					break;
				case R.id.sb4:

					maxValue = getMaxValue("seekbarmax4");
					if (maxValue != null) {
						Integer minValue = getMinValue("seekbarmin4");

						if (minValue != null) {
							value = minValue
									+ (((maxValue - minValue) * seekBar
											.getProgress()) / 100);

							// check and convert hex-data
							if (pref.getBoolean("seekbarhexdata4", false)) {

								// get data from string to byte
								// hex-bytes are stored at beginning of array
								byte[] data0 = toHex(pref.getString(
										"seekbardata4", ""));
								byte[] data1 = Integer.toHexString(value)
										.getBytes();

								data = new byte[data0.length + data1.length];

								System.arraycopy(data0, 0, data, 0,
										data0.length);
								System.arraycopy(data1, 0, data, data0.length,
										data1.length);

							}

							else
								data = (pref.getString("seekbardata4", "") + Integer
										.toString(value.intValue())).getBytes();

							if (!pref.getBoolean("seekbartcp4", false)) {

								// send UDP
								err = sendUdp(data, ip, port);
							} else {
								// send TCP

								err = sendTcp(data, ip, port);

							}
						}

					}

					break;
				case R.id.sb5:

					maxValue = getMaxValue("seekbarmax5");
					if (maxValue != null) {
						Integer minValue = getMinValue("seekbarmin5");

						if (minValue != null) {
							value = minValue
									+ (((maxValue - minValue) * seekBar
											.getProgress()) / 100);

							// check and convert hex-data
							if (pref.getBoolean("seekbarhexdata5", false)) {

								// get data from string to byte
								// hex-bytes are stored at beginning of array
								byte[] data0 = toHex(pref.getString(
										"seekbardata5", ""));
								byte[] data1 = Integer.toHexString(value)
										.getBytes();

								data = new byte[data0.length + data1.length];

								System.arraycopy(data0, 0, data, 0,
										data0.length);
								System.arraycopy(data1, 0, data, data0.length,
										data1.length);

							}

							else
								data = (pref.getString("seekbardata5", "") + Integer
										.toString(value.intValue())).getBytes();

							if (!pref.getBoolean("seekbartcp5", false)) {

								// send UDP
								err = sendUdp(data, ip, port);
							} else {
								// send TCP

								err = sendTcp(data, ip, port);

							}
						}

					}

					break;
				case R.id.sb6:

					maxValue = getMaxValue("seekbarmax6");
					if (maxValue != null) {
						Integer minValue = getMinValue("seekbarmin6");

						if (minValue != null) {
							value = minValue
									+ (((maxValue - minValue) * seekBar
											.getProgress()) / 100);

							// check and convert hex-data
							if (pref.getBoolean("seekbarhexdata6", false)) {

								// get data from string to byte
								// hex-bytes are stored at beginning of array
								byte[] data0 = toHex(pref.getString(
										"seekbardata6", ""));
								byte[] data1 = Integer.toHexString(value)
										.getBytes();

								data = new byte[data0.length + data1.length];

								System.arraycopy(data0, 0, data, 0,
										data0.length);
								System.arraycopy(data1, 0, data, data0.length,
										data1.length);

							}

							else
								data = (pref.getString("seekbardata6", "") + Integer
										.toString(value.intValue())).getBytes();

							if (!pref.getBoolean("seekbartcp6", false)) {

								// send UDP
								err = sendUdp(data, ip, port);
							} else {
								// send TCP

								err = sendTcp(data, ip, port);

							}
						}

					}

					break;
				}

				// err stays 0 when min or max failed to parse, since their own toast has already
				// been shown.
				if (err < 0) {

					error(err);
				}

			}

			catch (Exception e) {

				error(ERROR_BAR_LIMITS);
			}

		}
	}

	/**
	 * Reads one line from the connection sendTcp has just opened, then ends. execute() runs it on
	 * AsyncTask's serial executor.
	 */
	private class ReceiverTcp extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {

				BufferedReader input = new BufferedReader(new InputStreamReader(
						sTcp.getInputStream()));

				// readLine blocks until a line arrives, the stream ends or the socket closes. At
				// end of stream it returns null, equals then throws, and the catch prints it, so
				// no toast appears.
				String st = input.readLine();
				// Only an exact match with acktcp, line terminator excluded, shows the toast. With
				// no acktcp stored, only an empty line matches.
				if (st.equals(pref.getString("acktcp", ""))) {
					publishProgress();
				}

			} catch (Exception e) {

				System.out.println(e);
			}
			return null;

		}

		/**
		 * Runs on the UI thread, where showing a toast is allowed.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			showToast(getBaseContext(), getString(R.string.txt_msg_ack));
		}
	}

	/**
	 * Listens on the shared UDP socket for acknowledgement datagrams until the activity is
	 * destroyed.
	 */
	private class ReceiverUdp extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Holds up to 1500 bytes per datagram, and a longer one is cut to that length before
			// the comparison. The same buffer and packet are used for every receive.
			byte[] message = new byte[1500];
			DatagramPacket p = new DatagramPacket(message, message.length);
			String data;

			while (true) {

				try {
					sUdp.receive(p);
				} catch (IOException e) {
					// onDestroy has closed the socket, which ends this loop
					e.printStackTrace();
					return null;
				}
				// Decoded with the platform charset. Only the received length is used, so bytes
				// left over from a longer earlier datagram are ignored.
				data = new String(message, 0, p.getLength());

				// With no ackudp stored the expected text is empty, so only an empty datagram
				// produces the toast.
				if (data.equals(pref.getString("ackudp", ""))) {
					publishProgress();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			showToast(getBaseContext(), getString(R.string.txt_msg_ack));
		}
	}
	
	// buttons
	Button bt1;
	/**
	 * init assigns these only when the layout's button count reaches them. Higher ones stay null,
	 * or still refer to a view from an earlier layout after setContentView has replaced it.
	 */
	Button bt2;
	Button bt3;
	Button bt4;
	Button bt5;
	Button bt6;

	// check boxes
	CheckBox cb1;
	CheckBox cb2;
	CheckBox cb3;
	CheckBox cb4;
	CheckBox cb5;
	CheckBox cb6;
	
	// spinners
	Spinner sp1;
	Spinner sp2;
	Spinner sp3;
	Spinner sp4;
	Spinner sp5;
	Spinner sp6;

	// seek bars and related text vies
	TextView tvsb1;
	SeekBar sb1;

	TextView tvsb2;
	SeekBar sb2;

	TextView tvsb3;
	SeekBar sb3;

	TextView tvsb4;
	SeekBar sb4;

	TextView tvsb5;
	SeekBar sb5;

	TextView tvsb6;
	SeekBar sb6;

	/**
	 * The press-and-hold target that leads to the settings screen, wired up in init.
	 */
	ImageView ivIcon;
	TextView tvInfo;

}
