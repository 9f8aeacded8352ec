// Stand-in for a printer maker's pairing helper (no registry serves it).
package zicox.esc;

import android.bluetooth.BluetoothDevice;

/**
 * Calls the device's pairing methods by reflection; throws where the device has none.
 */
public class ClsUtils {

    public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(device, pin.getBytes());
    }

    public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("cancelPairingUserInput").invoke(device);
    }
}
