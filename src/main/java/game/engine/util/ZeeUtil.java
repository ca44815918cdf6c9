/*
 * Turns a joystick angle in degrees and a magnitude into x and y offsets, handling one quadrant
 * per branch.
 */
package game.engine.util;

public class ZeeUtil {

	static final String TAG = "ZeeUtil";
	
	/**
	 * Results go into deltaXY[0] and deltaXY[1], so the array needs at least two slots; angle 0
	 * gives (0, m), 90 gives (m, 0), 180 gives (0, -m) and 270 gives (-m, 0), so y grows downward.
	 */
	public static void joyStickToTouchScreen(float angle, float magnitude, float[] deltaXY) {
		float sign,deltaX,deltaY;

		//lower right
		if (angle <= 90f) {
			sign = 1;
			float rad = (float) Math.toRadians(angle);
			deltaX = sign * magnitude * (float) Math.sin(rad);
			deltaY = sign * magnitude * (float) Math.cos(rad);
		}
		//upper right
		else if (angle <= 180f) {
			sign = 1;
			float rad = (float) Math.toRadians(180 - angle);
			deltaX = sign * magnitude * (float) Math.sin(rad);
			deltaY = -sign * magnitude * (float) Math.cos(rad);
		}
		//upper left
		else if (angle <= 270) {
			sign = 1;
			float rad = (float) Math.toRadians(270 - angle);
			deltaX = -sign * magnitude * (float) Math.cos(rad);
			deltaY = -sign * magnitude * (float) Math.sin(rad);
		}else {
			sign = 1;
			float rad = (float) Math.toRadians(360 - angle);
			deltaX = -sign * magnitude * (float) Math.sin(rad);
			deltaY = sign * magnitude * (float) Math.cos(rad);
		}
		
		deltaXY[0]=deltaX;
		deltaXY[1]=deltaY;
	}
}
