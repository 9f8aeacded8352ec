// Stand-in for the Bluetooth printer maker's SDK (no registry serves it): what the printer reported.
package com.qs.helper.printer;

public class PrintService {
    /** True while the printer says it is out of paper. */
    public static boolean isFUll = false;
    /** Printable width in mm: 72 for an 80 mm printer, 48 for a 58 mm one. */
    public static int imageWidth = 48;
}
