package quake.controller;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
	private GameRun run;
	private int w, h;

	@Before
	public void setUp() throws Exception {
		run = GameRun.play();
		// Zones are set as fractions of w and h; the look drag starts at 3/4 of the width and the
		// move drag at 1/6.
		w = run.activity.getWindowManager().getDefaultDisplay().getWidth();
		h = run.activity.getWindowManager().getDefaultDisplay().getHeight();
		// Clearing after settle drops start-up lines such as the command line.
		run.settle();
		run.engine.clear();
	}

	@After
	public void tearDown() {
		run.close();
	}

	private void touch(int action, float x, float y) {
		// Sent straight to the activity with zero times, not through the view tree.
		run.activity.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A finger put down at (x, y), moved by (dx, dy) when given, and lifted. */
	private void drag(float x, float y, float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// With no offset the MOVE is skipped, so a tap is only down and up.
		if (dx != 0 || dy != 0)
			touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private void assertEngine(String... lines) throws Exception {
		run.settle();
		assertEquals(Arrays.asList(lines), run.engine);
		run.engine.clear();
	}

	/** The menu key's touch menu, Options > Touch screen. */
	private AlertDialog touchScreenDialog() {
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run.activity.findViewById(R.id.btn_mnu_main_opts).performClick();
		run.activity.findViewById(R.id.btn_mnu_opt_ts).performClick();
		run.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok(AlertDialog d) throws Exception {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.settle();
		run.engine.clear();
	}

	/** A drag in the look zone and one in the move zone. */
	private void lookAndMove() {
		// 20 px right in the look zone, then 40 px up in the move zone.
		drag(w * 3 / 4, h / 2, 20, 0);
		drag(w / 6, h / 2, 0, -40);
	}

	@Test
	public void touchesInEachZone() throws Exception {
		lookAndMove();
		drag(w * 15 / 16, h * 9 / 10, 0, 0); // fire
		drag(w * 13 / 16, h * 9 / 10, 0, 0); // jump
		drag(w * 15 / 16, h * 7 / 10, 0, 0); // crouch
		// Each drag reports its delta on the move and 0 0 on the lift; each tap sends + on down
		// and - on up.
		assertEngine("mouseLook: 20 0", "mouseLook: 0 0", "mouseMove: 0 -40", "mouseMove: 0 0",
			"+attack", "-attack", "+jump", "-jump", "+movedown", "-movedown");
	}

	@Test
	public void sensitivityDialogChangesDrags() throws Exception {
		// OK without touching keeps both
		ok(touchScreenDialog());
		lookAndMove();
		// At the default settings the deltas pass through unchanged: 20 stays 20 and -40 stays
		// -40.
		assertEngine("mouseLook: 20 0", "mouseLook: 0 0", "mouseMove: 0 -40", "mouseMove: 0 0");

		AlertDialog d = touchScreenDialog();
		((SeekBar) d.findViewById(R.id.sb_look)).setProgress(100);
		((SeekBar) d.findViewById(R.id.sb_advance)).setProgress(100);
		ok(d);
		lookAndMove();
		assertEngine("mouseLook: 40 0", "mouseLook: 0 0", "mouseMove: 0 -80", "mouseMove: 0 0");
	}

	/**
	 * One joystick pointer: X and Y are the left stick, Z is the right stick's horizontal axis,
	 * and both triggers share one value.
	 */
	private MotionEvent stick(float lx, float ly, float rx, float trigger) {
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.setAxisValue(MotionEvent.AXIS_X, lx);
		pc.setAxisValue(MotionEvent.AXIS_Y, ly);
		pc.setAxisValue(MotionEvent.AXIS_Z, rx);
		pc.setAxisValue(MotionEvent.AXIS_LTRIGGER, trigger);
		pc.setAxisValue(MotionEvent.AXIS_RTRIGGER, trigger);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pp },
			new MotionEvent.PointerCoords[] { pc }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	@Test
	public void gamepadMovesLooksJumpsAndFires() throws Exception {
		// Full forward (y -1) gives mouseMove 0 -250, full right on Z gives +right, and the
		// triggers give +jump and +attack; the second event, with x at only 0.1, releases all of
		// them.
		run.activity.onGenericMotionEvent(stick(0, -1, 1, 1));
		run.activity.onGenericMotionEvent(stick(0.1f, 0, 0, 0));
		assertEngine("mouseMove: 0 -250", "+right", "+jump", "+attack", "mouseMove: 0 0", "-right", "-jump", "-attack");
	}
}
