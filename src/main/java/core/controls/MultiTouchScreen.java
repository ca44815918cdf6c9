/*
 * Dispatches each MotionEvent to the controls whose rectangles contain a touch point, and resets
 * every control when the last finger lifts. Every gesture is tested against every pointer, so one
 * control can receive several points from the same event, each with its own index.
 */
package core.controls;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MultiTouchScreen {
	private ArrayList<MultiTouchGesture> mGestures;
	
	public enum eGesture{
		MOVE, LOOK, SELECT, 
		FIRE, JUMP, CROUCH, NEXT_WEAPON,
		RAW_MOTION
	}

	/**
	 * Pass in a list of controls.
	 * 
	 * @param gestures ArrayList of MultiTouchGesture elements for TouchPad structures
	 */
	public MultiTouchScreen(ArrayList<MultiTouchGesture> gestures){
		mGestures = gestures; 
	}

	public void onTouchEvent(MotionEvent e){
		int action = e.getAction(); // passed on unmasked, pointer events keep their encoded pointer index
		int pointers = e.getPointerCount();
		Point[] screenPoints = new Point[pointers];
		
		for(int i=0; i<screenPoints.length; i++){
			// Coordinates are truncated to whole pixels before hit-testing.
			screenPoints[i] = new Point((int)e.getX(i), (int)e.getY(i));
		}
		
		//MultiTouchGestures handle each discrete pointer event
		for(MultiTouchGesture g : mGestures){ //each gesture event type should handle a stream of data
			for(int i=0; i<pointers; i++){ //check each pointer
				if(g.bounds.contains(screenPoints[i].x, screenPoints[i].y)) 
					g.execute(action, screenPoints[i], i);
			}
		}

		// last pointer released: reset every gesture
		if (action == MotionEvent.ACTION_UP) {
			for(MultiTouchGesture g : mGestures)
				g.reset(); //pointer is not maintained, just reset the gesture
		}
	}

	public ArrayList<MultiTouchGesture> getGestures() {
		return mGestures;
	}

	/**
	 * Returns the first gesture whose action has this type, or null when none does.
	 */
	public MultiTouchGesture getGesture(eGesture type){
		for(MultiTouchGesture g : mGestures){
			if(g.getTouchAction().getType() == type){
				return g;
			}
		}
		return null;
	}

	void dumpPointers(MotionEvent e){
		int pointers = e.getPointerCount();
		for(int i=0; i<pointers; i++){
			Point p = new Point((int)e.getX(i), (int)e.getY(i));
			System.out.println("Pointer "+i+" coords="+p+" pressure="+e.getPressure(i)+" action="+e.getAction());
		}
	}

}
