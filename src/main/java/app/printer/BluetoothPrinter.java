package app.printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
    public static BluetoothPrinter instance;
    public List<PrintCell> cells = new ArrayList();
    public PrintCallback callback;
    public Context context;
    public int cellIndex = 0;
    public PrinterClass printer = null;
    public PrintResultListener usbTarget;
    public boolean connected = false;

    public final void printBlankLines(int i) {
        String str = " ";
        if (i > 0) {
            String str2 = "";
            for (int i2 = 0; i2 < i; i2++) {
                str2 = str2 + "\n";
            }
            str = str + str2;
        }
        getInstance().printer.printText(str);
        writeBytes(new byte[]{});
    }

    public final void printText(String str, int i, int i2) {
        final String str2 = str;
        final int i3 = i;
        final int i4 = i2;
        Runnable r0 = new Runnable() {
            public void run() {
                String str = str2 + "\n";
                if (!BTConnectAcivity.printerReady) {
                    getInstance().printer.printText(str);
                    writeBytes(new byte[]{});
                }
                printNextCell();
            }
        };
        try {
            writeBytes(new byte[]{});
            writeBytes(new byte[]{});
            if (i3 == 1) {
                writeBytes(new byte[]{});
            } else {
                writeBytes(new byte[]{});
            }
            setAlignment(i4);
            new Handler().postDelayed(r0, 200);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public final void writeBytes(byte[] bArr) {
        if (getInstance().printer == null) {
            context.startActivity(new Intent(context, BTConnectAcivity.class));
        } else {
            getInstance().printer.write(bArr);
        }
    }

    public static BluetoothPrinter getInstance() {
        if (instance == null) {
            instance = new BluetoothPrinter();
        }
        return instance;
    }

    public final void printNextCell() {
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
                            printBlankLines(0);
                            String text = printCell.getText();
                            Bitmap bitmap = null;
                            if (text != null) {
                                try {
                                    if (!"".equals(text) && text.length() >= 1) {
                                        String str2 = text;
                                        Hashtable hashtable = new Hashtable();
                                        hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
                                        BitMatrix encode = new QRCodeWriter().encode(str2, BarcodeFormat.QR_CODE, 300, 300, hashtable);
                                        int[] iArr = new int[90000];
                                        for (int i = 0; i < 300; i++) {
                                            for (int i2 = 0; i2 < 300; i2++) {
                                                if (encode.get(i2, i)) {
                                                    iArr[(i * 300) + i2] = -16777216;
                                                } else {
                                                    iArr[(i * 300) + i2] = -1;
                                                }
                                            }
                                        }
                                        bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                                        bitmap.setPixels(iArr, 0, 300, 0, 0, 300, 300);
                                    }
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                            }
                            printBitmap(bitmap,printCell.getAlignment());
                        } else if (type == 4) {
                            printBitmap(BitmapUtil.resizeBitmap(BitmapUtil.decodeBitmap(printCell.getText()), 300, 300, 80), printCell.getAlignment());
                        }
                    } else {
                        printText("-----------------------------", 0, 1);
                    }
                } else {
                    printBlankLines(printCell.getLineNum());
                    printNextCell();
                }
            } else {
                printText(printCell.getText(), printCell.isTextBold() ? 1 : 0, printCell.getAlignment());
            }
        } else {
            this.callback.onPrinted();
        }
    }
    public final void printBitmap(Bitmap bitmap, int align) {
        if (bitmap == null) {
            printNextCell();
            return;
        }
        writeBytes(new byte[]{});
        setAlignment(align);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!BTConnectAcivity.printerReady) {
                    int nPaperWidth = bitmap.getWidth();
                    byte[] codecontent;
                    int n;
                    codecontent = new byte[bitmap.getWidth() * bitmap.getHeight() / 8 + 2000];
                    codecontent[0] = 27;
                    codecontent[1] = 0x33;	// Sets the line spacing
                    codecontent[2] = 0;

                    n = 3;
                    for (int i = 0; i < (float) bitmap.getHeight()/24f; i++) {// Print graphics
                        codecontent[n++] = 27;
                        codecontent[n++] = 0x2A;// 42 	// define down load graphics
                        codecontent[n++] = 33; 	// 24 dot double density
                        byte nh = (byte) (nPaperWidth % 256);
                        byte nl = (byte) (nPaperWidth / 256);
                        codecontent[n++] = nh;
                        codecontent[n++] = nl;
                        for (int j = 0; j < bitmap.getWidth(); j++) {
                            for (int k = 0; k < 3; k++) {
                                byte colorbyte = 0;
                                for (int time = 0; time < 8; time++) {
                                    int color;
                                    if ((j < bitmap.getWidth()) && ((i * 24 + k * 8 + time) < bitmap.getHeight())) {
                                        int x = j;
                                        int y = i * 24 + k * 8 + time;
                                        int pixelColor = bitmap.getPixel(x, y);
                                        int r = (pixelColor & 0xFF0000) >> 16;	// 取high两位
                                        int g = (pixelColor & 0xFF00) >> 8;		// 取mid两位
                                        int b = pixelColor & 0xFF;				// 取low两位
                                        int iGray = (int) (r * 0.299 + g * 0.587 + b * 0.114);// 计算灰度

                                        if (iGray < 128) {
                                            color = 1;
                                        } else {
                                            color = 0;
                                        }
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
    public final void setAlignment(int i) {
        byte[] bArr = {};
        if (i == 0) {
            bArr = new byte[]{};
        } else if (i == 1) {
            bArr = new byte[]{};
        } else if (i == 2) {
            bArr = new byte[]{};
        }
        writeBytes(bArr);
    }
}
