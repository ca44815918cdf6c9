/*
 * Pairs one MultiTouchAction with the screen rectangle it occupies. MultiTouchScreen hit-tests the
 * public bounds and forwards matching touches through execute, which also passes bounds on to the
 * action.
 */
package core.controls;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public class MultiTouchGesture {
	private static final String TAG="TouchGesture";
	public Rect bounds; //each element occupies a set screen area
	private MultiTouchAction touchAction;
	
	public MultiTouchGesture(Rect glBounds, MultiTouchAction action){
		bounds = glBounds;
		touchAction = action;
		Log.d(TAG, "Init gesture type:"+action.getType()+" Bounds:"+glBounds);
	}
	
	public boolean execute(int actionCode, Point touchXY, int pointerID){
		return touchAction.execute(actionCode, touchXY, bounds, pointerID);
	}
	
	public void reset(){
		touchAction.reset();
	}
	
	public MultiTouchAction getTouchAction(){ return touchAction; }

	@Override
	public String toString() {
		return "MultiTouchGesture Type: "+touchAction.getType()+" Bounds:"+bounds;
	}	
}
