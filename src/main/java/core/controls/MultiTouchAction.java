/*
 * Base for one on-screen control. execute receives an unmasked action code, a point and a pointer
 * index from MultiTouchScreen and turns them into calls on abstract game hooks. A down records the
 * start point and owning pointer and fires immediate actions such as fire or jump. A matching
 * pointer-up calls reset, and a move drives look or move with the offset from the start point.
 * RAW_MOTION controls skip all of this and receive every event through doRawMotion.
 */
package core.controls;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

public abstract class MultiTouchAction {
	private static final String TAG="MultiTouchAction";
	private static final int THRESHOLD_DX=30;
	private static final int THRESHOLD_DY=30;
	private MultiTouchScreen.eGesture myType;
	private int myPointer;
	protected float startX = -1, startY=-1;

	public MultiTouchAction(MultiTouchScreen.eGesture type){
		myType = type;
	}
	
	public MultiTouchScreen.eGesture getType(){ return myType; }
	
	/**
	 * Returns false when the event is not meant for this control. Other action codes, ACTION_UP
	 * included, fall through the switch and report true.
	 */
	public boolean execute(int action, Point screenXY, Rect gestureBounds, int pointer){
		boolean handled=true;

		if(myType == MultiTouchScreen.eGesture.RAW_MOTION){
			doRawMotion(action, screenXY.x, screenXY.y);
		}
		else{
			switch(action){
				
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_2_DOWN:
					startX = screenXY.x;
					startY = screenXY.y;
					myPointer = pointer;
					down(); //if some gestures have immediate events on down
					break;
			
				// Because codes arrive unmasked, ACTION_POINTER_UP marks index 0 released and
				// ACTION_POINTER_2_UP marks index 1. For example, lifting the second finger sends
				// ACTION_POINTER_2_UP: a control owning pointer 0 ignores it, and one owning
				// pointer 1 resets.
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
					if(pointer != myPointer)
						handled=false; //not my gesture
					else{
						if((action == MotionEvent.ACTION_POINTER_2_UP && myPointer==0) //the other pointer was released
							|| (action == MotionEvent.ACTION_POINTER_UP && myPointer==1)) //the other pointer was released
							handled=false; // not my gesture
						else
							reset();
					}
					break;
		
				case MotionEvent.ACTION_MOVE:
					// only LOOK and MOVE gestures react to movement
					if(myType == MultiTouchScreen.eGesture.LOOK || myType == MultiTouchScreen.eGesture.MOVE){
						// Offsets are measured from the down position, not from the previous move,
						// so hooks see the total drag. For example, start (100,100) and now
						// (120,105) give dx 20 and dy 5: LOOK acts because 20 reaches 15, but MOVE
						// does not because both are under 30.
						float dx = screenXY.x - startX;
						float dy = screenXY.y - startY;
						final float DX=Math.abs(dx); final float DY=Math.abs(dy);
						
						//sanity check against bogus screen coordinates
						if( (DX>300)||(DY>300) ){
							Log.e(TAG, "Bogus screen XY coordinates. DX="+DX+" DY="+DY);
							handled=false;
						}
						else{
							if(myType == MultiTouchScreen.eGesture.LOOK){
								if( (DX<(THRESHOLD_DX/2))&&(DY<(THRESHOLD_DY/2)) )
									handled=false; // not enough movement to bother with
								else
									doLook(screenXY, dx, dy); 
							}
							
							else if(myType == MultiTouchScreen.eGesture.MOVE){
								if( (DX<THRESHOLD_DX)&&(DY<THRESHOLD_DY) )
									handled=false; // not enough movement to bother with
								else
									doMove(screenXY, dx, dy); 
							}
						}
					}
					else
						handled=false;
			}
		}

		return handled;
	}
	
	private void down(){
		switch(myType){
			case MOVE : case LOOK:
				// these actions get triggered as movement events, ignore.
				break;
			case SELECT:
				doSelect();
				break;
			case FIRE:
				attack();
				break;
			case JUMP:
				jump();
				break;
			case CROUCH:
				crouch();
				break;
			case NEXT_WEAPON:
				nextWeapon();
				break;
			//the raw motion is handled differently, see doRawMotion method
			default: Log.e(TAG, "Unimplemented DOWN action: "+myType);
		}
	}
	
	/**
	 * Runs on this control's own pointer-up and, through MultiTouchScreen, for every control on
	 * ACTION_UP. SELECT has nothing to undo.
	 */
	public void reset(){
		switch(myType){
		case MOVE : 
			doMoveReset();
			break;
		case LOOK: 
			doLookReset();
			break;
		case SELECT: 
			break; //select is handled on down events
		case FIRE : 
			attackReset(); 
			break;
		case JUMP : 
			jumpReset(); 
			break;
		case CROUCH : 
			crouchReset(); 
			break;
		case NEXT_WEAPON : 
			nextWeaponReset(); 
			break;
		//the raw motion is handled differently, see doRawMotion method
		default: Log.e(TAG, "Unimplemented RESET action: "+myType);
		}
		
	}

	protected abstract void doLookReset();
	protected abstract void doMoveReset();
	protected abstract void doLook(Point screenXY, float deltaX, float deltaY);
	protected abstract void doMove(Point screenXY, float deltaX, float deltaY);
	protected void doRawMotion(int action, int relativeX, int relativeY){}
	protected abstract void doSelect();
	protected abstract void attack();
	protected abstract void attackReset();
	protected abstract void jump();
	protected abstract void jumpReset();
	protected abstract void crouch();
	protected abstract void crouchReset();
	protected abstract void nextWeapon();
	protected abstract void nextWeaponReset();
}
