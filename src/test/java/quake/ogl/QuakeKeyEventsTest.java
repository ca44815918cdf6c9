/*
 * Checks how QuakeKeyEvents turns Android key codes into engine input: unbound keys become numeric
 * keyPress/keyRelease lines, bound keys become commands, and a few keys are left to the activity
 * or the system. Tests either send keys through the activity's onKeyDown/onKeyUp or call
 * QuakeKeyEvents' static methods directly. After run.settle they read the engine's input through
 * run.engine or run.reported. Bindings are kept both in QuakeKeyEvents' static table and in saved
 * settings, which is why the restart test empties the table itself.
 */
package quake.ogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuakeKeyEventsTest {
	/**
	 * Null until a test starts a game; tearDown closes it only when set.
	 */
	private GameRun run;

	@After
	public void tearDown() {
		if (run != null)
			run.close();
	}

	private void down(int code) {
		// Goes through the activity, so activity-level handling such as back and menu applies
		// before QuakeKeyEvents.
		run.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private void up(int code) {
		run.activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Menu key, Options, then one of its buttons: the dialog it opens. */
	private AlertDialog option(int id) {
		up(KeyEvent.KEYCODE_MENU);
		run.activity.findViewById(R.id.btn_mnu_main_opts).performClick();
		run.activity.findViewById(id).performClick();
		run.idle();
		// The newest dialog is the one the second click opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the key in the binding field of the action labelled so. */
	private void bind(AlertDialog d, int label, int code) {
		// Binding fields are found by a tag equal to the action's label text. Focus makes the
		// dialog route the key to that field, and both down and up are dispatched, as a real press
		// would be.
		EditText et = (EditText) d.getWindow().getDecorView().findViewWithTag(run.activity.getString(label));
		et.requestFocus();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void keyReachesEngineAsKeyCode() throws Exception {
		run = GameRun.play();
		down(KeyEvent.KEYCODE_A);
		up(KeyEvent.KEYCODE_A);
		run.settle();
		// The letter a arrives as its character number, 97.
		assertTrue(run.reported("keyPress: 97"));
		assertTrue(run.reported("keyRelease: 97"));
	}

	@Test
	public void boundKeySendsItsCommandAndSurvivesRestart() throws Exception {
		run = GameRun.play();
		AlertDialog d = option(R.id.btn_mnu_opt_kb);
		bind(d, R.string.attack, KeyEvent.KEYCODE_X);
		bind(d, R.string.changeweapon, KeyEvent.KEYCODE_C);
		// An action that has no field in this dialog gives a null lookup by its label.
		assertNull(d.getWindow().getDecorView().findViewWithTag(run.activity.getString(R.string.invnext)));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();

		// a new process: nothing in memory, only what was saved
		for (int i = 0; i < QuakeKeyEvents.getBindingsLen(); i++)
			QuakeKeyEvents.setBinding(i, null);
		run.close();
		// play has to load the bindings that OK saved, because the in-memory table was emptied
		// just above.
		run = GameRun.play();
		down(KeyEvent.KEYCODE_X);
		run.settle();
		// Pressing a bound key sends its command with a plus sign.
		assertTrue(run.reported("+attack"));
		up(KeyEvent.KEYCODE_X);
		down(KeyEvent.KEYCODE_C);
		run.settle();
		// The minus form comes from releasing X above, so it is already there when C is pressed.
		assertTrue(run.reported("-attack"));
		// The impulse for the weapon change is sent only on release, not on press.
		assertFalse(run.reported("impulse 10"));
		up(KeyEvent.KEYCODE_C);
		run.settle();
		assertTrue(run.reported("impulse 10"));
		// Bound keys do not also send their key numbers, 120 for x and 99 for c.
		assertFalse(run.reported("keyPress: 120"));
		assertFalse(run.reported("keyPress: 99"));
	}

	@Test
	public void backMovesDownWhileMenuClosed() throws Exception {
		run = GameRun.play();
		down(KeyEvent.KEYCODE_BACK);
		up(KeyEvent.KEYCODE_BACK);
		run.settle();
		// With the menu closed, back works as a held movedown: press sends plus and release sends
		// minus.
		assertTrue(run.reported("+movedown"));
		assertTrue(run.reported("-movedown"));

		// with the touch menu open, back closes it instead
		run.engine.clear();
		up(KeyEvent.KEYCODE_MENU);
		assertTrue(run.activity.getMenu().isVisible());
		up(KeyEvent.KEYCODE_BACK);
		run.settle();
		// With the menu open, back only closes it, and no movedown line reaches the engine.
		assertFalse(run.activity.getMenu().isVisible());
		assertFalse(run.reported("-movedown"));
	}

	@Test
	public void keyMapping() throws Exception {
		run = GameRun.play();
		// Each pair holds an Android key code and the number the engine should get. Letters,
		// digits and punctuation map to their own character; the other keys map to fixed numbers:
		// 13, 27, 32, 9, 127, arrows 128 to 131 and modifiers 132 to 134.
		int[][] keys = { { KeyEvent.KEYCODE_Z, 'z' }, { KeyEvent.KEYCODE_0, '0' }, { KeyEvent.KEYCODE_9, '9' },
			{ KeyEvent.KEYCODE_ENTER, 13 }, { KeyEvent.KEYCODE_BACK, 27 }, { KeyEvent.KEYCODE_SPACE, 32 },
			{ KeyEvent.KEYCODE_TAB, 9 }, { KeyEvent.KEYCODE_DEL, 127 }, { KeyEvent.KEYCODE_DPAD_UP, 128 },
			{ KeyEvent.KEYCODE_DPAD_DOWN, 129 }, { KeyEvent.KEYCODE_DPAD_LEFT, 130 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 131 },
			{ KeyEvent.KEYCODE_ALT_LEFT, 132 }, { KeyEvent.KEYCODE_CTRL_RIGHT, 133 }, { KeyEvent.KEYCODE_SHIFT_LEFT, 134 },
			{ KeyEvent.KEYCODE_COMMA, ',' }, { KeyEvent.KEYCODE_SLASH, '/' }, { KeyEvent.KEYCODE_MINUS, '-' },
			{ KeyEvent.KEYCODE_LEFT_BRACKET, '[' }, { KeyEvent.KEYCODE_APOSTROPHE, '\'' } };
		for (int[] k : keys) {
			run.engine.clear();
			// The static calls take a null event for these keys, skipping the activity entirely.
			QuakeKeyEvents.onKeyDown(k[0], null);
			QuakeKeyEvents.onKeyUp(k[0], null);
			// The message names the failing row's key code. The list must hold exactly one press
			// and then one release.
			assertEquals("key " + k[0], "[keyPress: " + k[1] + ", keyRelease: " + k[1] + "]", run.engine.toString());
		}
		// a key the engine has no number for sends nothing; keys the system keeps are not taken
		run.engine.clear();
		QuakeKeyEvents.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, null);
		// A key with no engine number sends nothing.
		assertTrue(run.engine.isEmpty());
		// Volume is not consumed: onKeyDown returns false, so the system keeps handling it, and
		// nothing reaches the engine.
		assertFalse(run.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		run.settle();
		assertTrue(run.engine.isEmpty());
	}

	@Test
	public void keyClasses() {
		// Select covers center, enter and gamepad A, but not B.
		assertTrue(QuakeKeyEvents.isSelectKey(KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(QuakeKeyEvents.isSelectKey(KeyEvent.KEYCODE_ENTER));
		assertTrue(QuakeKeyEvents.isSelectKey(KeyEvent.KEYCODE_BUTTON_A));
		assertFalse(QuakeKeyEvents.isSelectKey(KeyEvent.KEYCODE_BUTTON_B));
		// The directional class excludes the center key.
		assertTrue(QuakeKeyEvents.isDpadKey(KeyEvent.KEYCODE_DPAD_LEFT));
		assertFalse(QuakeKeyEvents.isDpadKey(KeyEvent.KEYCODE_DPAD_CENTER));
		// Volume, power, home and call count as device keys; back and menu do not, since the game
		// handles those.
		assertTrue(QuakeKeyEvents.isDeviceKey(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(QuakeKeyEvents.isDeviceKey(KeyEvent.KEYCODE_POWER));
		assertTrue(QuakeKeyEvents.isDeviceKey(KeyEvent.KEYCODE_HOME));
		assertTrue(QuakeKeyEvents.isDeviceKey(KeyEvent.KEYCODE_CALL));
		assertFalse(QuakeKeyEvents.isDeviceKey(KeyEvent.KEYCODE_BACK));
		assertFalse(QuakeKeyEvents.isDeviceKey(KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void inventoryBindingsOnlyForHexen2() {
		// Index of the last entry in the bindings table.
		int last = QuakeKeyEvents.getBindingsLen() - 1;
		assertTrue(QuakeKeyEvents.isValidBindingforEngine(QuakeActivity.EngineType.QuakeI, 12));
		// For QuakeI, index 12 is valid and 13 is not; the last index is valid only for HexenII.
		assertFalse(QuakeKeyEvents.isValidBindingforEngine(QuakeActivity.EngineType.QuakeI, 13));
		assertFalse(QuakeKeyEvents.isValidBindingforEngine(QuakeActivity.EngineType.QuakeII, last));
		assertTrue(QuakeKeyEvents.isValidBindingforEngine(QuakeActivity.EngineType.HexenII, last));
	}
}
