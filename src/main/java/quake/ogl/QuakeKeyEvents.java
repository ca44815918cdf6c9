/*
 * Turns Android keys into engine input. Plain keys reach the engine as its key numbers through
 * Natives. The bindings table ties an action's console command to a key name (as
 * GameTools.keyEventToString names keys); a bound key sends its command instead of its key. A
 * fresh install binds nothing. Bindings are kept in the activity's preferences.
 */
package quake.ogl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import core.util.GameTools;

import quake.jni.Natives;

public class QuakeKeyEvents {
	private static final String TAG = "QuakeKeyEvents";
	/**
	 * Each binding is saved under this prefix plus its command, e.g. "binding.+attack", so saved
	 * bindings follow the command, not the row index.
	 */
	private static final String PREF_BINDING = "binding.";

	// Engine key numbers
	private static final int K_TAB = 9;
	public static final int K_ENTER = 13;
	public static final int K_ESCAPE = 27;
	private static final int K_SPACE = 32;
	private static final int K_BACKSPACE = 127;
	public static final int K_UPARROW = 128;
	public static final int K_DOWNARROW = 129;
	private static final int K_LEFTARROW = 130;
	private static final int K_RIGHTARROW = 131;
	private static final int K_ALT = 132;
	private static final int K_CTRL = 133;
	private static final int K_SHIFT = 134;

	/** Label, engine command. The inventory rows (from INV_FIRST on) are Hexen II's. */
	private static final int[] LABELS = { R.string.attack, R.string.changeweapon, R.string.jump,
		R.string.walkfwd, R.string.backpedal, R.string.turnleft, R.string.turnright,
		R.string.stepleft, R.string.stepright, R.string.lookup, R.string.lookdown,
		R.string.moveup, R.string.movedown, R.string.invnext, R.string.invuse, R.string.showinfo };
	/**
	 * COMMANDS and LABELS are parallel by index and must keep the same length, since
	 * getBindingLabelID indexes LABELS for every row up to COMMANDS.length; mBindings is sized
	 * from COMMANDS.
	 */
	private static final String[] COMMANDS = { "+attack", "impulse 10", "+jump",
		"+forward", "+back", "+left", "+right",
		"+moveleft", "+moveright", "+lookup", "+lookdown",
		"+moveup", "+movedown", "invright", "invuse", "+showinfo" };
	/**
	 * Row 13 is "invright"; it and every later row are valid only for Hexen II, per
	 * isValidBindingforEngine.
	 */
	private static final int INV_FIRST = 13;

	/** Key name bound to each row, null when unbound. */
	private static String[] mBindings = new String[COMMANDS.length];

