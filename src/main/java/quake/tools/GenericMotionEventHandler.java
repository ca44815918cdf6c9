/*
 * Turns gamepad stick, trigger and touchpad motion into QuakeView movement, look and console
 * commands, and builds synthetic joystick MotionEvents from controller joystick events.
 * onGenericMotionEvent tests each stick's magnitude against its dead zone and hands the triggers
 * to handleTriggers. For pointer sources it tracks a drag origin. The trigger flags and the drag
 * origin are static, so that state is shared across all calls and views.
 */
package quake.tools;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import game.engine.controller.IController;

import java.util.Formatter;

import quake.ogl.QuakeView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class GenericMotionEventHandler
{
	public static final int AXIS_LS_X = MotionEvent.AXIS_X;
	public static final int AXIS_LS_Y = MotionEvent.AXIS_Y;
	public static final int AXIS_RS_X = MotionEvent.AXIS_Z;
	public static final int AXIS_RS_Y = MotionEvent.AXIS_RZ;
	
	public static final float LEFT_STICK_DEADZONE = 0.25f;
	public static final float RIGHT_STICK_DEADZONE = 0.2f;
	
	private static final Formatter fmt = new Formatter();
	private final static String TAG = "GenericMotionEventHandler";
	
	private static float startX;
	private static float startY;
	
	/**
	 * True once the release command has been sent. These flags start true, so no "-jump" or
	 * "-attack" is sent before a first press.
	 */
	private static boolean lTIgnore = true;
	private static boolean rTIgnore = true;
	
	public static boolean onGenericMotionEvent(MotionEvent event, QuakeView view, boolean enableTouchPad)
	{	
		boolean result = true; //consumed
		
		if (view==null) return false;
		
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
		{
			float LS_X = event.getAxisValue(AXIS_LS_X);
			float LS_Y = event.getAxisValue(AXIS_LS_Y);			
			// The dead zone uses radial distance. A stick at (0.2, 0.2) has a magnitude of about
			// 0.283, above 0.25, so it counts as movement even though each axis alone is below the
			// limit.
			float LS_MAGNITUDE = (float)Math.sqrt(LS_X * LS_X + LS_Y * LS_Y);
			
			float RS_X = event.getAxisValue(AXIS_RS_X);
			float RS_Y = event.getAxisValue(AXIS_RS_Y);
			float RS_MAGNITUDE = (float)Math.sqrt(RS_X * RS_X + RS_Y * RS_Y);
			
			if (LS_MAGNITUDE > LEFT_STICK_DEADZONE)
				view.normalizedLeftStickMove(LS_X, LS_Y, 250);
			else
				view.normalizedLeftStickIdle();
			
			if (RS_MAGNITUDE > RIGHT_STICK_DEADZONE)
				view.normalizedRightStickLookWithCommand(RS_X, RS_Y);
			else
				view.normalizedRightStickLookWithCommandIdle();
						
			// Triggers are read on every joystick event, so release commands go out as soon as a
			// trigger falls back under the threshold.
			float ltrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
			float rtrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);			
			
			handleTriggers(ltrigger, rtrigger, view);					
		}
		
     	// Runs independently of the joystick branch, so one event whose source has both class bits
     	// feeds both.
     	if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && enableTouchPad)
     	{
     		int action = event.getAction();
     		
     		if  (action == MotionEvent.ACTION_DOWN)
     		{
     			startX = event.getX();
     			startY = event.getY();
     		}
     		
     		if (action == MotionEvent.ACTION_MOVE)
     		{
     			// The offset is measured from the ACTION_DOWN point, not from the previous move,
     			// so look input grows with the total drag distance.
     			float dx = event.getX() - startX;
     			float dy = event.getY() - startY;
     			
     			float DX = Math.abs(dx);
     			float DY = Math.abs(dy);
     			
     			// Offsets over 300 pixels on either axis are discarded. For example, a move from x
     			// 100 to x 450 gives DX 350 and returns false without any look.
     			if (DX > 300 || DY > 300)
     			{
     				Log.e(TAG, "Bogus screen XY coordinates. DX=" + DX + " DY=" + DY);
     				return false;     				
     			}
     			
     			view.mouseLook((int)dx, (int)dy);
     		}
     		else if (action == MotionEvent.ACTION_UP)
     		{
     			startX = startY = 0;
     		}
     	}
     	
    	return result;
	}
	
	private static void handleTriggers(float ltrigger, float rtrigger, QuakeView view)
	{
		// Left trigger jumps, right trigger attacks
		if (Math.abs(ltrigger) > 0.1f)
		{
			// "+jump" is sent on every event while the trigger is held past 0.1. "-jump" goes out
			// once on release, because the flag then turns true.
			lTIgnore = false;	
			view.sendConsoleCommand("+jump");				
		}
		else if (!lTIgnore)
		{
			lTIgnore = true;
			view.sendConsoleCommand("-jump");
		}
		
		if (Math.abs(rtrigger) > 0.1f)
		{
			rTIgnore = false;
			view.sendConsoleCommand("+attack");				
		}		
		else if (!rTIgnore)
		{
			rTIgnore = true;
			view.sendConsoleCommand("-attack");
		}		
	}
	
	
	/**
	 * Builds a one-pointer ACTION_DOWN event with a joystick source and both axis values set; down
	 * time and event time are both the current uptime.
	 */
	static MotionEvent obtainFromAxis(int axisX, int axisY, float normalizedX, float normalizedY)
	{
    	long downTime = SystemClock.uptimeMillis();
    	long eventTime = SystemClock.uptimeMillis();
    	MotionEvent.PointerCoords[] pointerCoords;
    
    	pointerCoords = new MotionEvent.PointerCoords[]{ new MotionEvent.PointerCoords(),  };
    	pointerCoords[0].setAxisValue(axisX, normalizedX);
    	pointerCoords[0].setAxisValue(axisY, normalizedY);
    	return MotionEvent.obtain(
    		downTime,
    	    eventTime,
    	    MotionEvent.ACTION_DOWN,
    	    1,
    		new int[]{ 0 },
    	    pointerCoords, 
    	    0,
    	    0,
    	    0,
    	    0, 
    	    0,
    	    InputDevice.SOURCE_CLASS_JOYSTICK,
    	    0);
	}
	
    public static MotionEvent obtainFromJoystick(IController.JoystickEvent e)
    {
    	// The left stick's Y is negated while the right stick's passes through unchanged, so the
    	// two sticks reach the event with opposite Y sign conventions.
    	MotionEvent event;
    	
    	// Index 0 is the left stick, anything else the right stick
    	if (e.idx == 0)
    		event = obtainFromAxis(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, e.normalizedX, -e.normalizedY);
    	else
    		event = obtainFromAxis(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, e.normalizedX, e.normalizedY);
    	
    	return event;
    }    
    
	
}
