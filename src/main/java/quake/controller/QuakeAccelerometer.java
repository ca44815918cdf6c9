/*
 * Tilt control for the game. The base class reports tilts out of its dead zone along two axes;
 * here each becomes a held console command chosen by the nav mode: rotate turns, move/strafe
 * walks and strafes, move/rotate walks and turns, aim looks up/down and turns. Each release stops
 * the command that was pressed, even when the mode changed in between.
 */
package quake.controller;

import android.hardware.SensorManager;

import core.controls.Accelerometer;

import quake.ogl.QuakeView;

public class QuakeAccelerometer extends Accelerometer {
	private static final int FWD = 0, BACK = 1, LEFT = 2, RIGHT = 3;

	/** Commands (without +/-) for forward, back, left, right, one row per nav mode; null does nothing. */
	private static final String[][] COMMANDS = {
		{ null, null, "left", "right" },				// NAVMODE_ROTATE
		{ "forward", "back", "moveleft", "moveright" },	// NAVMODE_MOVE_STRAFE
		{ "forward", "back", "left", "right" },			// NAVMODE_MOVE_ROTATE
		{ "lookup", "lookdown", "left", "right" }		// NAVMODE_AIM
	};

	private QuakeView mView;
	private String[] mPressed = new String[4];

	public QuakeAccelerometer(SensorManager mgr) {
		super(mgr);
	}

	public void setActionView(QuakeView view) {
		mView = view;
	}

	private void press(int dir) {
		String cmd = COMMANDS[mNavMode][dir];
		if (cmd != null && mView != null) {
			mView.sendConsoleCommand("+" + cmd);
			mPressed[dir] = cmd;
		}
	}

	private void release(int dir) {
		if (mPressed[dir] != null && mView != null) {
			mView.sendConsoleCommand("-" + mPressed[dir]);
		}
		mPressed[dir] = null;
	}

	@Override protected void forward() { press(FWD); }
	@Override protected void backPedal() { press(BACK); }
	@Override protected void forwardReset() { release(FWD); }
	@Override protected void backPedalReset() { release(BACK); }
	@Override protected void moveLeft() { press(LEFT); }
	@Override protected void moveRite() { press(RIGHT); }
	@Override protected void resetMoveLeft() { release(LEFT); }
	@Override protected void resetMoveRite() { release(RIGHT); }
}
