/*
 * Prints a list of PrintCell items in one synchronous pass through the PrintUtil SDK singleton,
 * unlike the Bluetooth and USB classes, which chain delayed callbacks. The SDK is configured once,
 * on the first call, and given a PrintStatusListener. Each job is bracketed by printStartNumber
 * and printEndNumber using the shared startNumber, which that listener increments when it reports
 * status 0.
 */
package app.printer;

import android.graphics.Bitmap;

import com.example.print_sdk.PrintUtil;
import com.example.print_sdk.enums.ALIGN_MODE;
import com.example.print_sdk.enums.MODE_ENLARGE;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.wq.uniplugin_printer.model.PrintCell;

import app.printer.util.BitmapUtil;

import java.util.List;

public class PrintJobRunner {
    public static PrintJobRunner instance;
    /**
     * Shared SDK handle; it stays null until the first printCells call configures it.
     */
    public static PrintUtil printer;
    /**
     * Number sent at the start of each job; PrintStatusListener advances it on status 0, so the
     * next job gets the following number.
     */
    public static int startNumber = 1000000001;

    public void printCells(List<PrintCell> list) {
        if (printer == null) {
            printer = PrintUtil.getInstance();
            printer.printEnableCertificate(true);
            printer.printEnableMark(false);
            printer.printAutoEnableMark(false);
            printer.printLanguage(15);
            printer.printEncode(3);
            printer.setPrintDefLineSpacing();
            printer.setPrintEventListener(new PrintStatusListener(this));
        }
        printer.printState();
        printer.printStartNumber(startNumber);
        printer.printConcentration(39);
        for (int i = 0; i < list.size(); i++) {
            PrintCell printCell = list.get(i);
            // Font size and alignment are sent per cell only for known codes; any other value
            // leaves the previous cell's setting in force on the printer.
            switch (printCell.getFontSize()) {
                case 3:
                    printer.printFontSize(MODE_ENLARGE.HEIGHT_WIDTH_DOUBLE);
                    break;
                case 2:
                    printer.printFontSize(MODE_ENLARGE.WIDTH_DOUBLE);
                    break;
                case 1:
                    printer.printFontSize(MODE_ENLARGE.HEIGHT_DOUBLE);
                    break;
                case 0:
                    printer.printFontSize(MODE_ENLARGE.NORMAL);
                    break;
            }
            printer.printTextBold(printCell.isTextBold());
            int alignment = printCell.getAlignment();
            if (alignment != 0) {
                if (alignment == 1) {
                    printer.printAlignment(ALIGN_MODE.ALIGN_CENTER);
                } else if (alignment == 2) {
                    printer.printAlignment(ALIGN_MODE.ALIGN_RIGHT);
                }
            } else {
                printer.printAlignment(ALIGN_MODE.ALIGN_LEFT);
            }
            // Cases that break reach the single printLine after the switch, while those that
            // continue skip it. Type 1 with a positive lineNum prints that many lines instead,
            // type 4 prints its own line, and unknown types print nothing.
            switch (printCell.getType()) {
                case 0:
                    printer.printText(printCell.getText());
                    break;
                case 1:
                    if (printCell.getLineNum() > 0) {
                        printer.printLine(printCell.getLineNum());
                        continue;
                    }
                    break;
                case 2:
                    printer.printDashLine();
                    break;
                case 3:
                    Bitmap createQRImage = null;
                    try {
                        // The QR code is encoded at 360 by 360 and then scaled to 300 by 300; an
                        // encoding failure is printed and createQRImage stays null.
                        createQRImage = BitmapUtil.encodeBarcode(printCell.getText(), BarcodeFormat.QR_CODE, 360, 360);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    Bitmap bm = BitmapUtil.resizeBitmap(createQRImage, 300, 300, 80);
                    printer.printBitmap2(bm);
                    break;
                case 4:
                    Bitmap image = BitmapUtil.resizeBitmap(BitmapUtil.decodeBitmap(printCell.getText()), 300, 300, 80);
                    printer.printBitmap2(image);
                    printer.printLine();
                    continue;
                default:
                    continue;
            }
            printer.printLine();
        }
        // Three feed lines close the job before the end number is sent.
        printer.printLine(3);
        printer.printEndNumber();
    }

}
