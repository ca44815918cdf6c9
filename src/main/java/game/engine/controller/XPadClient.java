/*
 * TCP client of an XPad server, the program that relays an XBox pad over the network. The server
 * sends lines of text (UTF-8, one message a line, fields split by spaces):
 *   P <button>        a button went down; <button> is an XBUTTON name, e.g. "P A"
 *   R <button>        a button went up, e.g. "R START"
 *   T <idx> <x> <y>   thumbstick idx (0 left, 1 right) now at x, y, each in [-1, 1], x growing to
 *                     the right and y upward, e.g. "T 0 0.5 -0.2"; "T 0 0 0" is the stick at rest
 * Other lines are logged and skipped; the client sends nothing. A stick message reaches the
 * listener as a ThumbStick and, from SDK 12 on, as a joystick MotionEvent as well. A refused,
 * closed or dropped connection reaches onError.
 */
package game.engine.controller;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import quake.tools.GenericMotionEventHandler;

public class XPadClient {

    public static enum XBUTTON { DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, A, B, X, Y, START, BACK, LEFT_SHOULDER, RIGHT_SHOULDER }

    public static class ThumbStick {
        public final int idx;
        public final float normalizedX;
        public final float normalizedY;
        public final float normalizedMagnitude;

        public ThumbStick(int idx, float x, float y) {
            this.idx = idx;
            this.normalizedX = x;
            this.normalizedY = y;
            this.normalizedMagnitude = Math.min(1f, (float) Math.sqrt(x * x + y * y));
        }
    }

    public static interface IXPadListener {
        public void onConnected();

        public void onError(String error);

        public void onButtonPressed(XBUTTON button);

        public void onButtonReleased(XBUTTON button);

        public void onThumbstickEvent(ThumbStick stick);

        public void onMotionEvent(MotionEvent evt);
    }

    final static String TAG = "XPadClient";
    final static int CONNECT_TIMEOUT = 5000;

    private final String mHost;
    private final int mPort;
    private IXPadListener mListener;
    private volatile Socket mSocket;

    public XPadClient(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setListener(IXPadListener listener) {
        mListener = listener;
    }

    public void connectAsync() {
        if (mSocket != null) {
            Log.d(TAG, "Already connected to " + mHost + ":" + mPort);
            return;
        }
        final Socket socket = new Socket();
        mSocket = socket;
        Thread t = new Thread(new Runnable() {
            public void run() {
                connectAndRead(socket);
            }
        }, TAG);
        t.setDaemon(true);
        t.start();
    }

    public void disconnect() {
        Socket s = mSocket;
        mSocket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "Close: " + e);
            }
        }
    }

    private void connectAndRead(Socket socket) {
        boolean connected = false;
        try {
            Log.d(TAG, "Connecting to " + mHost + ":" + mPort);
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
            connected = true;
            if (mListener != null)
                mListener.onConnected();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null && socket == mSocket)
                onLine(line.trim());
            if (socket == mSocket)
                error("The XPad server closed the connection.");
        } catch (IOException e) {
            if (socket == mSocket)
                error((connected ? "Lost the XPad server" : "Unable to connect to " + mHost + ":" + mPort)
                        + ((e.getMessage() != null) ? ": " + e.getMessage() : "."));
        }
    }

    private void error(String text) {
        Log.e(TAG, text);
        disconnect();
        if (mListener != null)
            mListener.onError(text);
    }

    private void onLine(String line) {
        String[] f = line.split("\\s+");
        try {
            if (f.length == 2 && f[0].equals("P")) {
                XBUTTON b = XBUTTON.valueOf(f[1]);
                if (mListener != null)
                    mListener.onButtonPressed(b);
            } else if (f.length == 2 && f[0].equals("R")) {
                XBUTTON b = XBUTTON.valueOf(f[1]);
                if (mListener != null)
                    mListener.onButtonReleased(b);
            } else if (f.length == 4 && f[0].equals("T")) {
                ThumbStick stick = new ThumbStick(Integer.parseInt(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]));
                if (mListener != null) {
                    mListener.onThumbstickEvent(stick);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                        mListener.onMotionEvent(GenericMotionEventHandler.obtainFromJoystick(
                                new IController.JoystickEvent(stick.idx, stick.normalizedMagnitude, stick.normalizedX, stick.normalizedY)));
                }
            } else if (line.length() > 0) {
                Log.w(TAG, "Skipping message: " + line);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Skipping message: " + line + " (" + e.getMessage() + ")");
        }
    }
}
