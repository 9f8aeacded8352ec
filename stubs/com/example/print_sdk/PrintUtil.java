// Stand-in for the built-in printer's SDK (no registry serves it): ESC/POS to the printer's port,
// a device file named by the system property "print_sdk.port".
package com.example.print_sdk;

import android.graphics.Bitmap;

import com.example.print_sdk.enums.ALIGN_MODE;
import com.example.print_sdk.enums.MODE_ENLARGE;
import com.example.print_sdk.interfaces.OnPrintEventListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Collects a job's ESC/POS commands; printEndNumber() sends them to the port and reports status
 * 0 when the port took all of it, 1 when it could not. Settings without a command are kept.
 */
public class PrintUtil {
    public static final String PORT_PROPERTY = "print_sdk.port";
    private static final Charset GBK = Charset.forName("GBK");
    private static PrintUtil instance;

    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    private OnPrintEventListener listener;
    public boolean certificate;
    public boolean mark;
    public boolean autoMark;
    public int language;
    public int encode;
    public int concentration;
    public int number;

    public static synchronized PrintUtil getInstance() {
        if (instance == null) {
            instance = new PrintUtil();
        }
        return instance;
    }

    public void setPrintEventListener(OnPrintEventListener listener) {
        this.listener = listener;
    }

    public void printEnableCertificate(boolean enable) {
        certificate = enable;
    }

    public void printEnableMark(boolean enable) {
        mark = enable;
    }

    public void printAutoEnableMark(boolean enable) {
        autoMark = enable;
    }

    public void printLanguage(int language) {
        this.language = language;
    }

    public void printEncode(int encode) {
        this.encode = encode;
    }

    public void printConcentration(int concentration) {
        this.concentration = concentration;
    }

    public void setPrintDefLineSpacing() {
        send(0x1B, 0x32);
    }

    public void printState() {
        send(0x10, 0x04, 0x01);
    }

    public void printStartNumber(int number) {
        this.number = number;
    }

    public void printFontSize(MODE_ENLARGE mode) {
        int[] sizes = {0x00, 0x01, 0x10, 0x11};
        send(0x1D, 0x21, sizes[mode.ordinal()]);
    }

    public void printTextBold(boolean bold) {
        send(0x1B, 0x45, bold ? 1 : 0);
    }

    public void printAlignment(ALIGN_MODE mode) {
        send(0x1B, 0x61, mode.ordinal());
    }

    public void printText(String text) {
        byte[] bytes = text.getBytes(GBK);
        job.write(bytes, 0, bytes.length);
    }

    public void printLine() {
        send(0x0A);
    }

    public void printLine(int lines) {
        send(0x1B, 0x64, lines);
    }

    public void printDashLine() {
        printText("--------------------------------\n");
    }

    /** The image as an ESC/POS raster (GS v 0), one bit a dot, dark dots set. */
    public void printBitmap2(Bitmap bitmap) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        send(0x1D, 0x76, 0x30, 0x00, widthBytes & 0xFF, widthBytes >> 8, height & 0xFF, height >> 8);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < widthBytes; b++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    int color = x < bitmap.getWidth() ? bitmap.getPixel(x, y) : 0;
                    int gray = (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
                    bits = (bits << 1) | ((color >>> 24) > 0x7F && gray < 128 ? 1 : 0);
                }
                job.write(bits);
            }
        }
    }

    public void printEndNumber() {
        byte[] data = job.toByteArray();
        job.reset();
        int status = 0;
        try (FileOutputStream port = new FileOutputStream(System.getProperty(PORT_PROPERTY, ""), true)) {
            port.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            status = 1;
        }
        if (listener != null) {
            listener.onPrintStatus(status);
        }
    }

    private void send(int... command) {
        for (int b : command) {
            job.write(b);
        }
    }
}
