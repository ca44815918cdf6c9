/*
 * Adapts a networked XPadClient to the IController interface. The constructor creates the client
 * for a server and port and registers itself as the client's listener. connect() starts an
 * asynchronous connection, and the client's callbacks then set the connected flag and forward
 * button, thumbstick and motion events to the IControllerListener. Button names are translated to
 * codes through Bindings.
 */
package game.engine.controller;

import android.util.Log;
import android.view.MotionEvent;

public class XBoxGamePad implements IController, XPadClient.IXPadListener {

    final static String TAG = "XBoxGamePad";
    /**
     * Used when the constructor is given only a server.
     */
    final static int DEFAULT_PORT = 5555;

    private IController.IControllerListener mListener;
    /**
     * Volatile so that writes made in client callbacks are visible to isConnected callers on any
     * thread.
     */
    private volatile boolean connected = false;
    private XPadClient mClient;

    public XBoxGamePad(String server) {
        mClient = new XPadClient(server, DEFAULT_PORT);
        mClient.setListener(this);
    }

    public XBoxGamePad(String server, int port) {
        mClient = new XPadClient(server, port);
        mClient.setListener(this);
    }

    @Override
    public void connect() {
        // The connected flag stays false until the client calls onConnected.
        mClient.connectAsync();
    }

    @Override
    public void disconnect() {
        // Cleared before disconnecting, so isConnected reports false at once, without waiting for
        // a callback.
        connected = false;
        mClient.disconnect();
    }

    @Override
    public void connectWithBlueTooth() {

    }

    @Override
    public void setListener(IControllerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void showConnectDlg() {

    }

    @Override
    public void showConnectedInfoDlg() {

    }

    @Override
    public void showDisconnectedInfoDlg(String controllerName, String reason) {

    }

    @Override
    public void showBindingsDlg(final IController.IDialogClickListener dismissListener) {

    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // XPadClient.IXPadListener members
    //

    @Override
    public void onConnected() {
        connected = true;
        if (mListener != null)
            mListener.connected();
    }

    @Override
    public void onError(String error) {
        // Any client error counts as a disconnect, and its text is passed as the reason.
        connected = false;
        if (mListener != null)
            mListener.disconnected(error);
    }

    @Override
    public void onButtonPressed(XPadClient.XBUTTON button) {
        final int sc = Bindings.getXPadMapping(button.toString());
        // A negative mapping means the button has no binding, so the event is logged and dropped.
        if (sc < 0) {
            Log.e(TAG, "Invalid XPad binding code for button " + button);
            return;
        }
        // The mapped code is sent as both the key code and the scan code.
        sendEvent(button.toString(), true, sc, sc);
    }

    @Override
    public void onButtonReleased(XPadClient.XBUTTON button) {
        final int sc = Bindings.getXPadMapping(button.toString());
        if (sc < 0) {
            Log.e(TAG, "Invalid XPad binding code for button " + button);
            return;
        }
        sendEvent(button.toString(), false, sc, sc);
    }

    @Override
    public void onThumbstickEvent(XPadClient.ThumbStick stick) {
        if (mListener != null)
            mListener.onJoystickEvent(new IController.JoystickEvent(stick.idx, stick.normalizedMagnitude, stick.normalizedX, stick.normalizedY));
    }

    /**
     * Events that arrive before setListener is called are dropped here.
     */
    private void sendEvent(String buttonname, boolean pressed, int code, int scan) {
        if (mListener != null)
            mListener.onButtonEvent(buttonname, pressed, code, scan);
    }

    @Override
    public void onMotionEvent(MotionEvent evt) {
        if (mListener != null)
            mListener.onMotionEvent(evt);
    }
}
