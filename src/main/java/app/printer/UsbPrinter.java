/*
 * Prints a list of PrintCell items to a USB printer through UsbPort, and falls back to
 * BluetoothPrinter when no matching USB device is attached. getInstance keeps one shared object
 * and rescans the attached devices against vidPidPairs on every call. print and connect then check
 * permission and either use the USB device, ask for permission, open BTConnectAcivity, or hand the
 * work to BluetoothPrinter. Printing walks cells with the same delayed-callback chain as
 * BluetoothPrinter: printNextCell dispatches one cell, and the 200 ms Handler task of printText or
 * printBitmap calls it again. Write failures call close, which also drops the shared instance.
 */
package app.printer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wq.uniplugin_printer.model.PrintCell;
import com.wq.uniplugin_printer.ui.BTConnectAcivity;

import app.printer.usb.UsbPort;
import app.printer.util.BitmapUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UsbPrinter {
    /**
     * Cleared by close and by messageHandler, so the next getInstance builds a new object.
     */
    public static UsbPrinter instance;

    /**
     * Cells of the current job, with cellIndex as the position of the next one; print resets both
     * and copies the cells into BluetoothPrinter on fallback.
     */
    public List<PrintCell> cells = new ArrayList<>();
    /**
     * Usb device
     */
    public UsbDevice usbDevice = null;
    public PrintCallback callback;

    public Activity activity;
    public int cellIndex = 0;
    public UsbPort usbPort = null;
    /**
     * Six {vendorId, productId} rows, filled by the constructor and tried in row order by
     * getInstance.
     */
    public int[][] vidPidPairs = new int[6][2];

    /**
     * Passed to UsbPort; a message with what == 1 drops the shared instance and shows a toast. The
     * no-argument Handler binds to the looper of the thread that constructs this object.
     */
    public final Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == 1) {
                instance = null;
                Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Under the port lock, closes an open connection and clears the interface, endpoint and
     * connection, then clears the singleton.
     */
    public void close() {
        try {
            UsbPort port = usbPort;
            synchronized (port) {
                UsbDeviceConnection connection = port.connection;
                if (connection != null) {
                    connection.close();
                    port.usbInterface = null;
                    port.outEndpoint = null;
                    port.connection = null;
                }
            }
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when getInstance found no matching device; otherwise asks UsbManager under the
     * port lock.
     */
    public boolean checkPermission() {
        if (usbDevice != null) {
            synchronized (usbPort) {
                return usbPort.usbManager.hasPermission(usbDevice);
            }
        }
        return false;
    }

    /**
     * Uses the same dispatch as BluetoothPrinter.printNextCell: the index is advanced first, and
     * type 1 recurses directly because blank lines are written synchronously. Types 0, 2, 3 and 4
     * continue from a delayed task, or, for a null bitmap, from printBitmap at once.
     */
    public final void printNextCell() {
        // Exactly at the end it reports completion and feeds three blank lines; nothing calls back
        // afterwards, so the chain stops.
        if (cellIndex == cells.size()) {
            callback.onPrinted();
            printBlankLines(3);
        } else if (cellIndex < cells.size()) {
            PrintCell cell = cells.get(cellIndex);
            cellIndex++;
            switch (cell.getType()) {
                case 0:
                    printText(cell.getText(), cell.isTextBold() ? 1 : 0, cell.getAlignment());
                    break;
                case 2:
                    printText("-----------------------------", 0, 1);
                    break;
                case 1:
                    int lineNum = cell.getLineNum();
                    printBlankLines(lineNum);
                    printNextCell();
                    break;
                case 3:
                    Bitmap bitmap = null;
                    String text = cell.getText();
                    // Null or empty text, or an encoding failure, leaves bitmap null, and
                    // printBitmap then moves on without printing.
                    if (text != null) {
                        try {
                            if (!"".equals(text) && text.length() >= 1) {
                                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                                // Builds a 300 by 300 UTF-8 QR matrix and copies it into 90000
                                // pixels at index y * 300 + x, black for set bits and white
                                // otherwise.
                                BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
                                int[] pixels = new int[90000];
                                for (int y = 0; y < 300; y++) {
                                    for (int x = 0; x < 300; x++) {
                                        if (matrix.get(x, y)) {
                                            pixels[(y * 300) + x] = Color.BLACK;
                                        } else {
                                            pixels[(y * 300) + x] = Color.WHITE;
                                        }
                                    }
                                }
                                bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                                bitmap.setPixels(pixels, 0, 300, 0, 0, 300, 300);
                            }
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                    printBitmap(bitmap, cell.getAlignment());
                    break;
                case 4:
                    // The cell text goes to BitmapUtil.decodeBitmap, and the result is resized
                    // with 300, 300, 80, as in BluetoothPrinter.
                    bitmap = BitmapUtil.decodeBitmap(cell.getText());
                    bitmap = BitmapUtil.resizeBitmap(bitmap, 300, 300, 80);
                    printBitmap(bitmap, cell.getAlignment());
                    break;
            }
        } else {
            // An index past the end only reports completion.
            callback.onPrinted();
        }
    }

    /**
     * Sends a query to the printer and reports the reply to listener, using the same fallback
     * order as print when USB permission is missing.
     */
    public void connect(PrintResultListener listener) {
        if (checkPermission()) {
            // After the query command is sent, the reply is read 200 ms later on the handler's
            // thread.
            usbPort.write(new byte[] {}, usbDevice);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    UsbPort port = usbPort;
                    UsbDevice device = usbDevice;
                    byte[] bytes = new byte[64];
                    if (port.connection == null) {
                        // Opens the connection on demand if getInstance or close left it null.
                        port.connection = port.usbManager.openDevice(device);
                    }
                    // read the printer's reply from the input endpoint
                    port.connection.bulkTransfer(port.inEndpoint, bytes, 0, bytes.length, 3000);
                    // Reads up to 64 bytes with a 3000 ms timeout into a zero-filled buffer and
                    // decodes them with the platform charset. The "machine : " label is removed,
                    // and trim strips the zero bytes left at the end, so "machine : X" followed by
                    // zeros gives "X".
                    String s = new String(bytes).replace("machine : ", "").trim();
                    // Each result carries the fixed tag "5501BT_usb" as its first argument.
                    listener.onResult("5501BT_usb", s);
                }
            }, 200);
        } else {
            // Without permission, a known device only gets a permission request and no query. With
            // no device and no Bluetooth printer, BTConnectAcivity is opened. Otherwise the
            // listener moves to BluetoothPrinter, and the query is sent only if that printer is
            // marked connected.
            if (usbDevice != null) {
                usbPort.requestPermission(usbDevice);
            } else if (BluetoothPrinter.getInstance().printer == null) {
                activity.startActivity(new Intent(activity, BTConnectAcivity.class));
            } else {
                BluetoothPrinter bluetoothPrinter = BluetoothPrinter.getInstance();
                bluetoothPrinter.serialListener = listener;
                if (bluetoothPrinter.connected) {
                    bluetoothPrinter.printer.write(new byte[] {});
                }
            }
        }
    }

    /**
     * The activity is used only when the instance is created, so later calls keep the first
     * activity. Every call rescans the attached devices and closes any open connection held by the
     * port.
     */
    public static UsbPrinter getInstance(Activity activity) {
        if (instance == null)
            instance = new UsbPrinter(activity);
        UsbPrinter printer = instance;
        // look for the first attached device matching a known vendor/product id pair
        for (int i = 0; i < printer.vidPidPairs.length; ++i) {
            UsbPort port = printer.usbPort;
            int vendorId = printer.vidPidPairs[i][0];
            int productId = printer.vidPidPairs[i][1];
            UsbDevice device;
            // Each pass resets the port state under its lock before searching, so an open
            // connection is closed even when no device matches.
            synchronized (port) {
                device = null;
                port.usbInterface = null;
                port.outEndpoint = null;
                if (port.connection != null)
                    port.connection.close();
                port.connection = null;
                for (UsbDevice candidate : port.usbManager.getDeviceList().values()) {
                    Log.d("usb device:",
                            candidate.getDeviceName() + "  " + String.format("",
                            candidate.getVendorId(), candidate.getProductId()));
                    if (candidate.getVendorId() == vendorId && candidate.getProductId() == productId) {
                        device = candidate;
                        break;
                    }
                }
            }
            // usbDevice is overwritten on every pass, so it ends null when no row matches;
            // otherwise it holds the device of the first matching row in table order.
            printer.usbDevice = device;
            if (device != null) {
                break;
            }
        }
        return instance;
    }

    /**
     * Sends a bold or non-bold command and the alignment, then 200 ms later writes the text
     * through printString and continues the chain. Unlike the Bluetooth version, it adds no
     * newline and sends no leading commands. While BTConnectAcivity.printerNotReady is set, the
     * text is skipped but the chain still advances.
     */
    public final void printText(String text, int bold, int alignment) {
        final Runnable printTask = new Runnable() {
            public void run() {
                if (!BTConnectAcivity.printerNotReady)
                    printString(text);
                printNextCell();
            }
        };
        try {
            if (bold == 1) {
                writeBytes(new byte[] {});
            } else {
                writeBytes(new byte[] {});
            }
            setAlignment(alignment);
            new Handler().postDelayed(printTask, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the job's cells and callback and resets cellIndex, then starts the chain over USB
     * when permission exists.
     */
    public void print(List<PrintCell> list, PrintCallback callback) {
        this.callback = callback;
        cells.clear();
        cells.addAll(list);
        cellIndex = 0;
        if (checkPermission()) {
            printNextCell();
        } else {
            // Fallback order: request permission for a found device without printing; open
            // BTConnectAcivity when no Bluetooth printer exists; otherwise copy the job into
            // BluetoothPrinter and start its chain there.
            if (usbDevice != null) {
                usbPort.requestPermission(usbDevice);
            } else if (BluetoothPrinter.getInstance().printer == null) {
                activity.startActivity(new Intent(activity, BTConnectAcivity.class));
            } else {
                BluetoothPrinter bluetoothPrinter = BluetoothPrinter.getInstance();
                // BluetoothPrinter.writeBytes needs context to open the connection screen.
                bluetoothPrinter.context = activity;
                bluetoothPrinter.callback = callback;
                bluetoothPrinter.cells.clear();
                bluetoothPrinter.cells.addAll(cells);
                bluetoothPrinter.cellIndex = 0;
                bluetoothPrinter.printNextCell();
            }
        }
    }

    /**
     * Writes a space plus num newlines through printString, followed by a trailing command; num 2
     * gives " \n\n", and num at or below 0 writes only the space.
     */
    public final void printBlankLines(int num) {
        String text = " ";
        if (num > 0) {
            String newlines = "";
            for (int i = 0; i < num; i++) {
                newlines = newlines + "\n";
            }
            text = text + newlines;
        }
        printString(text);
        writeBytes(new byte[]{});
    }

    /**
     * Uses the same 24-dot column conversion as BluetoothPrinter.printBitmap but writes through
     * UsbPort; a null bitmap moves to the next cell at once.
     */
    public final void printBitmap(Bitmap bitmap, int alignment) {
        if (bitmap == null) {
            printNextCell();
            return;
        }
        writeBytes(new byte[]{});
        setAlignment(alignment);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!BTConnectAcivity.printerNotReady) {
                    int nPaperWidth = bitmap.getWidth();
                    byte[] codecontent;
                    int n;
                    // Makes room for width * height / 8 bytes plus 2000; a 300 by 300 image uses
                    // 11781 of the 13250.
                    codecontent = new byte[bitmap.getWidth() * bitmap.getHeight() / 8 + 2000];
                    codecontent[0] = 27;
                    codecontent[1] = 0x33;    // Sets the line spacing
                    codecontent[2] = 0;

                    n = 3;
                    // The float division counts the partial last band: 300 rows give 13 bands,
                    // with rows 300 to 311 padded with zero bits.
                    for (int i = 0; i < bitmap.getHeight() / 24f; i++) {// Print graphics
                        codecontent[n++] = 27;
                        codecontent[n++] = 0x2A;// 42 	// define down load graphics
                        codecontent[n++] = 33;    // 24 dot double density
                        // Splits the column count into a low and a high byte; a width of 300 gives
                        // 44 and 1.
                        byte nl = (byte) (nPaperWidth % 256);
                        byte nh = (byte) (nPaperWidth / 256);
                        codecontent[n++] = nl;
                        codecontent[n++] = nh;
                        for (int j = 0; j < bitmap.getWidth(); j++) {
                            for (int k = 0; k < 3; k++) {
                                byte colorbyte = 0;
                                for (int time = 0; time < 8; time++) {
                                    int color;
                                    if ((j < bitmap.getWidth()) && ((i * 24 + k * 8 + time) < bitmap.getHeight())) {
                                        int y = i * 24 + k * 8 + time;
                                        int pixelColor = bitmap.getPixel(j, y);
                                        int r = (pixelColor & 0xFF0000) >> 16;    // 取高两位
                                        int g = (pixelColor & 0xFF00) >> 8;        // 取中两位
                                        int b = pixelColor & 0xFF;                // 取低两位
                                        int iGray = (int) (r * 0.299 + g * 0.587 + b * 0.114);// 计算灰度

                                        // A gray level below 128 prints a dot: gray (100,100,100)
                                        // gives 100 and prints, while white stays blank.
                                        if (iGray < 128) {
                                            color = 1;
                                        } else {
                                            color = 0;
                                        }
                                        // Doubling and adding the bit shifts earlier pixels left,
                                        // so the top pixel of each group of eight ends in bit 7.
                                        colorbyte += colorbyte + color;
                                    } else {
                                        colorbyte += colorbyte + 0;
                                    }
                                }
                                codecontent[n++] = colorbyte;
                            }
                        }
                        codecontent[n++] = 10;//进入下一行
                    }
                    writeBytes(codecontent);
                    try {
                        // Waits one second on the handler's thread before the trailing command.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    writeBytes(new byte[]{});
                }
                printNextCell();
            }
        }, 200);
    }

    /**
     * Alignment 0, 1 or 2 selects a command, and any other value sends the initial array; the
     * write goes through writeBytes.
     */
    public final void setAlignment(int alignment) {
        byte[] command = {};
        if (alignment == 0) {
            command = new byte[]{};
        } else if (alignment == 1) {
            command = new byte[]{};
        } else if (alignment == 2) {
            command = new byte[]{};
        }
        writeBytes(command);
    }

    /**
     * A failing write is printed and closes the port, which also drops the shared instance;
     * callers are not told and keep going.
     */
    public final void writeBytes(byte[] data) {
        try {
            usbPort.write(data, usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * Does nothing for an empty message. Otherwise, under the port lock, it writes the encoded
     * text and then a trailing command, falling back to the platform charset if the named one is
     * unsupported. Any other failure closes the port, as in writeBytes.
     */
    public void printString(String message) {
        try {
            UsbPort port = usbPort;
            UsbDevice device = usbDevice;
            synchronized (port) {
                if (message.length() != 0) {
                    byte[] bytes;
                    try {
                        bytes = message.getBytes("");
                    } catch (UnsupportedEncodingException e) {
                        bytes = message.getBytes();
                    }
                    port.write(bytes, device);
                    port.write(new byte[]{}, device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * Gives the new UsbPort messageHandler, then fills the six vendor and product id rows that
     * getInstance searches in order.
     */
    public UsbPrinter(Activity activity) {
        this.activity = activity;
        this.usbPort  = new UsbPort(this.activity, messageHandler);
        vidPidPairs[0][0] = 0x28e9;
        vidPidPairs[0][1] = 0x0289;
        vidPidPairs[1][0] = 0x1CB0;
        vidPidPairs[1][1] = 0x0003;
        vidPidPairs[2][0] = 0x0483;
        vidPidPairs[2][1] = 0x5740;
        vidPidPairs[3][0] = 0x0493;
        vidPidPairs[3][1] = 0x8760;
        vidPidPairs[4][0] = 0x0416;
        vidPidPairs[4][1] = 0x5011;
        vidPidPairs[5][0] = 0x0416;
        vidPidPairs[5][1] = 0xaabb;
    }

}
