/*
 * Wiimote, optionally with a Nunchuk, over classic Bluetooth HID as the Wiimote's public protocol
 * describes it. The controller is the first bonded device whose name starts with "Nintendo RVL-".
 * The HID control channel (L2CAP PSM 0x11) is opened first, then the data channel (PSM 0x13);
 * output reports go out on the data channel as 0xA2 <id> <payload>, input reports arrive on it as
 * 0xA1 <id> <payload>.
 *
 * On connect: LED 1 with a short rumble (0x11), with the Nunchuk enabled its unencrypted start
 * (0x16 writes 0x55 to 0xA400F0, then 0x00 to 0xA400FB), a status request (0x15) and the report
 * mode (0x12): 0x30 core buttons, or 0x32 core buttons + 8 extension bytes, sent continuously,
 * with the Nunchuk. Reports 0x30, 0x32 and 0x35 (buttons + 3 accelerometer + 16 extension bytes)
 * are read, and every report of known length is skipped cleanly.
 *   Core buttons, 2 bytes: 0x01 LEFT 0x02 RIGHT 0x04 DOWN 0x08 UP 0x10 PLUS, then
 *   0x01 TWO 0x02 ONE 0x04 B 0x08 A 0x10 MINUS 0x80 HOME (the Wiimote held upright).
 *   Nunchuk, unencrypted: stick X, stick Y (about 128 at rest, larger is right/up), 3 accelerometer
 *   bytes, then a byte whose bit 0 is Z and bit 1 is C, 0 meaning held.
 *   Status 0x20: buttons, flags (0x02 = an extension is plugged in), 2 reserved bytes, battery.
 *   The Wiimote sends a status report when an extension is plugged or pulled, after which the
 *   report mode has to be set again.
 */
