/*
 * What Wiimote and Zeemote share: a paired controller found by the start of its name, a link
 * opened and read on a thread of its own, and the listener told when the link opens or fails.
 */
package game.engine.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import core.util.DialogTool;

import java.io.IOException;

abstract class BluetoothController implements IController {

    // The controller's kind as the user knows it, also the log tag
    private final String mKind;
    final Activity mActivity;
    IControllerListener mListener;
    volatile boolean mConnected = false;
    String mDeviceName;

    BluetoothController(Activity activity, String kind) {
        mActivity = activity;
        mKind = kind;
    }

    /** True while a link is open or being opened. */
    abstract boolean isLinked();

    /** Finds the controller, opens the link and reads it until it closes; runs on its own thread. */
    abstract void openAndRead();

    @Override
    public void connect() {
        if (mConnected || isLinked()) {
            Log.d(mKind, "Already connected to " + mDeviceName);
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                openAndRead();
            }
        }, mKind);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void connectWithBlueTooth() {
        connect();
    }

    @Override
    public void setListener(IControllerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    // Nothing in the app asks for these dialogs.
    @Override
    public void showConnectDlg() {
    }

    @Override
    public void showConnectedInfoDlg() {
    }

    @Override
    public void showDisconnectedInfoDlg(String controllerName, String reason) {
        DialogTool.PostMessageBox(mActivity, controllerName, (reason != null) ? reason : "Disconnected from the " + mKind + ".");
    }

    @Override
    public void showBindingsDlg(IDialogClickListener dismissListener) {
    }

    /**
     * The number-th bonded device whose name starts with prefix, 1 for the first; null, with the
     * listener told why, when Bluetooth is missing or off or there is no such device.
     */
    BluetoothDevice findBonded(String prefix, int number) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            fail("This device has no Bluetooth.");
            return null;
        }
        if (!adapter.isEnabled()) {
            fail("Bluetooth is off.");
            return null;
        }
        int n = 0;
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            if (d.getName() != null && d.getName().startsWith(prefix) && ++n == number) {
                mDeviceName = d.getName();
                Log.d(mKind, "Connecting to " + mDeviceName + " " + d.getAddress());
                return d;
            }
        }
        fail("No paired " + mKind + " found. Pair it in the Bluetooth settings first.");
        return null;
    }

    /** The open link failed or never opened: closes it and tells the listener why. */
    void lost(IOException e) {
        boolean wasConnected = mConnected;
        disconnect();
        fail((wasConnected ? "Lost the link to the " : "Unable to connect to the ") + mKind
                + ((e.getMessage() != null) ? ": " + e.getMessage() : "."));
    }

    void fail(String reason) {
        Log.e(mKind, reason);
        if (mListener != null)
            mListener.disconnected(reason);
    }

    void close(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(mKind, "Close: " + e);
            }
        }
    }
}
