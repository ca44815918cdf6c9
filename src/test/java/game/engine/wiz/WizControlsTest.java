/*
 * Drives the controller wizard under Robolectric on a bare host activity, with the key tables that
 * Bindings.initQuake loads. Each test starts from the wizard that setUp has shown, clicks its
 * views by id, and idles the main looper after each click so that posted work has run before the
 * asserts. The status listener writes cancel, completion and page events into one list, so each
 * test checks the exact order of those events. The Bluetooth tests bond one shadow device, connect
 * through a wizard page and wait with GameRun.until for the link to report.
 */
package game.engine.wiz;

import static game.taldetro.zarena.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import game.engine.controller.Bindings;
import game.engine.controller.ExternalControllerTest;
import game.engine.controller.IController;
import game.engine.controller.Wiimote;
import game.engine.controls.R;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The controller wizard on a host activity, with the Quake key tables as QuakeMenu loads them. */
@RunWith(RobolectricTestRunner.class)
public class WizControlsTest {
	/**
	 * Hosts the wizard; after show() the tests find every wizard view through this activity's
	 * findViewById.
	 */
	private Activity activity;
	private WizControls wiz;
	/**
	 * Event log filled by the listener in setUp, for example "[canceled, complete]" after Cancel,
	 * show and Finish; JUnit builds a new test object for each test, so each test starts with an
	 * empty list.
	 */
	private final List<String> status = new ArrayList<String>();

	@Before
	public void setUp() {
		// Loads the key tables before the wizard is built, because the pages read Bindings;
		// keyboardMapsPageCapturesKeyAndSaves relies on label 4 being FIRE.
		Bindings.initQuake();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// "Controllers" is the header text that the first test reads back from tv_wiz_hdr.
		wiz = new WizControls(activity, "Controllers", IWiz.eTargetApp.QUAKE);
		wiz.setStatusListener(new IWizStatus() {
			public void onCanceled() { status.add("canceled"); }
			public void onComplete() { status.add("complete"); }
			public void onPage(String id) { status.add("page " + id); }
		});
		// Every test begins on the main page.
		wiz.show();
	}

	/**
	 * Drains the main looper after the click, so handlers and toasts posted by the click exist
	 * before the next assert.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	/**
	 * Enables the default adapter and replaces its bonded set with exactly one device of that
	 * name, which is the device the connect pages find.
	 */
	private static BluetoothDevice bonded(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1F:32:00:00:02");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
		return device;
	}

	@Test
	public void mainPageCancelAndFinishReachTheListener() {
		assertEquals("Controllers", ((TextView) activity.findViewById(R.id.tv_wiz_hdr)).getText().toString());
		click(R.id.b_cancel);
		wiz.show();
		click(R.id.b_finish);
		assertEquals("[canceled, complete]", status.toString());
		assertEquals("You need a keyboard Wiimote or Zeemote to play.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wiimotePageConnectsAndFinishes() throws Exception {
		bonded("Nintendo RVL-CNT-01");
		click(R.id.ll_wiimote);
		click(R.id.b_wiiconnect);
		// Connecting runs off the main thread, so until polls for up to 10 s, idling the looper
		// between checks.
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() { return activity.findViewById(R.id.b_next).getVisibility() == View.VISIBLE; }
		}));
		assertTrue(ShadowToast.showedToast("Wiimote ready. Hold it sideways."));
		assertEquals("Connected to controller. Press Finish to continue.", ((TextView) activity.findViewById(R.id.tv_wiz_hdr1)).getText().toString());
		click(R.id.b_next);
		assertEquals("[page WizPageWiiCn, complete]", status.toString());

		// the link drops: the page offers Connect again, not Finish
		ExternalControllerTest.wiiData((Wiimote) wiz.getWiiController()).close();
		// Waits for the loss toast before showing the wizard again, so that the page reads the
		// dropped state.
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.getTextOfLatestToast().startsWith("Lost the link"); }
		}));
		wiz.show();
		click(R.id.ll_wiimote);
		assertEquals(View.GONE, activity.findViewById(R.id.b_next).getVisibility());
		assertTrue(activity.findViewById(R.id.b_wiiconnect).isEnabled());
	}

	@Test
	public void zeemotePageThenKeyMapsSaved() throws Exception {
		BluetoothDevice device = bonded("Zeemote JS1");
		// Whatever the test writes to this stream is what the device's socket reads.
		OutputStream in = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		in.write(new byte[] { 0x07, 0x01, 0x00 }); // A held
		click(R.id.ll_zeemote);
		click(R.id.b_zeeconnect);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.tv_wiz_hdr1)).getText().toString().equals("A pressed")
						&& activity.findViewById(R.id.b_next).isEnabled();
			}
		}));
		// Next moves on to the map page only after the button is enabled, which the wait above
		// confirms.
		click(R.id.b_next);
		((Spinner) activity.findViewById(R.id.sp_zee_b)).setSelection(2);
		click(R.id.b_next);
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		// ZEE_UP was left untouched, so it keeps position 0; ZEE_B was set to 2.
		assertEquals("0", prefs.getString("ZEE_UP", null));
		assertEquals("2", prefs.getString("ZEE_B", null));
		assertEquals("[page WizPageZeeCn, complete]", status.toString());
		// Ends the link so that its reading thread does not outlive the test.
		wiz.getZeeController().disconnect();
	}

	@Test
	public void shortBindingsDialogLeavesDismissTheOnlyWayOut() {
		// Each row is a label, a key name and a code; the JUMP row maps to SPACE, which the test
		// later finds saved as KBD_JUMP.
		Bindings.initialize(new String[][] { { "FIRE", "CTRL", "133" }, { "JUMP", "SPACE", "32" } }, null, null);
		wiz.invokeKeyMappings(new IController.IDialogClickListener() {
			public void onDialogDismissed() { status.add("dismissed"); }
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, d.findViewById(R.id.layout_wiz_buttons_botright).getVisibility());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SPACE", activity.getPreferences(Activity.MODE_PRIVATE).getString("KBD_JUMP", null));
		assertEquals("[dismissed]", status.toString());
	}

	@Test
	public void keyboardMapsPageCapturesKeyAndSaves() {
		wiz.getPage(WizPageKbdMaps.ID).show();
		EditText fire = (EditText) activity.findViewById(4);
		assertEquals("FIRE", Bindings.getKbdLabel(4));
		// The field is focused first, as a user's tap would do, before the key goes to it.
		fire.requestFocus();
		fire.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
		fire.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F));
		assertEquals("F", fire.getText().toString());
		assertEquals("Bound F to FIRE", ShadowToast.getTextOfLatestToast());
		click(R.id.b_next);
		assertEquals("F", activity.getPreferences(Activity.MODE_PRIVATE).getString("KBD_FIRE", null));
		assertEquals("[complete]", status.toString());
	}
}
