/*
 * Touch listener on one view that moves the player along the enabled axes while a finger drags
 * over it, and stops the player when the finger lifts.
 */
package quake.controller;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import quake.ogl.QuakeView;

public class SingleTouchController implements View.OnTouchListener {
	private QuakeView mView;
	private boolean mVertical, mHorizontal;
	private float startX, startY;

	public SingleTouchController(Context ctx, int viewId, QuakeView view, boolean vertical, boolean horizontal) {
		mView = view;
		mVertical = vertical;
		mHorizontal = horizontal;
		((Activity) ctx).findViewById(viewId).setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = e.getX();
			startY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mView.mouseMove(mHorizontal ? (int) (e.getX() - startX) : 0, mVertical ? (int) (e.getY() - startY) : 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mView.mouseMove(0, 0);
			break;
		}
		return true;
	}
}
