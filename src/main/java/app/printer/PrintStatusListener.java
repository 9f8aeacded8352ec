package app.printer;

import android.util.Log;

import com.example.print_sdk.interfaces.OnPrintEventListener;

public class PrintStatusListener implements OnPrintEventListener {
    public PrintStatusListener(PrintJobRunner printJobRunner) {
    }

    @Override // com.example.print_sdk.interfaces.OnPrintEventListener
    public void onVersion(String str) {
    }

    @Override // com.example.print_sdk.interfaces.OnPrintEventListener
    public void onPrintStatus(int i) {
        Log.e("TAG", "onPrintStatus: " + i);
        if (i == 0) {
            PrintJobRunner.startNumber++;
        }
    }

    @Override // com.example.print_sdk.interfaces.OnPrintEventListener
    public void onTemperature(String str) {
    }
}
