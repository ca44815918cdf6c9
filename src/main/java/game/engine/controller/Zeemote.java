/*
 * Zeemote joystick over Bluetooth serial (RFCOMM, SPP UUID 00001101-0000-1000-8000-00805F9B34FB).
 * The controller is the n-th bonded device whose name starts with "Zeemote", n being the
 * controller number given to the constructor (1 for the first).
 *
 * The serial stream carries three-byte reports:
 *   0x07 mask 0x00   buttons held: bit 0 A, bit 1 B, bit 2 C, bit 3 D
 *   0x08 x    y      stick: signed bytes in -127..127, x grows to the right and y downward
 * Any other first byte is skipped. A button whose bit changes goes out as a button event with the
 * scan code Bindings.getZeeMapping gives; the stick goes out as a joystick event and, past half
 * way in a direction, as the buttons UP, DOWN, LEFT and RIGHT.
 */
package game.engine.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import core.util.DialogTool;

import game.engine.wiz.IWiz;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

public class Zeemote implements IController {

    final static String TAG = "Zeemote";
    final static String NAME_PREFIX = "Zeemote";
    final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    final static int STICK_THRESHOLD = 64;

    private static final String[] BUTTON_NAMES = { "A", "B", "C", "D" };
    // Stick directions, in the bit order of mDirections
    private static final String[] DIRECTION_NAMES = { "UP", "DOWN", "LEFT", "RIGHT" };

    private final Activity mActivity;
    private final int mNumber;
    private IControllerListener mListener;
    private volatile boolean mConnected = false;
    private int mButtons = 0;
    private int mDirections = 0;
    private String mDeviceName;

    // The serial link; null once disconnected
    volatile BluetoothSocket mSocket;

    /**
     * @param number which bonded Zeemote to use, 1 for the first
     * @param target the game whose key tables are loaded when none are yet
     */
    public Zeemote(Activity activity, int number, IWiz.eTargetApp target) {
        mActivity = activity;
        mNumber = number;
        if (Bindings.getZeeLength() == 0) {
            Log.d(TAG, "Loading the key tables of " + target);
            switch (target) {
            case SNES: Bindings.initSNES(); break;
            case ARCADE: Bindings.initArcade(); break;
            case GENESIS: Bindings.initSegaGenesis(); break;
            case DOOM: Bindings.initDoomFPS(); break;
            case DUKE3D: Bindings.initDuke3D(); break;
            case HEXEN: Bindings.initHexen(); break;
            default: Bindings.initQuake(); break;
            }
        }
    }

    @Override
    public void connect() {
        if (mConnected || mSocket != null) {
            Log.d(TAG, "Already connected to " + mDeviceName);
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                openAndRead();
            }
        }, TAG);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void connectWithBlueTooth() {
        connect();
    }

    @Override
    public void disconnect() {
        BluetoothSocket s = mSocket;
        mSocket = null;
        mConnected = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "Close: " + e);
            }
        }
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
        DialogTool.PostMessageBox(mActivity, controllerName, (reason != null) ? reason : "Disconnected from the Zeemote.");
    }

    @Override
    public void showBindingsDlg(IDialogClickListener dismissListener) {
    }

    private void openAndRead() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            fail("This device has no Bluetooth.");
            return;
        }
        if (!adapter.isEnabled()) {
            fail("Bluetooth is off.");
            return;
        }
        BluetoothDevice device = null;
        int n = 0;
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            if (d.getName() != null && d.getName().startsWith(NAME_PREFIX) && ++n == mNumber) {
                device = d;
                break;
            }
        }
        if (device == null) {
            fail("No paired Zeemote found. Pair it in the Bluetooth settings first.");
            return;
        }
        mDeviceName = device.getName();
        mButtons = mDirections = 0;
        Log.d(TAG, "Connecting to " + mDeviceName + " " + device.getAddress());

        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket = socket;
            socket.connect();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            mConnected = true;
            if (mListener != null)
                mListener.connected();

            while (socket == mSocket) {
                int id = in.readUnsignedByte();
                if (id != 0x07 && id != 0x08)
                    continue;
                byte a = in.readByte();
                byte b = in.readByte();
                if (socket != mSocket)
                    break;
                if (id == 0x07)
                    onButtons(a & 0x0F);
                else
                    onStick(a, b);
            }
        } catch (IOException e) {
            if (socket == mSocket) {
                boolean wasConnected = mConnected;
                disconnect();
                fail((wasConnected ? "Lost the link to the Zeemote" : "Unable to connect to the Zeemote")
                        + ((e.getMessage() != null) ? ": " + e.getMessage() : "."));
            }
        }
    }

    private void fail(String reason) {
        Log.e(TAG, reason);
        if (mListener != null)
            mListener.disconnected(reason);
    }

    private void onButtons(int state) {
        int changed = state ^ mButtons;
        mButtons = state;
        for (int i = 0; i < BUTTON_NAMES.length; i++) {
            if ((changed & (1 << i)) != 0)
                sendButton(BUTTON_NAMES[i], (state & (1 << i)) != 0);
        }
    }

    private void onStick(int x, int y) {
        float nx = Math.max(-1f, x / 127f);
        float ny = Math.min(1f, -y / 127f);
        if (mListener != null)
            mListener.onJoystickEvent(new IController.JoystickEvent(0, Math.min(1f, (float) Math.sqrt(nx * nx + ny * ny)), nx, ny));

        int dirs = ((y < -STICK_THRESHOLD) ? 1 : 0) | ((y > STICK_THRESHOLD) ? 2 : 0)
                | ((x < -STICK_THRESHOLD) ? 4 : 0) | ((x > STICK_THRESHOLD) ? 8 : 0);
        int changed = dirs ^ mDirections;
        mDirections = dirs;
        for (int i = 0; i < DIRECTION_NAMES.length; i++) {
            if ((changed & (1 << i)) != 0)
                sendButton(DIRECTION_NAMES[i], (dirs & (1 << i)) != 0);
        }
    }

    private void sendButton(String name, boolean pressed) {
        final int sc = Bindings.getZeeMapping(name);
        if (mListener != null)
            mListener.onButtonEvent(name, pressed, sc, sc);
    }
}
