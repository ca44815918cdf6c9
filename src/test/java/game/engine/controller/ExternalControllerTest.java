/*
 * Exercises the external controllers in two ways. Through the running game, the launcher menu
 * connects a Wiimote, a Wiimote with Nunchuk, a Zeemote or an Xbox pad, and each input must show
 * up in the engine's log. Directly, a controller reports to a Recorder. Bluetooth controllers read
 * bytes the test writes into a shadow socket's input feeder; the Xbox pad reads text lines from a
 * local XPadServer. The direct tests also pin the decoding rules: Wiimote report layouts, the
 * Zeemote stick threshold, skipped XPad lines and how link loss is reported.
 */
package game.engine.controller;

import static game.taldetro.zarena.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import game.engine.util.ZeeUtil;
import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import quake.ogl.QuakeMenu;

import stubs.xpad.XPadServer;

/** Options > External controller in the launcher, and the rules the controllers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExternalControllerTest {
	private GameRun run;
	private XPadServer server;

	@After
	public void tearDown() throws Exception {
		// The XPad server closes before the game; each is skipped when the test never made it.
		if (server != null)
			server.close();
		if (run != null)
			run.close();
	}

	/** Menu key, Options, External controller; picks the controller and presses Connect. */
	private void connectFromMenu(int position, String xpadServer) throws Exception {
		// Starts the game only once, so a second call in one test opens the menu on the same
		// running game.
		if (run == null)
			run = GameRun.play();
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run.activity.findViewById(R.id.btn_mnu_main_opts).performClick();
		run.activity.findViewById(R.id.btn_mnu_opt_ec).performClick();
		// The spinner position picks the controller: going by their toasts, the tests use 0 for a
		// Wiimote, 1 for a Wiimote with Nunchuk, 2 for a Zeemote and 3 for an Xbox pad.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.s_ec_controller)).setSelection(position);
		((EditText) d.findViewById(R.id.et_xpad_server)).setText(xpadServer);
		run.idle();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.idle();
	}
	static boolean toast(final String text) throws Exception {
		// Polls with until, as the toast may come only after the connection attempt completes.
		return until(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.showedToast(text); }
		});
	}

	/** Bluetooth on, with one bonded device of that name. */
	static BluetoothDevice bonded(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Turns the adapter on; without it, connecting reports that Bluetooth is off.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1F:32:00:00:01");
		shadowOf(device).setName(name);
		// The bonded set holds only this device, so the controller's search sees just this name; a
		// later call replaces the set.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
		return device;
	}

	/** Waits for the Wiimote's data channel and returns what feeds its input. */
	public static OutputStream wiiData(final Wiimote wii) throws Exception {
		// Waits for both the data socket and the connected state, so fed bytes land on the channel
		// the Wiimote reads.
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() { return wii.mData != null && wii.isConnected(); }
		}));
		return shadowOf(wii.mData).getInputStreamFeeder();
	}

	private Wiimote menuWiimote() throws Exception {
		// Reads QuakeActivity.mGameMenu, then that menu's mWiimote, by reflection; the result is
		// null when the menu created no Wiimote.
		Field f = QuakeMenu.class.getDeclaredField("mWiimote");
		f.setAccessible(true);
		Field m = quake.ogl.QuakeActivity.class.getDeclaredField("mGameMenu");
		m.setAccessible(true);
		return (Wiimote) f.get(m.get(run.activity));
	}

	static void feed(OutputStream out, int... bytes) throws Exception {
		// OutputStream.write(int) keeps only the low eight bits, so values such as 0xA1 or 228
		// each go out as one byte.
		for (int b : bytes)
			out.write(b);
		out.flush();
	}

	@Test
	public void xboxPadButtonsAndSticksReachTheEngine() throws Exception {
		server = new XPadServer(0);
		connectFromMenu(3, "127.0.0.1:" + server.getPort());
		assertTrue(toast("Gamepad ready."));
		server.send("P RIGHT_SHOULDER"); // FIRE
		server.send("R RIGHT_SHOULDER");
		assertTrue(run.await("keyPress: 133"));
		assertTrue(run.await("keyRelease: 133"));
		server.send("T 0 0 1"); // left stick forward
		// Stick 0 pushed forward shows up as mouseMove, and stick 1 pushed right as +right.
		assertTrue(run.await("mouseMove: 0 -250"));
		server.send("T 1 1 0"); // right stick turns right
		assertTrue(run.await("+right"));
	}

	@Test
	public void xboxPadWithoutValidServerShowsToast() throws Exception {
		connectFromMenu(3, "");
		assertTrue(toast("An XPad server is required."));
		// A port that is not a number is rejected, and the toast shows the whole address.
		connectFromMenu(3, "127.0.0.1:pad");
		assertTrue(toast("Invalid XPad server port: 127.0.0.1:pad"));
	}

	@Test
	public void xboxPadsKeepTheirOwnListenerAndConnection() throws Exception {
		Bindings.initQuake();
		server = new XPadServer(0);
		// Two pads share one server, but only the first connects, so it alone gets the line and
		// the second recorder stays empty.
		XBoxGamePad first = new XBoxGamePad("127.0.0.1", server.getPort());
		XBoxGamePad second = new XBoxGamePad("127.0.0.1", server.getPort());
		Recorder one = new Recorder(), two = new Recorder();
		first.setListener(one);
		second.setListener(two);
		first.connect();
		assertTrue(one.has("connected"));
		assertTrue(first.isConnected());
		assertFalse(second.isConnected());
		server.send("P RIGHT_SHOULDER");
		// The label is recorded with the scan code bound to it after Bindings.initQuake, 133 here.
		assertTrue(one.has("RIGHT_SHOULDER+133"));
		assertTrue(two.events.isEmpty());
		server.close();
		assertTrue(one.has("disconnected The XPad server closed the connection."));
		assertFalse(first.isConnected());
	}

	@Test
	public void bluetoothOffShowsToast() throws Exception {
		connectFromMenu(0, "");
		// Without bonded(), Bluetooth stays off, so no Wiimote is created and the menu's field
		// stays null.
		assertEquals("Please enable bluetooth first!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, menuWiimote());
	}

	@Test
	public void wiimoteButtonsReachTheEngine() throws Exception {
		bonded("Nintendo RVL-CNT-01");
		connectFromMenu(0, "");
		assertTrue(toast("Wiimote ready. Hold it sideways."));
		OutputStream in = wiiData(menuWiimote());
		feed(in, 0xA1, 0x30, 0x00, 0x02); // ONE: FIRE
		feed(in, 0xA1, 0x30, 0x00, 0x00);
		assertTrue(run.await("keyPress: 133"));
		assertTrue(run.await("keyRelease: 133"));
	}

	@Test
	public void wiimoteWithNunchukButtonsAndStickReachTheEngine() throws Exception {
		bonded("Nintendo RVL-CNT-01");
		connectFromMenu(1, "");
		assertTrue(toast("Wiimote ready. Hold it vertically in one hand and the Nunchuk in the other."));
		OutputStream in = wiiData(menuWiimote());
		// buttons, then the Nunchuk: stick right, accelerometer, Z held (bit 0 clear)
		feed(in, 0xA1, 0x32, 0x00, 0x00, 228, 128, 0, 0, 0, 0xFE, 0, 0);
		// Both lines come from the one report: the held Z as a key press, and the stick as
		// mouseLook.
		assertTrue(run.await("keyPress: 133"));
		assertTrue(run.await("mouseLook: 20 0"));
	}

	@Test
	public void zeemoteButtonsAndStickReachTheEngine() throws Exception {
		BluetoothDevice device = bonded("Zeemote JS1");
		// The socket is made before connecting and the test writes to its feeder, so the Zeemote
		// must end up reading this same socket.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Zeemote.SPP_UUID);
		connectFromMenu(2, "");
		assertTrue(toast("Zeemote online."));
		OutputStream in = shadowOf(socket).getInputStreamFeeder();
		feed(in, 0x07, 0x01, 0x00); // A: FIRE
		feed(in, 0x08, 0x7F, 0x00); // stick right: RIGHT
		assertTrue(run.await("keyPress: 133"));
		assertTrue(run.await("keyPress: 131"));
	}

	/** Records what a controller reports, one line each. */
	static class Recorder implements IController.IControllerListener {
		/**
		 * Synchronized because the polling test thread reads the list while controller callbacks
		 * add to it.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public void onMessage(String message) { }
		/**
		 * Records the scan code, not the ascii value: "B+32" means B pressed with scan code 32.
		 */
		public void onButtonEvent(String label, boolean pressed, int ascii, int scanCode) { events.add(label + (pressed ? "+" : "-") + scanCode); }
		/**
		 * Locale.ROOT keeps the decimal point a dot, so lines read like "stick -0.51 -0.51" in any
		 * locale.
		 */
		public void onJoystickEvent(IController.JoystickEvent e) { events.add(String.format(Locale.ROOT, "stick %.2f %.2f", e.normalizedX, e.normalizedY)); }
		public void disconnected(String reason) { events.add("disconnected " + reason); }
		public void connected() { events.add("connected"); }
		public void onExtensionInserted(int controller, String name) { events.add("extension " + name); }
		public void onMotionEvent(MotionEvent event) { }

		boolean has(final String line) throws Exception {
			return until(new Callable<Boolean>() {
				public Boolean call() { return events.contains(line); }
			});
		}
	}

	@Test
	public void joystickAngleFollowsZeeUtil() {
		// The four axis directions plus one 0.6/0.8 point in each quadrant, all of length 1.
		float[][] xy = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 }, { 0.6f, 0.8f }, { -0.6f, 0.8f }, { -0.6f, -0.8f }, { 0.6f, -0.8f } };
		float[] out = new float[2];
		for (float[] p : xy) {
			IController.JoystickEvent e = new IController.JoystickEvent(0, 1f, p[0], p[1]);
			ZeeUtil.joyStickToTouchScreen(e.angleDeg, e.normalizedMagnitude, out);
			assertEquals(p[0], out[0], 1e-4);
			// The round trip through angle and magnitude gives back x and the negated y within
			// 1e-4, so (0.6, 0.8) comes out as (0.6, -0.8).
			assertEquals(-p[1], out[1], 1e-4);
		}
	}

	@Test
	public void wiimoteDecodesButtonsReportsAndLinkLoss() throws Exception {
		Bindings.initQuake();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Wiimote wii = new Wiimote(activity);
		Recorder rec = new Recorder();
		wii.setListener(rec);
		// With Bluetooth still off, connect reports it through disconnected rather than throwing.
		wii.connect();
		assertTrue(rec.has("disconnected Bluetooth is off."));

		bonded("Nintendo RVL-CNT-01");
		wii.connect();
		OutputStream in = wiiData(wii);
		// each core button pressed and released alone, in report byte order
		int[][] bits = { { 0x01, 0 }, { 0x02, 0 }, { 0x04, 0 }, { 0x08, 0 }, { 0x10, 0 }, { 0, 0x01 }, { 0, 0x02 }, { 0, 0x04 }, { 0, 0x08 }, { 0, 0x10 }, { 0, 0x80 } };
		// The names line up with the bit table, so each name's Wii mapping gives the expected scan
		// code for that bit.
		String[] names = { "LEFT", "RIGHT", "DOWN", "UP", "PLUS", "TWO", "ONE", "B", "A", "MINUS", "HOME" };
		List<String> expected = new ArrayList<String>(Arrays.asList("disconnected Bluetooth is off.", "connected"));
		for (int i = 0; i < names.length; i++) {
			// The press comes from this 0x30 report; the 0x33 report that follows has zero button
			// bytes and so gives the release.
			feed(in, 0xA1, 0x30, bits[i][0], bits[i][1]);
			// a report of another length (0x33: 14 bytes) is skipped cleanly, its buttons still read
			feed(in, 0xA1, 0x33, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
			expected.add(names[i] + "+" + Bindings.getWiiMapping(names[i]));
			expected.add(names[i] + "-" + Bindings.getWiiMapping(names[i]));
		}
		feed(in, 0xA1, 0x30, 0x60, 0x60); // accelerometer bits only: no button
		feed(in, 0xA1, 0x20, 0, 0, 0x02, 0, 0, 0xC0); // status: extension plugged in
		expected.add("extension NUNCHUK");
		assertTrue(rec.has("extension NUNCHUK"));
		// Compared as a whole list, so an extra or reordered event fails, including the two
		// connection lines at the start.
		assertEquals(expected, rec.events);

		in.close(); // the link drops
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest event is checked, so the disconnect must be the last thing
				// reported.
				String last = rec.events.get(rec.events.size() - 1);
				return last.startsWith("disconnected Lost the link to the Wiimote");
			}
		}));
		assertFalse(wii.isConnected());
	}

	@Test
	public void zeemoteStickThresholdAndLinkLoss() throws Exception {
		Bindings.initQuake();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothDevice device = bonded("Headset");
		// The bonded device is named Headset, so the first connect finds no Zeemote.
		Zeemote zee = new Zeemote(activity, 1, game.engine.wiz.IWiz.eTargetApp.QUAKE);
		final Recorder rec = new Recorder();
		zee.setListener(rec);
		zee.connect();
		assertTrue(rec.has("disconnected No paired Zeemote found. Pair it in the Bluetooth settings first."));

		// Renaming the same bonded device lets the second connect find it.
		shadowOf(device).setName("Zeemote JS1");
		OutputStream in = shadowOf(device.createRfcommSocketToServiceRecord(Zeemote.SPP_UUID)).getInputStreamFeeder();
		zee.connect();
		assertTrue(rec.has("connected"));
		feed(in, 0x07, 0x0E, 0x00); // B, C and D held
		feed(in, 0x08, 0x20, 0xC0); // x 32, y -64: within the threshold
		feed(in, 0x08, 0x20, 0xBF); // y -65: UP
		feed(in, 0x08, 0xBF, 0x41); // x -65, y 65: UP released, DOWN and LEFT
		feed(in, 0x08, 0x00, 0x00); // at rest: DOWN and LEFT released
		assertTrue(rec.has("stick 0.00 0.00"));
		// Keeps only the button lines; stick lines and connection events are dropped before
		// comparing.
		List<String> buttons = new ArrayList<String>();
		for (String e : rec.events.toArray(new String[0]))
			if (!e.startsWith("stick") && !e.startsWith("disconnected") && !e.equals("connected"))
				buttons.add(e);
		// Each change appears once, a press with + and a release with -, each label with its scan
		// code.
		assertEquals(Arrays.asList("B+32", "C+47", "D+13", "UP+128", "UP-128", "DOWN+129", "LEFT+130", "DOWN-129", "LEFT-130"), buttons);
		assertTrue(rec.events.contains("stick -0.51 -0.51")); // y grows downward in the report

		// Closing the feeder ends the stream, and the lost link must be reported as the latest
		// event.
		in.close();
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() { return rec.events.get(rec.events.size() - 1).startsWith("disconnected Lost the link to the Zeemote"); }
		}));
	}

	@Test
	public void xpadClientSkipsBadLinesAndReportsErrors() throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		XPadClient.IXPadListener l = new XPadClient.IXPadListener() {
			public void onConnected() { events.add("connected"); }
			public void onError(String error) { events.add("error " + error); }
			public void onButtonPressed(XPadClient.XBUTTON button) { events.add("P " + button); }
			public void onButtonReleased(XPadClient.XBUTTON button) { events.add("R " + button); }
			public void onThumbstickEvent(XPadClient.ThumbStick s) { events.add("T " + s.idx + " " + s.normalizedX + " " + s.normalizedY); }
			// A stick line also yields a MotionEvent that carries x in AXIS_Z and y in AXIS_RZ.
			public void onMotionEvent(MotionEvent evt) { events.add("motion " + evt.getAxisValue(MotionEvent.AXIS_Z) + " " + evt.getAxisValue(MotionEvent.AXIS_RZ)); }
		};
		server = new XPadServer(0);
		int port = server.getPort();
		XPadClient client = new XPadClient("127.0.0.1", port);
		client.setListener(l);
		client.connectAsync();
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() { return events.contains("connected"); }
		}));
		// TURBO, a non-number x value and a line with no command are all skipped, while the padded
		// " R  BACK " is still read.
		server.send("P TURBO");
		server.send("T 1 x 0");
		server.send("hello");
		server.send(" R  BACK ");
		server.send("T 1 0.5 -0.25");
		server.close();
		// Reused after the reconnect: it holds once an error is the latest event.
		Callable<Boolean> ended = new Callable<Boolean>() {
			public Boolean call() { return events.size() > 0 && events.get(events.size() - 1).startsWith("error"); }
		};
		assertTrue(until(ended));
		assertEquals(Arrays.asList("connected", "R BACK", "T 1 0.5 -0.25", "motion 0.5 -0.25",
				"error The XPad server closed the connection."), events);

		// Cleared so that the reconnect's error is the first event.
		events.clear();
		client.connectAsync(); // nobody listens any more
		assertTrue(until(ended));
		assertTrue(events.get(0).startsWith("error Unable to connect to 127.0.0.1:" + port));
	}
}
