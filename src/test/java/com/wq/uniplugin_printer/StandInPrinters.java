/*
 * Builds fake printer hardware for the tests and records what each printer is sent. attach clears
 * what was captured and sets up one named printer, and printed reads the captured bytes back after
 * a job. USB and Bluetooth output goes into the shared received buffer under its own lock, since
 * the Bluetooth reader runs on its own thread. The built-in printer writes to a temp file named in
 * a system property, and the 5501 receiver keeps copies of the broadcasts it gets. The two shadows
 * replace the USB permission dialog and bulk transfers, so USB tests run a call once to get
 * permission and again to print.
 */
package com.wq.uniplugin_printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.example.print_sdk.PrintUtil;
import com.qs.helper.printer.bt.BtService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test-side stand-in printers, shared by UniAppHost and the tests:
 * label (USB, printer class), receipt (USB 0x0483:0x5740), bt (a bonded Bluetooth printer),
 * pda (the built-in printer's port file) and 5501 (a receiver of the COM.QS5501.* broadcasts).
 */
public class StandInPrinters {
    /**
     * Every USB device reports this serial, and both the receipt and Bluetooth printers answer
     * with it, so tests compare answers against it.
     */
    public static final String SERIAL = "QS20261217";
    public static final String BT_ADDRESS = "00:11:22:33:44:55";
    public static final String[] ACTIONS_5501 = {"COM.QS5501.PRINTTEXT", "COM.QS5501.PRINTQRCODE",
            "COM.QS5501.PRINTBITMAP", "COM.QS5501.PRINTSENDCMD"};

    /** What a USB or Bluetooth printer received. */
    static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The 5501 print service's broadcasts, as they arrived. */
    public static final List<Intent> broadcasts = new ArrayList<>();
    /**
     * What every IN bulk transfer returns. It is set by attachUsb and empty until then, so a read
     * before any attach gets 0 bytes.
     */
    static byte[] usbAnswer = new byte[0];
    /**
     * Non-null only for the built-in printer; printed then reads this file instead of received.
     */
    static File port;
    /**
     * The bytes written to the Bluetooth socket. printed waits until the reader thread has drained
     * them.
     */
    static InputStream bluetoothLink;

    public static void attach(String name) throws Exception {
        received.reset();
        broadcasts.clear();
        port = null;
        bluetoothLink = null;
        switch (name) {
            case "label":
                // Interface class 7 is the USB printer class. The label printer answers with its
                // serial followed by CRLF.
                attachUsb(7, 0x20D1, 0x7008, SERIAL + "\r\n");
                break;
            case "receipt":
                // Class 0xFF is vendor-specific. The receipt printer answers in the same "machine
                // : " form as the Bluetooth printer.
                attachUsb(0xFF, 0x0483, 0x5740, "machine : " + SERIAL);
                break;
            case "bt":
                attachBluetooth();
                break;
            case "pda":
                // An empty temp file that the built-in printer writes into, found through
                // PrintUtil.PORT_PROPERTY.
                port = File.createTempFile("printer", ".port");
                port.deleteOnExit();
                System.setProperty(PrintUtil.PORT_PROPERTY, port.getPath());
                break;
            case "5501":
                IntentFilter filter = new IntentFilter();
                for (String action : ACTIONS_5501) {
                    filter.addAction(action);
                }
                // Registers on the application and keeps a copy of each intent, so later changes
                // by the sender do not alter what was recorded.
                RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(new Intent(intent));
                    }
                }, filter);
                break;
            default:
                throw new IllegalArgumentException("no printer " + name);
        }
    }

    /** The bytes that the printer received. */
    public static byte[] printed() throws Exception {
        if (port != null) {
            return Files.readAllBytes(port.toPath());
        }
        // the Bluetooth printer takes what is on its link first
        while (bluetoothLink != null && bluetoothLink.available() > 0) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        synchronized (received) {
            return received.toByteArray();
        }
    }

    static void attachUsb(int interfaceClass, int vendorId, int productId, String answer) {
        usbAnswer = answer.getBytes();
        // One interface with one bulk OUT endpoint (0x01) and one bulk IN endpoint (0x81), with
        // 64-byte packets. Bit 7 of the address marks IN, so UsbPort's search finds both.
        UsbInterface printer = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        printer.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        // Every device gets the same path, so each attachUsb replaces the earlier device rather
        // than adding one. The serial reader returns SERIAL for any package.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "printer", "1.0", new UsbConfiguration[]{configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return SERIAL;
            }
        });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // false leaves the device without permission. The first call therefore goes through
        // PermissionDialog, and only a second call can print.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
    }

    /** A bonded printer that takes what is written and answers ESC + with its serial. */
    static void attachBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice(BT_ADDRESS);
        shadowOf(printer).setName("BT Printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The device's socket is built with the SPP UUID. Bytes the app writes to that socket come
        // out of getOutputStreamSink.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(BtService.SPP_UUID);
        ShadowBluetoothSocket link = shadowOf(socket);
        InputStream in = link.getOutputStreamSink();
        bluetoothLink = in;
        // Records each byte and answers an ESC '+' pair (27, 43) by writing the serial to the
        // socket's input side, where the app reads it. The thread is a daemon, so it cannot keep
        // the JVM alive, and a closed link just ends the loop.
        Thread thread = new Thread(() -> {
            try {
                int last = -1;
                for (int b = in.read(); b >= 0; b = in.read()) {
                    synchronized (received) {
                        received.write(b);
                    }
                    if (last == 27 && b == 43) {
                        link.getInputStreamFeeder().write(("machine : " + SERIAL).getBytes());
                        link.getInputStreamFeeder().flush();
                    }
                    last = b;
                }
            } catch (Exception e) {
                // the link closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The system's USB permission dialog, where the person taps "allow". */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // Grants first, then sends the PendingIntent with the device and a granted flag, as
            // the system does after "allow". The receiver can then open the device.
            grantPermission(device);
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                // send can only report cancellation as a checked exception, so it is rethrown
                // unchecked to fail the test.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The USB cable to the attached printer: OUT bytes are received, IN gets its answer. */
    @Implements(UsbDeviceConnection.class)
    public static class Cable extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // OUT bytes are recorded and reported as fully sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (received) {
                    received.write(buffer, offset, length);
                }
                return length;
            }
            // Each IN read copies from the start of usbAnswer, so every read returns the same
            // answer, cut to the buffer's length.
            int count = Math.min(length, usbAnswer.length);
            System.arraycopy(usbAnswer, 0, buffer, offset, count);
            return count;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
