/*
 * One on-screen touch zone of the game. Look drags turn the view and move drags walk, each scaled
 * by its sensitivity; fire, jump and crouch hold their console command while pressed. Since every
 * zone is reset when the last finger lifts, a reset only stops what this zone started.
 */
package quake.controller;

import android.graphics.Point;

import core.controls.MultiTouchAction;
import core.controls.MultiTouchScreen;

import quake.ogl.QuakeActivity;
import quake.ogl.QuakeKeyEvents;
import quake.ogl.QuakeView;

public class QuakeMultiTouchAction extends MultiTouchAction {
	/** Advance sensitivity at which a drag moves by its own length in pixels. */
	private static final float ADVANCE_UNIT = 50f;

	private QuakeActivity mActivity;
	private boolean mQ2Style;
	private boolean mActive = false;
	/** Look drags are multiplied by this (1 = pixels as they are). */
	private float mLookSensitivity = 1.0f;
	/** Move drags are multiplied by this over ADVANCE_UNIT. */
	private float mAdvanceSensitivity = ADVANCE_UNIT;

	public QuakeMultiTouchAction(MultiTouchScreen.eGesture type, QuakeActivity activity) {
		this(type, activity, false);
	}

	/**
	 * @param q2Style jump as +moveup (Quake II / III)
	 */
	public QuakeMultiTouchAction(MultiTouchScreen.eGesture type, QuakeActivity activity, boolean q2Style) {
		super(type);
		mActivity = activity;
		mQ2Style = q2Style;
	}

	public float getLookSensitivity() { return mLookSensitivity; }
	public void setLookSensitivity(float sensitivity) { mLookSensitivity = sensitivity; }
	public float getAdvanceSensitivity() { return mAdvanceSensitivity; }
	public void setAdvanceSensitivity(float sensitivity) { mAdvanceSensitivity = sensitivity; }

	private QuakeView view() {
		return mActivity.getRenderView();
	}

	/** Sends a + command and remembers it must be stopped. */
	private void press(String cmd) {
		mActive = true;
		view().sendConsoleCommand(cmd);
	}

	/** Sends the - command of a pressed one. */
	private void release(String cmd) {
		if (mActive) {
			mActive = false;
			view().sendConsoleCommand(cmd.replace('+', '-'));
		}
	}

	@Override
	protected void doLook(Point screenXY, float deltaX, float deltaY) {
		mActive = true;
		view().mouseLook((int) (deltaX * mLookSensitivity), (int) (deltaY * mLookSensitivity));
	}

	@Override
	protected void doLookReset() {
		if (mActive) {
			mActive = false;
			view().mouseLook(0, 0);
		}
	}

	@Override
	protected void doMove(Point screenXY, float deltaX, float deltaY) {
		mActive = true;
		float scale = mAdvanceSensitivity / ADVANCE_UNIT;
		view().mouseMove((int) (deltaX * scale), (int) (deltaY * scale));
	}

	@Override
	protected void doMoveReset() {
		if (mActive) {
			mActive = false;
			view().mouseMove(0, 0);
		}
	}

	@Override
	protected void doSelect() {
		view().sendKey(QuakeKeyEvents.K_ENTER);
	}

	@Override protected void attack() { press("+attack"); }
	@Override protected void attackReset() { release("+attack"); }
	@Override protected void jump() { press(jumpCommand()); }
	@Override protected void jumpReset() { release(jumpCommand()); }
	@Override protected void crouch() { press("+movedown"); }
	@Override protected void crouchReset() { release("+movedown"); }

	@Override
	protected void nextWeapon() {
		view().sendConsoleCommand(mQ2Style ? "weapnext" : "impulse 10");
	}

	@Override protected void nextWeaponReset() {}

	private String jumpCommand() {
		return mQ2Style ? "+moveup" : "+jump";
	}
}
