// Stand-in for the label printer maker's SDK (no registry serves it): builds CPCL labels and
// sends them to a USB printer.
package cpcl;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Each call adds its CPCL lines to the label; Print() ends the label and sends it. Calls throw
 * where no port is open.
 */
public class PrinterHelper {
    public static final String LEFT = "LEFT";
    public static final String CENTER = "CENTER";
    public static final String RIGHT = "RIGHT";
    public static final String TEXT = "TEXT";
    public static final String BARCODE = "BARCODE";

    private static final Charset GBK = Charset.forName("GBK");
    private static final ByteArrayOutputStream label = new ByteArrayOutputStream();
    private static UsbDeviceConnection connection;
    private static UsbInterface usbInterface;
    private static UsbEndpoint outEndpoint;
    private static UsbEndpoint inEndpoint;

    /** 0 when the printer's port is open. */
    public static int portOpenUSB(Context context, UsbDevice device) {
        portClose();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection opened = manager.openDevice(device);
        if (opened == null) {
            return -1;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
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
            if (out != null && opened.claimInterface(intf, true)) {
                connection = opened;
                usbInterface = intf;
                outEndpoint = out;
                inEndpoint = in;
                return 0;
            }
        }
        opened.close();
        return -1;
    }

    public static int portClose() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        label.reset();
        return 0;
    }

    /** Starts a label: offset, horizontal and vertical resolution, height and quantity. */
    public static int printAreaSize(String offset, String horizontal, String vertical, String height, String quantity) {
        return line("! " + offset + " " + horizontal + " " + vertical + " " + height + " " + quantity);
    }

    public static int SetBold(String bold) {
        return line("SETBOLD " + bold);
    }

    public static int Align(String align) {
        return line(align);
    }

    public static int Text(String command, String font, String size, String x, String y, String data) {
        return line(command + " " + font + " " + size + " " + x + " " + y + " " + data);
    }

    public static int PrintQR(String command, String x, String y, String model, String unitWidth, String data) {
        line(command + " QR " + x + " " + y + " M " + model + " U " + unitWidth);
        line("MA," + data);
        return line("ENDQR");
    }

    /** The image as CPCL expanded graphics: one bit a dot, dark dots set. */
    public static int printBitmapCPCL(Bitmap bitmap, int x, int y, int type, int compress, int light) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        StringBuilder hex = new StringBuilder();
        for (int row = 0; row < bitmap.getHeight(); row++) {
            for (int b = 0; b < widthBytes; b++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = b * 8 + bit;
                    bits <<= 1;
                    if (px < bitmap.getWidth() && isDark(bitmap.getPixel(px, row))) {
                        bits |= 1;
                    }
                }
                hex.append(String.format("%02X", bits));
            }
        }
        return line("EG " + widthBytes + " " + bitmap.getHeight() + " " + x + " " + y + " " + hex);
    }

    private static boolean isDark(int color) {
        int gray = (int) (((color >> 16) & 0xFF) * 0.299 + ((color >> 8) & 0xFF) * 0.587 + (color & 0xFF) * 0.114);
        return (color >>> 24) > 0x7F && gray < 128;
    }

    /** Ends the label and sends it to the printer. */
    public static int Print() {
        line("PRINT");
        byte[] data = label.toByteArray();
        label.reset();
        send(data);
        return 0;
    }

    /** The printer's serial, as it answers. */
    public static String getPrintSN() {
        send("! U1 getvar \"device.serial_number\"\r\n".getBytes(GBK));
        byte[] reply = new byte[64];
        int count = connection.bulkTransfer(inEndpoint, reply, reply.length, 3000);
        if (count < 0) {
            throw new IllegalStateException("no answer from the printer");
        }
        return new String(reply, 0, count, GBK).trim();
    }

    private static int line(String text) {
        checkOpen();
        byte[] bytes = (text + "\r\n").getBytes(GBK);
        label.write(bytes, 0, bytes.length);
        return 0;
    }

    private static void send(byte[] data) {
        checkOpen();
        if (connection.bulkTransfer(outEndpoint, data, data.length, 3000) < 0) {
            throw new IllegalStateException("USB transfer failed");
        }
    }

    private static void checkOpen() {
        if (connection == null) {
            throw new IllegalStateException("printer port is not open");
        }
    }
}
