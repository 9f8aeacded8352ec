// Stand-in for the built-in printer's SDK (no registry serves it).
package com.example.print_sdk.interfaces;

public interface OnPrintEventListener {
    void onVersion(String version);

    void onPrintStatus(int status);

    void onTemperature(String temperature);
}
