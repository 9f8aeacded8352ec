// Stand-in for the Bluetooth printer maker's SDK (no registry serves it): the printer link over
// Bluetooth's serial port profile, on Android's own Bluetooth API.
package com.qs.helper.printer.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.qs.helper.printer.PrinterClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Tells the first handler what 1 with arg1 STATE_CONNECTING, CONNECTED, FAILED or LOST, and
 * what 2 for each reply of the printer (obj the buffer, arg1 the count read).
 */
public class BtService implements PrinterClass {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int LOST = 4;
    public static final int FAILED = 5;
    public static final int CONNECTED = 6;

    private final Handler handler;
    private volatile int state = STATE_NONE;
    private volatile BluetoothSocket socket;

    public BtService(Context context, Handler handler, Handler statusHandler) {
        this.handler = handler;
    }

    @Override
    public boolean connect(final String address) {
        setState(STATE_CONNECTING, STATE_CONNECTING);
        new Thread() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    setState(STATE_NONE, FAILED);
                    return;
                }
                socket = s;
                setState(STATE_CONNECTED, CONNECTED);
                read(s);
            }
        }.start();
        return true;
    }

    private void read(BluetoothSocket s) {
        try {
            InputStream in = s.getInputStream();
            while (true) {
                byte[] buffer = new byte[1024];
                int count = in.read(buffer);
                if (count < 0) {
                    break;
                }
                handler.obtainMessage(2, count, -1, buffer).sendToTarget();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (socket == s) {
            socket = null;
            setState(STATE_NONE, LOST);
        }
    }

    private void setState(int state, int report) {
        this.state = state;
        handler.obtainMessage(1, report, -1).sendToTarget();
    }

    @Override
    public boolean write(byte[] data) {
        BluetoothSocket s = socket;
        if (s == null) {
            return false;
        }
        try {
            s.getOutputStream().write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean printText(String text) {
        try {
            return write(text.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        state = STATE_NONE;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public int getState() {
        return state;
    }
}
