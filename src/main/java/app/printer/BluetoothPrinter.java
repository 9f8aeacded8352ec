/*
 * Prints a list of PrintCell items over a Bluetooth PrinterClass connection, one cell at a time.
 * printNextCell reads the shared cells list at cellIndex and dispatches by type to printText,
 * printBlankLines or printBitmap. The text path and the bitmap path send their setup commands at
 * once and post the real output 200 ms later on a Handler. That delayed task calls printNextCell
 * again, so the list is walked as a chain of delayed callbacks. Callers must fill cells, reset
 * cellIndex and set callback and context before the first printNextCell, as UsbPrinter.print does.
 */
package app.printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.qs.helper.printer.PrinterClass;
import com.wq.uniplugin_printer.model.PrintCell;
import com.wq.uniplugin_printer.ui.BTConnectAcivity;

import app.printer.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BluetoothPrinter {
    /**
     * Shared singleton created by getInstance; the other methods reach the printer through it
     * rather than through this.
     */
    public static BluetoothPrinter instance;
    /**
     * Cells of the current job, consumed in order; cellIndex is the position of the next one and
     * only printNextCell advances it.
     */
    public List<PrintCell> cells = new ArrayList<>();
    /**
     * Told onPrinted when printNextCell finds cellIndex at or past the end of cells.
     */
    public PrintCallback callback;
    /**
     * Used by writeBytes to start BTConnectAcivity when no printer exists, so it must be set
     * before any write.
     */
    public Context context;
    public int cellIndex = 0;
    /**
     * Null means no Bluetooth printer: writeBytes then opens BTConnectAcivity, and UsbPrinter
     * checks it to choose between that screen and this class.
     */
    public PrinterClass printer = null;
    /**
     * Set by UsbPrinter.connect when it falls back to Bluetooth.
     */
    public PrintResultListener serialListener;
    /**
     * Read by UsbPrinter.connect to decide whether to send its query command over this printer.
     */
    public boolean connected = false;

    /**
     * Builds a space followed by num newlines and sends it with printText, then a trailing command
     * through writeBytes; num 3 gives " \n\n\n", and num 0 or below gives just " ". The output is
     * synchronous and does not advance the cell chain.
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
        getInstance().printer.printText(text);
        writeBytes(new byte[]{});
    }

    /**
     * Sends two leading commands, then a bold or non-bold command chosen by bold == 1, then the
     * alignment command, and posts the line itself 200 ms later. The delayed task appends a
     * newline and skips the output while BTConnectAcivity.printerNotReady is set, but it calls
     * printNextCell in both cases, so the chain advances even when nothing was printed.
     */
    public final void printText(String text, int bold, int alignment) {
        Runnable printTask = new Runnable() {
            public void run() {
                String line = text + "\n";
                if (!BTConnectAcivity.printerNotReady) {
                    getInstance().printer.printText(line);
                    writeBytes(new byte[]{});
                }
                printNextCell();
            }
        };
        try {
            writeBytes(new byte[]{});
            writeBytes(new byte[]{});
            if (bold == 1) {
                writeBytes(new byte[]{});
            } else {
                writeBytes(new byte[]{});
            }
            setAlignment(alignment);
            // new Handler() binds to the calling thread's Looper, so the caller's thread needs one
            // for the task to run.
            new Handler().postDelayed(printTask, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a printer it opens BTConnectAcivity from context instead of writing, so the data is
     * dropped rather than queued.
     */
    public final void writeBytes(byte[] data) {
        if (getInstance().printer == null) {
            context.startActivity(new Intent(context, BTConnectAcivity.class));
        } else {
            getInstance().printer.write(data);
        }
    }

    /**
     * Creates the singleton on first use and returns the same object afterwards.
     */
    public static BluetoothPrinter getInstance() {
        if (instance == null) {
            instance = new BluetoothPrinter();
        }
        return instance;
    }

    /**
     * Dispatches the cell at cellIndex by type. Type 0 is text with its bold flag and alignment, 1
     * is blank lines, 2 is a centred dash line through printText, 3 is a QR code built from the
     * cell text, and 4 is an image decoded from the cell text. The index is advanced before
     * dispatch, so each delayed task that re-enters here picks the following cell.
     */
    public final void printNextCell() {
        // Reaching exactly the end reports completion, then feeds three blank lines; cellIndex is
        // not moved and printBlankLines does not call back here, so the chain ends.
        if (this.cellIndex == this.cells.size()) {
            this.callback.onPrinted();
            printBlankLines(3);
        } else if (this.cellIndex < this.cells.size()) {
            PrintCell printCell = this.cells.get(this.cellIndex);
            this.cellIndex++;
            int type = printCell.getType();
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type == 3) {
                            // Sends a lone space before the QR code, since printBlankLines(0) adds
                            // no newline.
                            printBlankLines(0);
                            String text = printCell.getText();
                            Bitmap bitmap = null;
                            // A null or empty text leaves bitmap null, and printBitmap then skips
                            // straight to the next cell; an encoding failure is printed and
                            // handled the same way.
                            if (text != null) {
                                try {
                                    if (!"".equals(text) && text.length() >= 1) {
                                        Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                                        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                                        // Encodes the text as UTF-8 into a 300 by 300 BitMatrix,
                                        // then copies it row by row into 300 * 300 = 90000 pixels
                                        // at index y * 300 + x.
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
                            printBitmap(bitmap,printCell.getAlignment());
                        } else if (type == 4) {
                            // Passes the cell text to BitmapUtil.decodeBitmap and resizes the
                            // result with the same 300, 300, 80 arguments that PrintJobRunner
                            // uses.
                            printBitmap(BitmapUtil.resizeBitmap(BitmapUtil.decodeBitmap(printCell.getText()), 300, 300, 80), printCell.getAlignment());
                        }
                    } else {
                        // Type 2 reuses printText with no bold and alignment 1, the code that
                        // PrintJobRunner maps to centre.
                        printText("-----------------------------", 0, 1);
                    }
                } else {
                    // Blank lines are written synchronously, so the next cell is started directly
                    // instead of from a delayed task.
                    printBlankLines(printCell.getLineNum());
                    printNextCell();
                }
            } else {
                printText(printCell.getText(), printCell.isTextBold() ? 1 : 0, printCell.getAlignment());
            }
        } else {
            // An index past the end only reports completion, without the trailing blank lines.
            this.callback.onPrinted();
        }
    }
    /**
     * Converts the bitmap into ESC/POS 24-dot column graphics and writes it as one buffer, 200 ms
     * after the setup and alignment commands. A null bitmap skips output and moves to the next
     * cell at once. Otherwise the delayed task calls printNextCell whether or not printerNotReady
     * suppressed the output.
     */
    public final void printBitmap(Bitmap bitmap, int align) {
        if (bitmap == null) {
            printNextCell();
            return;
        }
        writeBytes(new byte[]{});
        setAlignment(align);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!BTConnectAcivity.printerNotReady) {
                    int nPaperWidth = bitmap.getWidth();
                    byte[] codecontent;
                    int n;
                    // The buffer holds width * height / 8 plus 2000 spare bytes: for 300 by 300
                    // that is 13250, while the data needs 3 + 13 bands * (5 + 300 * 3 + 1) = 11781
                    // bytes.
                    codecontent = new byte[bitmap.getWidth() * bitmap.getHeight() / 8 + 2000];
                    codecontent[0] = 27;
                    codecontent[1] = 0x33;	// Sets the line spacing
                    // Line spacing 0 makes each 24-dot band sit directly under the previous one.
                    codecontent[2] = 0;

                    n = 3;
                    // The float division includes a partial last band: 300 rows give 12.5, so i
                    // runs from 0 to 12, and band 12 covers rows 288 to 311 with rows 300 onward
                    // left blank.
                    for (int i = 0; i < bitmap.getHeight()/24f; i++) {// Print graphics
                        codecontent[n++] = 27;
                        codecontent[n++] = 0x2A;// 42 	// define down load graphics
                        codecontent[n++] = 33; 	// 24 dot double density
                        // nl and nh are the low and high bytes of the column count; a width of 300
                        // gives nl 44 and nh 1.
                        byte nl = (byte) (nPaperWidth % 256);
                        byte nh = (byte) (nPaperWidth / 256);
                        codecontent[n++] = nl;
                        codecontent[n++] = nh;
                        for (int j = 0; j < bitmap.getWidth(); j++) {
                            // Each column of a band is three bytes, each holding eight vertical
                            // pixels with the top pixel first.
                            for (int k = 0; k < 3; k++) {
                                byte colorbyte = 0;
                                for (int time = 0; time < 8; time++) {
                                    int color;
                                    if ((j < bitmap.getWidth()) && ((i * 24 + k * 8 + time) < bitmap.getHeight())) {
                                        int y = i * 24 + k * 8 + time;
                                        int pixelColor = bitmap.getPixel(j, y);
                                        int r = (pixelColor & 0xFF0000) >> 16;	// 取高两位
                                        int g = (pixelColor & 0xFF00) >> 8;		// 取中两位
                                        int b = pixelColor & 0xFF;				// 取低两位
                                        // Uses luma weights 0.299, 0.587 and 0.114; pure red gives
                                        // 76, which is below 128, so it prints as a black dot.
                                        int iGray = (int) (r * 0.299 + g * 0.587 + b * 0.114);// 计算灰度

                                        if (iGray < 128) {
                                            color = 1;
                                        } else {
                                            color = 0;
                                        }
                                        // colorbyte = 2 * colorbyte + color shifts the earlier
                                        // pixels up, so the first of the eight pixels lands in the
                                        // most significant bit.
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
     * Chooses a command for alignment 0, 1 or 2, which PrintJobRunner treats as left, centre and
     * right; any other value sends the initial array unchanged. The command goes through
     * writeBytes, so without a printer it opens the connection screen instead.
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
}
