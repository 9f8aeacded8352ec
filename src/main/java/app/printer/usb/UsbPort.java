/*
 * Sends raw bytes to a USB printer over a bulk OUT endpoint, opening the device and claiming an
 * interface only when connection is null and reusing that link on later writes. The public fields
 * carry the link between calls: write fills connection, usbInterface and both endpoints, and only
 * a null connection makes it open the device again. The device must already have USB permission,
 * which requestPermission asks for, or openDevice fails and write reports it through fail.
 */
package app.printer.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * The USB link of the receipt printer. Fields are read and reset by UsbPrinter under
 * synchronized (port). A failure sends what 1 to the handler and throws.
 */
public class UsbPort {
    public static final String ACTION_USB_PERMISSION = "app.printer.usb.USB_PERMISSION";

    public Context context;
    public Handler handler;
    public UsbManager usbManager;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint inEndpoint;

    public UsbPort(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the device on first use, claiming its interface with a bulk OUT endpoint, then sends
     * the bytes.
     */
    public synchronized void write(byte[] data, UsbDevice device) {
        if (connection == null) {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                throw fail("USB device can't be opened");
            }
            // Picks the first interface that has a bulk OUT endpoint. The loop condition also
            // skips the search when usbInterface is still set from an earlier link. Within one
            // interface, the last bulk endpoint of each direction wins, and inEndpoint may stay
            // null.
            for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = intf.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            out = endpoint;
                        } else {
                            in = endpoint;
                        }
                    }
                }
                if (out != null) {
                    usbInterface = intf;
                    outEndpoint = out;
                    inEndpoint = in;
                }
            }
            // Passing true to claimInterface lets Android detach a kernel driver that holds the
            // interface.
            if (usbInterface == null || !connection.claimInterface(usbInterface, true)) {
                throw fail("USB printer interface can't be claimed");
            }
        }
        // The whole array goes out in one call with a 3000 ms timeout, and any non-negative count
        // is taken as success.
        if (connection.bulkTransfer(outEndpoint, data, data.length, 3000) < 0) {
            throw fail("USB transfer failed");
        }
    }

    /**
     * The answer comes back later as a broadcast with ACTION_USB_PERMISSION, so a write can only
     * follow once that broadcast is handled.
     */
    public void requestPermission(UsbDevice device) {
        usbManager.requestPermission(device,
                PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
    }

    /**
     * Returns the exception instead of throwing it, so call sites read "throw fail(...)" and the
     * compiler sees that the path ends there.
     */
    private IllegalStateException fail(String message) {
        handler.sendEmptyMessage(1);
        return new IllegalStateException(message);
    }
}
