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
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import game.engine.wiz.IWiz;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

public class Zeemote extends BluetoothController {

    final static String TAG = "Zeemote";
    final static String NAME_PREFIX = "Zeemote";
    final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    final static int STICK_THRESHOLD = 64;

    private static final String[] BUTTON_NAMES = { "A", "B", "C", "D" };
    // Stick directions, in the bit order of mDirections
    private static final String[] DIRECTION_NAMES = { "UP", "DOWN", "LEFT", "RIGHT" };

    private final int mNumber;
    private int mButtons = 0;
    private int mDirections = 0;

    // The serial link; null once disconnected
    volatile BluetoothSocket mSocket;

    /**
     * @param number which bonded Zeemote to use, 1 for the first
     * @param target the game whose key tables are loaded when none are yet
     */
    public Zeemote(Activity activity, int number, IWiz.eTargetApp target) {
        super(activity, "Zeemote");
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
    boolean isLinked() {
        return mSocket != null;
    }

    @Override
    public void disconnect() {
        BluetoothSocket s = mSocket;
        mSocket = null;
        mConnected = false;
        close(s);
    }

    @Override
    void openAndRead() {
        BluetoothDevice device = findBonded(NAME_PREFIX, mNumber);
        if (device == null)
            return;
        mButtons = mDirections = 0;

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
            if (socket == mSocket)
                lost(e);
        }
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
