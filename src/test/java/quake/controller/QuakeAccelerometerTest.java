package quake.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.Spinner;

import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class QuakeAccelerometerTest {
	private GameRun run;
	private ShadowSensorManager sensors;
	private Sensor accel;

	@Before
	public void setUp() throws Exception {
		// play creates the surface, so the engine listener records OnMessage lines into
		// run.engine.
		run = GameRun.play();
		// the device has an accelerometer
		sensors = shadowOf((SensorManager) run.activity.getSystemService(Context.SENSOR_SERVICE));
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accel);
	}

	@After
	public void tearDown() {
		// Stops the engine's static sound thread so that it does not carry over into the next run.
		run.close();
	}

	/** Options > Accelerometer: on or off, in the mode at that position of the list. */
	private void accelerometerOption(boolean on, int mode) {
		// The menu key's release opens the touch menu, the two clicks go to Options and then
		// Accelerometer, and idle lets the dialog appear before getLatestAlertDialog reads it.
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run.activity.findViewById(R.id.btn_mnu_main_opts).performClick();
		run.activity.findViewById(R.id.btn_mnu_opt_ac).performClick();
		run.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) d.findViewById(R.id.cb_accel_enabled)).setChecked(on);
		((Spinner) d.findViewById(R.id.s_accel_navmode)).setSelection(mode);
		// OK applies both the check box and the list position.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
	}

	/** Tilts the device to each reading in turn; what the engine received. */
	private String tilt(float[]... readings) throws Exception {
		// The first settle runs engine work left over from earlier steps, so clear removes it; the
		// second settle waits for the events just sent.
		run.settle();
		run.engine.clear();
		for (float[] r : readings)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(r).build());
		run.settle();
		return run.engine.toString();
	}

	/**
	 * FORWARD lowers x from LEVEL's 5 to 0 and BACK raises it to 9, while LEFT lowers y to -5; in
	 * move mode these give +forward, +back and +moveleft.
	 */
	private static final float[] LEVEL = { 5, 0, 9 }, FORWARD = { 0, 0, 9 }, BACK = { 9, 0, 9 }, LEFT = { 5, -5, 9 };

	@Test
	public void tiltMovesByModeUntilTurnedOff() throws Exception {
		accelerometerOption(true, 0); // rotate: a tilt to the left turns, a tilt forward does nothing
		assertEquals("[+left, -left]", tilt(LEFT, LEVEL, FORWARD, LEVEL));
		accelerometerOption(true, 1); // move / strafe
		assertEquals("[+forward, -forward, +moveleft, -moveleft]", tilt(FORWARD, LEVEL, LEFT, LEVEL));
		// a tilt that skips the dead zone stops the move it leaves
		assertEquals("[+back, -back, +forward, -forward]", tilt(BACK, FORWARD, LEVEL));
		accelerometerOption(false, 1);
		// Once off, even tilts that moved before send nothing.
		assertEquals("[]", tilt(FORWARD, LEVEL, LEFT));
		assertFalse(run.activity.isAccelEnabled());
	}

	@Test
	public void welcomeCheckBoxTurnsItOn() throws Exception {
		// The welcome dialog from play is the latest one; ticking its accelerometer box and
		// pressing OK makes FORWARD send +forward.
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) welcome.findViewById(R.id.cb_useaccel)).setChecked(true);
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		assertEquals("[+forward, -forward]", tilt(FORWARD, LEVEL));
	}
}
