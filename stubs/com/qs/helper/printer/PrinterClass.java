// Stand-in for the Bluetooth printer maker's SDK (no registry serves it): a printer link.
package com.qs.helper.printer;

public interface PrinterClass {
    boolean printText(String text);

    boolean write(byte[] data);

    boolean connect(String address);

    boolean disconnect();

    int getState();
}
