/*
 * Turns accelerometer readings into on/off movement commands for a subclass. Tilting along x past
 * a dead zone triggers forward or back-pedal, tilting along y triggers left or right, and
 * returning into the zone triggers the matching reset. The deadZone flags make each command fire
 * once on leaving the band. The goingFwd and goingLeft flags pick which reset to send on return. A
 * separate shake test calls shaken when readings change quickly.
 */
package core.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public abstract class Accelerometer implements SensorEventListener{
	private static final int SHAKE_THRESHOLD = 800;
	public static final byte SENSITIVITY_LOW = 0;
	public static final byte SENSITIVITY_MED = 1;
	public static final byte SENSITIVITY_HI = 2;
	public static final int NAVMODE_ROTATE=0;
	public static final int NAVMODE_MOVE_STRAFE=1;
	public static final int NAVMODE_MOVE_ROTATE=2;
	public static final int NAVMODE_AIM=3;
	
	/**
	 * Readings from MIN to MAX inclusive form the dead zone. The defaults equal SENSITIVITY_MED.
	 */
	protected float XMIN=3.5f, XMAX=7.0f, YMIN=-2.5f, YMAX=2.5f;
	private boolean registered=false, ignoreEvents=false, goingFwd=false, goingLeft=false;
	private boolean inDeadZoneX=true, inDeadZoneY=true;
	private float last_x, last_y, last_z;
	protected int mNavMode=NAVMODE_MOVE_STRAFE;
	private List<Sensor> sensors;
	private SensorManager mSensorManager;
	/**
	 * Starting at -1 makes the first shake sample span a huge time gap, so its speed stays far
	 * below the threshold.
	 */
	private long lastUpdate=-1;
	
	public Accelerometer(SensorManager mgr){
		mSensorManager = mgr;
		sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
	}
	
	public int getNavMode(){return mNavMode;} 
	public void setNavMode(int mode){
		mNavMode = mode;
	}
	
	/**
	 * Uses only the first accelerometer listed. Returns false and stays unregistered when the
	 * device reports none.
	 */
	public boolean register(){
		boolean result=false;
		if (sensors.size() != 0) {
		    mSensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
		    registered = true;
		    result = registered;
		    //  unregister the listener when it is not in use.
		}
		return result;
	}
	
	/**
	 * rest sends all four reset callbacks whether or not any movement was active.
	 */
	public void unregister(){
		mSensorManager.unregisterListener(this);
		registered = false;
		rest(); //stop all movement
	}

	public void toggle() {
		if(registered) unregister();
		else register();
	}

	/**
	 * A narrower band needs less tilt: HI leaves x 4.5..6.5 (2 wide) as the dead zone, while LOW
	 * leaves 1.5..8 (6.5 wide). Any other byte leaves the thresholds unchanged.
	 */
	public void setSensitivity(byte sensitivity){
		switch(sensitivity){ 
		case SENSITIVITY_HI:
			XMIN=4.5f; XMAX=6.5f;
			YMIN=-1.5f; YMAX=1.5f;
		break;
		case SENSITIVITY_MED:
			XMIN=3.5f; XMAX=7f;
			YMIN=-2.5f; YMAX=2.5f;
		break;
		case SENSITIVITY_LOW:
			XMIN=1.5f; XMAX=8f;
			YMIN=-3.5f; YMAX=3.5f;
		break;
		}
	}
	
	protected void setThresholdValues(float xmin, float xmax, float ymin, float ymax){
		XMIN = xmin; XMAX = xmax;
		YMIN = ymin; YMAX = ymax;
	}
	
	protected void setThresholdXValues(float xmin, float xmax){
		XMIN = xmin; XMAX = xmax;
	}

	protected void setThresholdYValues(float ymin, float ymax){
		YMIN = ymin; YMAX = ymax;
	}
	
	public boolean registered(){
		return registered;
	}

	public boolean enabled(){ return !ignoreEvents; }
	
	public void ignoreEvents(){ ignoreEvents=true; }
	public void resumeEvents(){ ignoreEvents=false; }
	
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x,y,z;
		
		x=event.values[0]; 
		y=event.values[1]; 
		z=event.values[2];
		
		if(!ignoreEvents){
			if(x<XMIN){
				// The if guards only forward(). goingFwd and inDeadZoneX are set on every reading
				// below XMIN, so forward fires once per exit from the band. A reading that skips the
				// band from the other side first resets what that side started.
				if(!inDeadZoneX && !goingFwd){ backPedalReset(); inDeadZoneX=true; }
				if(inDeadZoneX) forward(); goingFwd=true; inDeadZoneX=false;
			}
			else if(x>XMAX){
				if(!inDeadZoneX && goingFwd){ forwardReset(); goingFwd=false; inDeadZoneX=true; }
				if(inDeadZoneX) backPedal(); inDeadZoneX=false;
			}
			else{
				if(!inDeadZoneX){
					if(goingFwd){
						forwardReset(); goingFwd=false;
					}
					else
						backPedalReset();
				}
				inDeadZoneX=true;
			}
			
			if(y<YMIN){
				if(!inDeadZoneY && !goingLeft){ resetMoveRite(); inDeadZoneY=true; }
				if(inDeadZoneY) moveLeft(); goingLeft=true; inDeadZoneY=false;
			}
			else if(y>YMAX){
				if(!inDeadZoneY && goingLeft){ resetMoveLeft(); goingLeft=false; inDeadZoneY=true; }
				if(inDeadZoneY) moveRite(); inDeadZoneY=false;
			}
			else{
				if(!inDeadZoneY){
					if(goingLeft){
						resetMoveLeft(); goingLeft=false;
					}
					else
						resetMoveRite();
				}
				inDeadZoneY=true;
			}

			// shake detection, sampled at most every 100 ms
			long curTime = System.currentTimeMillis();
			// Speed is the change in x+y+z per millisecond times 10000. With 200 ms between
			// samples, a change of 20 gives 20/200*10000 = 1000, which is above the threshold of
			// 800.
			if ((curTime - lastUpdate) > 100) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;

				float speed = Math.abs(x + y + z - last_x - last_y
						- last_z)
						/ diffTime * 10000;
				if (speed > SHAKE_THRESHOLD) {
					shaken();
				}
				last_x = x;
				last_y = y;
				last_z = z;
			}

		}
	}
	
	private void rest(){
		deadZoneUpDown();
		deadZoneLeftRite();
	}
	
	private void deadZoneUpDown(){
		forwardReset();
		backPedalReset();
	}
	
	private void deadZoneLeftRite(){
		resetMoveLeft();
		resetMoveRite();
	}
	
	abstract protected void forward();
	abstract protected void backPedal();
	abstract protected void forwardReset();
	abstract protected void backPedalReset();
	abstract protected void moveLeft();
	abstract protected void moveRite();
	abstract protected void resetMoveLeft();
	abstract protected void resetMoveRite();
	protected void shaken(){}
}
