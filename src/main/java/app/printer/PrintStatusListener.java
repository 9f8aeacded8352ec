/*
 * Receives PrintUtil events for PrintJobRunner, logging each print status and incrementing the
 * shared PrintJobRunner.startNumber when the status is 0.
 */
package app.printer;

import android.util.Log;

import com.example.print_sdk.interfaces.OnPrintEventListener;

public class PrintStatusListener implements OnPrintEventListener {
    public PrintStatusListener(PrintJobRunner printJobRunner) {
    }

    @Override
    public void onVersion(String version) {
    }

    @Override
    public void onPrintStatus(int status) {
        Log.e("TAG", "onPrintStatus: " + status);
        if (status == 0) {
            PrintJobRunner.startNumber++;
        }
    }

    @Override
    public void onTemperature(String temperature) {
    }
}