package game.engine.controller;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Wiimote extends BluetoothController {

    public static enum Extensions { NUNCHUK }

    final static String TAG = "Wiimote";
    final static String NAME_PREFIX = "Nintendo RVL-";
    final static int PSM_CONTROL = 0x11;
    final static int PSM_DATA = 0x13;

    // Core button bits: first report byte in the low byte, second in the high byte
    private static final int[] BUTTON_BITS = { 0x0008, 0x0004, 0x0001, 0x0002, 0x0200, 0x0100, 0x0010, 0x1000, 0x0800, 0x0400, 0x8000 };
    private static final String[] BUTTON_NAMES = { "UP", "DOWN", "LEFT", "RIGHT", "ONE", "TWO", "PLUS", "MINUS", "A", "B", "HOME" };

    private volatile boolean mNunchukEnabled = false;
    private boolean mExtension = false;
    private int mButtons = 0;
    private int mNunchukButtons = 0;
    private boolean mStickIdle = true;

    // The HID channels; mData is null once disconnected
    volatile BluetoothSocket mControl;
    volatile BluetoothSocket mData;
    private OutputStream mOut;

    public Wiimote(Activity activity) {
        super(activity, "Wiimote");
    }

    public void enableNunchuck() {
        setNunchukEnabled(true);
    }

    public boolean isNunchukEnabled() {
        return mNunchukEnabled;
    }

    public void setNunchukEnabled(boolean enabled) {
        mNunchukEnabled = enabled;
        if (mConnected) {
            try {
                if (enabled)
                    initExtension();
                setReportMode();
            } catch (IOException e) {
                Log.e(TAG, "Unable to change the report mode: " + e);
            }
        }
    }

    @Override
    boolean isLinked() {
        return mData != null;
    }

    @Override
    public void disconnect() {
        BluetoothSocket control = mControl;
        BluetoothSocket data = mData;
        mData = null;
        mControl = null;
        mOut = null;
        mConnected = false;
        close(data);
        close(control);
    }

    @Override
    void openAndRead() {
        BluetoothDevice device = findBonded(NAME_PREFIX, 1);
        if (device == null)
            return;
        mButtons = mNunchukButtons = 0;
        mExtension = false;
        mStickIdle = true;

        BluetoothSocket data = null;
        try {
            BluetoothSocket control = device.createInsecureL2capSocket(PSM_CONTROL);
            mControl = control;
            control.connect();
            data = device.createInsecureL2capSocket(PSM_DATA);
            mData = data;
            data.connect();
            mOut = data.getOutputStream();
            DataInputStream in = new DataInputStream(data.getInputStream());

            send(0x11, 0x11); // LED 1, rumble on
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            send(0x11, 0x10); // LED 1, rumble off
            if (mNunchukEnabled)
                initExtension();
            send(0x15, 0x00); // status request
            setReportMode();

            mConnected = true;
            if (mListener != null)
                mListener.connected();

            while (data == mData) {
                if (in.readUnsignedByte() != 0xA1)
                    continue;
                int id = in.readUnsignedByte();
                byte[] p = new byte[reportLength(id)];
                in.readFully(p);
                if (data == mData)
                    onReport(id, p);
            }
        } catch (IOException e) {
            if (data == mData)
                lost(e);
        }
    }

    private static int reportLength(int id) {
        switch (id) {
        case 0x20: return 6;
        case 0x22: return 4;
        case 0x30: return 2;
        case 0x31: return 5;
        case 0x32: return 10;
        case 0x33: return 14;
        default: return (id == 0x21 || id >= 0x34) ? 21 : 0;
        }
    }

    private void onReport(int id, byte[] p) throws IOException {
        if (id >= 0x20 && id <= 0x37 && p.length >= 2)
            onButtons((p[0] & 0x1F) | ((p[1] & 0x9F) << 8));
        if (id == 0x20)
            onStatus((p[2] & 0x02) != 0);
        else if (id == 0x32)
            onNunchuk(p, 2);
        else if (id == 0x35)
            onNunchuk(p, 5);
    }

    private void onButtons(int state) {
        int changed = state ^ mButtons;
        mButtons = state;
        for (int i = 0; i < BUTTON_BITS.length; i++) {
            if ((changed & BUTTON_BITS[i]) != 0)
                sendButton(BUTTON_NAMES[i], (state & BUTTON_BITS[i]) != 0);
        }
    }

    private void onStatus(boolean extension) throws IOException {
        Log.d(TAG, "Status: extension=" + extension);
        if (extension && !mExtension) {
            mExtension = true;
            initExtension();
            if (mListener != null)
                mListener.onExtensionInserted(0, Extensions.NUNCHUK.toString());
        } else if (!extension) {
            mExtension = false;
        }
        setReportMode();
    }

    private void onNunchuk(byte[] p, int off) {
        if (!mNunchukEnabled)
            return;
        int held = ~p[off + 5] & 0x03;
        int changed = held ^ mNunchukButtons;
        mNunchukButtons = held;
        if ((changed & 0x01) != 0)
            sendButton("Z", (held & 0x01) != 0);
        if ((changed & 0x02) != 0)
            sendButton("C", (held & 0x02) != 0);

        float x = stickAxis(p[off]);
        float y = stickAxis(p[off + 1]);
        boolean idle = (x == 0f && y == 0f);
        if (mListener != null && !(idle && mStickIdle)) {
            float m = Math.min(1f, (float) Math.sqrt(x * x + y * y));
            mListener.onJoystickEvent(new IController.JoystickEvent(0, m, x, y));
        }
        mStickIdle = idle;
    }

    // Stick byte to [-1, 1]: about 128 at rest and 100 either way at the ends, with a small dead zone
    private static float stickAxis(byte b) {
        float v = ((b & 0xFF) - 128) / 100f;
        if (Math.abs(v) < 0.1f)
            return 0f;
        return Math.max(-1f, Math.min(1f, v));
    }

    private void sendButton(String name, boolean pressed) {
        final int sc = Bindings.getWiiMapping(name);
        if (sc < 0) {
            Log.e(TAG, "Invalid Wiimote binding code for button " + name);
            return;
        }
        if (mListener != null)
            mListener.onButtonEvent(name, pressed, sc, sc);
    }

    private void initExtension() throws IOException {
        writeRegister(0xA400F0, 0x55);
        writeRegister(0xA400FB, 0x00);
    }

    private void setReportMode() throws IOException {
        if (mNunchukEnabled)
            send(0x12, 0x04, 0x32); // continuous, buttons + 8 extension bytes
        else
            send(0x12, 0x00, 0x30); // on change, buttons
    }

    // 0x16: address space (0x04 = registers), 3 address bytes, size, 16 data bytes
    private void writeRegister(int address, int value) throws IOException {
        byte[] r = new byte[23];
        r[0] = (byte) 0xA2;
        r[1] = 0x16;
        r[2] = 0x04;
        r[3] = (byte) (address >> 16);
        r[4] = (byte) (address >> 8);
        r[5] = (byte) address;
        r[6] = 1;
        r[7] = (byte) value;
        write(r);
    }

    private void send(int id, int... payload) throws IOException {
        byte[] r = new byte[2 + payload.length];
        r[0] = (byte) 0xA2;
        r[1] = (byte) id;
        for (int i = 0; i < payload.length; i++)
            r[2 + i] = (byte) payload[i];
        write(r);
    }

    private synchronized void write(byte[] r) throws IOException {
        if (mOut == null)
            throw new IOException("Not connected");
        mOut.write(r);
        mOut.flush();
    }
}
