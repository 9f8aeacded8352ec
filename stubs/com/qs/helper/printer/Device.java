// Stand-in for the Bluetooth printer maker's SDK (no registry serves it): a listed device.
package com.qs.helper.printer;

public class Device {
    public String deviceName;
    public String deviceAddress;
}
