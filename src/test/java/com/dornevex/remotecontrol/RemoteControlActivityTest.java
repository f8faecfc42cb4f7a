/*
 * Drives the main screen under Robolectric while the test's own sockets stand in for the remote
 * device. The test writes settings into the default shared preferences, starts the activity,
 * clicks or releases its controls, and then reads the UDP datagram or TCP line the app sends. It
 * also checks which error toast appears for bad settings. Each test gets a fresh TCP server and
 * UDP socket on one shared loopback port, so the single "port" setting reaches either protocol.
 * Helpers at the end store settings, run the main looper and wait for work that the app does on
 * other threads.
 */
package com.dornevex.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs; the test's own sockets on 127.0.0.1 play the device. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {

	/**
	 * The preferences the activity reads, and the two sockets that play the device, rebuilt before
	 * each test.
	 */
	SharedPreferences pref;
	ServerSocket tcpDevice;
	DatagramSocket udpDevice;

	@Before
	public void setUp() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port; the UDP socket below then binds that same
		// number.
		tcpDevice = new ServerSocket(0, 5, loopback);
		// The 5 s timeouts make a send that never arrives fail the test instead of hanging it.
		tcpDevice.setSoTimeout(5000);
		udpDevice = new DatagramSocket(tcpDevice.getLocalPort(), loopback);
		udpDevice.setSoTimeout(5000);
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		pref.edit().putString("ip", "127.0.0.1")
				.putString("port", Integer.toString(tcpDevice.getLocalPort())).commit();
		// Clears toasts already shown, so counts and latest-toast checks see only this test's
		// toasts.
		ShadowToast.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Frees the port for later tests.
		tcpDevice.close();
		udpDevice.close();
	}

	@Test
	public void settingButtonnumbersPicksTheLayoutAndItsLabels() {
		ActivityController<RemoteControlActivity> controller = launch();
		RemoteControlActivity activity = controller.get();
		// default "1": two buttons with the default labels
		assertEquals("Button 2", label(activity, R.id.bt2));
		assertNull(activity.findViewById(R.id.bt3));

		set("name1", "Lamp", "checkname2", "Fan", "seekbarname1", "Speed");
		// For each layout index, the number of buttons, check boxes and seek bars that should
		// show: {buttons, check boxes, seek bars}.
		int[][] counts = { { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 4, 0, 0 }, { 4, 1, 0 },
				{ 4, 2, 0 }, { 6, 0, 0 }, { 2, 2, 2 } };
		int[] buttons = { R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6 };
		for (int layout = 0; layout < 8; layout++) {
			set("buttonnumbers", Integer.toString(layout));
			// Pausing and resuming makes the screen take up the new "buttonnumbers" value; the
			// asserts below depend on resume rereading it.
			controller.pause().resume();
			int[] count = counts[layout];
			assertEquals("Lamp", label(activity, R.id.bt1));
			assertNotNull(activity.findViewById(buttons[count[0] - 1]));
			// At six buttons buttons[count[0]] would run past the end of the array, so the check
			// for the next button is skipped.
			if (count[0] < 6) {
				assertNull(activity.findViewById(buttons[count[0]]));
			}
			assertEquals(count[1] > 0, activity.findViewById(R.id.cb1) != null);
			assertEquals(count[1] > 1, activity.findViewById(R.id.cb2) != null);
			assertEquals(count[2] > 1, activity.findViewById(R.id.sb2) != null);
		}
		// Read after the loop, when layout 7 shows two of each kind, so every label exists; unset
		// names keep their default text.
		assertEquals("Fan", label(activity, R.id.cb2));
		assertEquals("Check box 1", label(activity, R.id.cb1));
		assertEquals("Speed", label(activity, R.id.tvSeekBar1));
		assertEquals("Seek bar 2", label(activity, R.id.tvSeekBar2));
	}

	@Test
	public void buttonSendsItsDataAsTextOrHexByUdpOrTcp() throws Exception {
		RemoteControlActivity activity = start("buttonnumbers", "3", "data1", "power on",
				"data2", "0aff", "hexdata2", "true", "data3", "mute", "tcp3", "true",
				"data4", "80ff", "hexdata4", "true", "tcp4", "true");

		// Text data over UDP arrives as its characters, with no line end.
		activity.findViewById(R.id.bt1).performClick();
		assertEquals("power on", new String(receiveUdp()));

		activity.findViewById(R.id.bt2).performClick();
		// Hex data "0aff" is sent as the two bytes 0x0a and 0xff.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, receiveUdp());

		// With tcp3 set, the button opens a new connection to the device for each send, so it must
		// be accepted here.
		activity.findViewById(R.id.bt3).performClick();
		try (Socket connection = tcpDevice.accept()) {
			// readLine drops the line end, so the app's trailing newline is not part of the
			// compared text.
			assertEquals("mute", receiveTcpLine(connection));
		}

		// bytes from 0x80 up go over TCP unchanged, then the line end
		activity.findViewById(R.id.bt4).performClick();
		try (Socket connection = tcpDevice.accept()) {
			// Read as raw bytes because a Reader would decode 0x80 and above.
			assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0xff, '\n' },
					connection.getInputStream().readNBytes(3));
		}
	}

	@Test
	public void checkBoxSendsTheDataOfItsNewState() throws Exception {
		RemoteControlActivity activity = start("buttonnumbers", "5", "checkdataon1", "light on",
				"checkdataoff1", "light off", "checkdataon2", "4f4e", "checkhexdata2", "true",
				"checktcp2", "true");

		// The first click checks the box and sends the "on" data, and the second unchecks it and
		// sends "off".
		activity.findViewById(R.id.cb1).performClick();
		assertEquals("light on", new String(receiveUdp()));
		activity.findViewById(R.id.cb1).performClick();
		assertEquals("light off", new String(receiveUdp()));

		activity.findViewById(R.id.cb2).performClick();
		try (Socket connection = tcpDevice.accept()) {
			// checkdataon2 "4f4e", sent as hex over TCP, arrives as the text "ON".
			assertEquals("ON", receiveTcpLine(connection));
		}
	}

	@Test
	public void releasedSeekBarSendsItsPrefixAndScaledValue() throws Exception {
		RemoteControlActivity activity = start("buttonnumbers", "7", "seekbardata1", "vol=",
				"seekbarmin1", "10", "seekbarmax1", "20", "seekbardata2", "4142",
				"seekbarmin2", "0", "seekbarmax2", "255", "seekbarhexdata2", "true",
				"seekbartcp2", "true");

		release((SeekBar) activity.findViewById(R.id.sb1), 33);
		// The expected value for progress 33 between min 10 and max 20 is 13.
		assertEquals("vol=13", new String(receiveUdp()));

		release((SeekBar) activity.findViewById(R.id.sb2), 100);
		try (Socket connection = tcpDevice.accept()) {
			// Hex prefix "4142" arrives as "AB", followed by the value "ff" that progress 100
			// gives between 0 and 255.
			assertEquals("ABff", receiveTcpLine(connection));
		}
	}

	@Test
	public void badAddressShowsItsToastAndSendsNothing() throws Exception {
		// Settings left unset here fall back to the defaults, so bt1 sends "x" by UDP.
		RemoteControlActivity activity = start("data1", "x");
		Button button = (Button) activity.findViewById(R.id.bt1);

		set("ip", "no.such.host.invalid");
		button.performClick();
		assertToast(R.string.txt_err_bad_ip);

		set("ip", "127.0.0.1", "port", "none");
		button.performClick();
		assertToast(R.string.txt_err_bad_port);
		set("port", "65536");
		button.performClick();
		assertToast(R.string.txt_err_bad_port);

		// A port just freed by closing this socket normally has no listener, so a TCP connect to
		// it is refused; only TCP is set, because a UDP send would not fail there.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		set("port", Integer.toString(closed.getLocalPort()), "tcp1", "true");
		button.performClick();
		assertToast(R.string.txt_err_error_socket);
	}

	@Test
	public void badHexDataShowsItsToastAndSendsNothing() throws Exception {
		// "0a0" has an odd number of digits and "zz" has no hex digits at all.
		RemoteControlActivity activity = start("data1", "0a0", "hexdata1", "true",
				"data2", "zz", "hexdata2", "true");

		activity.findViewById(R.id.bt1).performClick();
		assertToast(R.string.txt_err_bad_hex);
		activity.findViewById(R.id.bt2).performClick();
		assertToast(R.string.txt_err_bad_hex);

		// A short wait is enough to show that no datagram came; the expected timeout ends the
		// test.
		udpDevice.setSoTimeout(300);
		try {
			receiveUdp();
			fail("bad hex data was sent");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void badSeekBarSettingsShowTheirToasts() throws Exception {
		// Layout 7 is the one with seek bars; "lots" is not a number.
		RemoteControlActivity activity = start("buttonnumbers", "7", "seekbarmax1", "lots");
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sb1);

		release(seekBar, 50);
		assertToast(R.string.txt_err_bad_max_value);

		set("seekbarmax1", "100", "seekbarmin1", "few");
		release(seekBar, 50);
		assertToast(R.string.txt_err_bad_min_value);

		set("seekbarmin1", "0", "seekbardata1", "0g", "seekbarhexdata1", "true");
		release(seekBar, 50);
		assertToast(R.string.txt_err_bar_limits);
	}

	@Test
	public void udpAcknowledgementShowsItsToast() throws Exception {
		ActivityController<RemoteControlActivity> controller = launch("data1", "ping",
				"ackudp", "pong");
		RemoteControlActivity activity = controller.get();
		activity.findViewById(R.id.bt1).performClick();
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		// Receiving the ping gives the address of the app's sending socket, and the replies go
		// back to that socket.
		udpDevice.receive(p);

		// the other reply comes first and shows nothing, so the only toast is the acknowledgement
		udpDevice.send(new DatagramPacket("other".getBytes(), 5, p.getSocketAddress()));
		udpDevice.send(new DatagramPacket("pong".getBytes(), 4, p.getSocketAddress()));
		awaitToast();
		assertEquals(1, ShadowToast.shownToastCount());
		assertToast(R.string.txt_msg_ack);

		// the receiver ends with the screen, so a recreated screen leaves none running
		AsyncTask<?, ?, ?> receiver = activity.rUdp;
		controller.pause().stop().destroy();
		await(() -> receiver.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(AsyncTask.Status.FINISHED, receiver.getStatus());
	}

	@Test
	public void tcpAcknowledgementShowsItsToast() throws Exception {
		ActivityController<RemoteControlActivity> controller = launch("data1", "ping", "tcp1",
				"true", "acktcp", "pong");
		RemoteControlActivity activity = controller.get();
		Button button = (Button) activity.findViewById(R.id.bt1);

		button.performClick();
		try (Socket connection = tcpDevice.accept()) {
			receiveTcpLine(connection);
			new PrintWriter(connection.getOutputStream(), true).println("other");
			// the receiver reads one line and finishes
			AsyncTask<?, ?, ?> receiver = activity.rTcp;
			await(() -> receiver.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(AsyncTask.Status.FINISHED, receiver.getStatus());
			assertEquals(0, ShadowToast.shownToastCount());
		}

		// A second click opens a new connection, which the test accepts again.
		button.performClick();
		try (Socket connection = tcpDevice.accept()) {
			receiveTcpLine(connection);
			new PrintWriter(connection.getOutputStream(), true).println("pong");
			awaitToast();
			assertToast(R.string.txt_msg_ack);

			// the connection closes with the screen
			controller.pause().stop().destroy();
			connection.setSoTimeout(5000);
			// -1 (end of stream) shows the app closed its side; the timeout keeps a missing close
			// from blocking.
			assertEquals(-1, connection.getInputStream().read());
		}
	}

	/** Stores the settings and starts the screen as Android does. */
	RemoteControlActivity start(String... settings) {
		return launch(settings).get();
	}

	/** As start, keeping the controller that pauses and destroys the screen. */
	ActivityController<RemoteControlActivity> launch(String... settings) {
		set(settings);
		// setup() runs create, start, resume and makes the screen visible, so resume reads the
		// settings stored just above.
		return Robolectric.buildActivity(RemoteControlActivity.class).setup();
	}

	/** Stores the settings, given as key and value pairs ("true" for a check box). */
	void set(String... settings) {
		SharedPreferences.Editor editor = pref.edit();
		// Keys and values alternate, so an odd-length list throws on its last key.
		for (int i = 0; i < settings.length; i += 2) {
			// The value "true" always becomes a boolean, so no text setting can hold the string
			// "true".
			if (settings[i + 1].equals("true")) {
				editor.putBoolean(settings[i], true);
			} else {
				editor.putString(settings[i], settings[i + 1]);
			}
		}
		editor.commit();
	}

	String label(RemoteControlActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	byte[] receiveUdp() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		udpDevice.receive(p);
		// Trims the 1500-byte buffer to the received length; a longer datagram would be cut off at
		// 1500 bytes.
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	String receiveTcpLine(Socket connection) throws Exception {
		// Reads one line through a new reader; it may buffer bytes beyond that line, so each
		// connection here is read only once this way.
		return new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
	}

	void release(SeekBar seekBar, int progress) {
		seekBar.setProgress(progress);
		// Calls the listener by hand, since setProgress alone does not end a touch and the app
		// sends only on release.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	void assertToast(int string) {
		// Runs the posted main-thread work so a queued toast is shown before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(string),
				ShadowToast.getTextOfLatestToast());
		// Resets so the next assertion cannot pass on this toast.
		ShadowToast.reset();
	}

	/** Idles the main looper until a toast shows, or five seconds pass. */
	void awaitToast() throws Exception {
		await(() -> ShadowToast.shownToastCount() > 0);
	}

	/** Idles the main looper until done holds, or five seconds pass. */
	void await(BooleanSupplier done) throws Exception {
		// At most 100 rounds of 50 ms (5 s); it does not fail on timeout, so callers assert the
		// condition afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
