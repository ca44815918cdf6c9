/*
 * Contract of an external controller (Wiimote, Zeemote, XBox pad): connection, a listener that
 * receives its buttons, sticks and link state, and its information dialogs. Listener calls come
 * from the controller's own reader thread, so a listener posts to the UI thread itself.
 */
package game.engine.controller;

import android.view.MotionEvent;

public interface IController {

    public void connect();

    public void disconnect();

    public void connectWithBlueTooth();

    public void setListener(IControllerListener listener);

    public boolean isConnected();

    public void showConnectDlg();

    public void showConnectedInfoDlg();

    public void showDisconnectedInfoDlg(String controllerName, String reason);

    public void showBindingsDlg(IDialogClickListener dismissListener);

    public static interface IControllerListener {
        public void onMessage(String message);

        /** ascii is the key code the engine takes; controllers send their mapped scan code in both. */
        public void onButtonEvent(String label, boolean pressed, int ascii, int scanCode);

        public void onJoystickEvent(JoystickEvent e);

        public void disconnected(String reason);

        public void connected();

        public void onExtensionInserted(int controller, String name);

        public void onMotionEvent(MotionEvent event);
    }

    public static interface IDialogClickListener {
        public void onDialogDismissed();
    }

    /**
     * One stick position. normalizedX grows to the right and normalizedY upward, both in [-1, 1].
     * angleDeg follows ZeeUtil.joyStickToTouchScreen, whose y grows downward: 0 points down,
     * 90 right, 180 up and 270 left, so that call turns (angleDeg, magnitude) back into
     * (x, -y) scaled to the magnitude.
     */
    public static class JoystickEvent {
        public final int idx;
        public final float angleDeg;
        public final float normalizedMagnitude;
        public final float normalizedX;
        public final float normalizedY;

        public JoystickEvent(int idx, float magnitude, float x, float y) {
            this.idx = idx;
            this.normalizedMagnitude = magnitude;
            this.normalizedX = x;
            this.normalizedY = y;
            float deg = (float) Math.toDegrees(Math.atan2(x, 0f - y));
            this.angleDeg = (deg < 0) ? deg + 360f : deg;
        }
    }
}