	public static boolean isSelectKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
			|| keyCode == KeyEvent.KEYCODE_BUTTON_A; // the gamepad's A (O) button
	}

	public static boolean isDpadKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
			|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
	}

	public static boolean isVolumeKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
			|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
	}

	/** Keys the system keeps. */
	public static boolean isDeviceKey(int keyCode) {
		return isVolumeKey(keyCode) || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_HOME
			|| keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENDCALL;
	}

	/**
	 * Keys that have no engine number (0) are dropped, so neither a press nor a release reaches
	 * the engine.
	 */
	public static void onKeyDown(int keyCode, KeyEvent event) {
		int key = keyCodeToEngineKey(keyCode);
		if (key != 0)
			Natives.keyPress(key);
	}

	public static void onKeyUp(int keyCode, KeyEvent event) {
		int key = keyCodeToEngineKey(keyCode);
		if (key != 0)
			Natives.keyRelease(key);
	}

	/**
	 * Engine key number for an Android key code, 0 when the engine has none.
	 */
	private static int keyCodeToEngineKey(int keyCode) {
		// Letters map to lowercase ASCII: KEYCODE_C gives 'a' + 2 = 'c'. Digits map the same way
		// onto '0' to '9'.
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
			return 'a' + keyCode - KeyEvent.KEYCODE_A;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		// Enter and D-pad center both become K_ENTER, and back, escape and menu all become
		// K_ESCAPE, so a press and its release always reach the engine as the same key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return K_ENTER;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
		case KeyEvent.KEYCODE_MENU: // the engine's own menu opens on escape
			return K_ESCAPE;
		case KeyEvent.KEYCODE_SPACE: return K_SPACE;
		case KeyEvent.KEYCODE_TAB: return K_TAB;
		case KeyEvent.KEYCODE_DEL: return K_BACKSPACE;
		case KeyEvent.KEYCODE_DPAD_UP: return K_UPARROW;
		case KeyEvent.KEYCODE_DPAD_DOWN: return K_DOWNARROW;
		case KeyEvent.KEYCODE_DPAD_LEFT: return K_LEFTARROW;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return K_RIGHTARROW;
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
			return K_ALT;
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			return K_CTRL;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return K_SHIFT;
		// Punctuation keys map to their own ASCII character.
		case KeyEvent.KEYCODE_COMMA: return ',';
		case KeyEvent.KEYCODE_PERIOD: return '.';
		case KeyEvent.KEYCODE_SLASH: return '/';
		case KeyEvent.KEYCODE_BACKSLASH: return '\\';
		case KeyEvent.KEYCODE_SEMICOLON: return ';';
		case KeyEvent.KEYCODE_APOSTROPHE: return '\'';
		case KeyEvent.KEYCODE_GRAVE: return '`';
		case KeyEvent.KEYCODE_MINUS: return '-';
		case KeyEvent.KEYCODE_EQUALS: return '=';
		case KeyEvent.KEYCODE_PLUS: return '+';
		case KeyEvent.KEYCODE_LEFT_BRACKET: return '[';
		case KeyEvent.KEYCODE_RIGHT_BRACKET: return ']';
		case KeyEvent.KEYCODE_AT: return '@';
		case KeyEvent.KEYCODE_POUND: return '#';
		case KeyEvent.KEYCODE_STAR: return '*';
		default: return 0;
		}
	}

	// ---- Bindings ----
	public static int getBindingsLen() {
		return COMMANDS.length;
	}

	/**
	 * i must lie in 0 to getBindingsLen()-1; outside that range these array accesses throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getBindingLabelID(int i) {
		return LABELS[i];
	}

	public static String getBinding(int i) {
		return mBindings[i];
	}

	public static String getBindingCommand(int i) {
		return COMMANDS[i];
	}

	public static void setBinding(int i, String key) {
		mBindings[i] = key;
	}

	/**
	 * Rows before INV_FIRST suit every engine type.
	 */
	public static boolean isValidBindingforEngine(QuakeActivity.EngineType type, int i) {
		return i < INV_FIRST || type == QuakeActivity.EngineType.HexenII;
	}

	public static String keyEventToString(KeyEvent event) {
		return GameTools.keyEventToString(event);
	}

	/**
	 * The command bound to the event's key, or null when the key is not bound.
	 */
	public static String androidKeyEventToEngineCmd(KeyEvent event) {
		// The first matching row wins, so a key bound to two rows only ever sends the earlier
		// command. The match ignores case, and an unbound row never matches because
		// equalsIgnoreCase(null) is false.
		String key = keyEventToString(event);
		for (int i = 0; i < mBindings.length; i++) {
			if (key.equalsIgnoreCase(mBindings[i]))
				return COMMANDS[i];
		}
		return null;
	}

	public static void saveBindings(Activity activity) {
		// getPreferences is private to this activity, so bindings saved from another activity are
		// not seen here.
		SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
		for (int i = 0; i < COMMANDS.length; i++) {
			// Unbound rows are removed rather than stored, so loadBindings reads them back as
			// null.
			if (mBindings[i] != null)
				editor.putString(PREF_BINDING + COMMANDS[i], mBindings[i]);
			else
				editor.remove(PREF_BINDING + COMMANDS[i]);
		}
		// commit writes before it returns.
		editor.commit();
		Log.d(TAG, "Bindings saved.");
	}

	public static void loadBindings(Activity activity) {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		for (int i = 0; i < COMMANDS.length; i++) {
			// A row with no saved value becomes null, which clears any binding set in memory
			// before the load.
			mBindings[i] = prefs.getString(PREF_BINDING + COMMANDS[i], null);
		}
		Log.d(TAG, "Bindings loaded.");
	}
}
