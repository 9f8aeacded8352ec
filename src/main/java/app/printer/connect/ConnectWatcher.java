/*
 * Polls about every 200 ms while the Bluetooth connect activity's enabled flag is true. Each tick
 * posts a check to the UI thread, and when the shared BluetoothPrinter's printer reports state 3,
 * the check marks it connected, updates the views and finishes the activity.
 */
package app.printer.connect;

import app.printer.BluetoothPrinter;

import com.wq.uniplugin_printer.ui.BTConnectAcivity;

public class ConnectWatcher extends Thread {
	public final BTConnectAcivity activity;

	@Override
	public void run() {

		// finish does not end this loop; it stops only once the activity's enabled flag reads
		// false.
		while (activity.enabled) {
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Posting through searchButton runs the view updates on the UI thread; one Runnable is
			// queued per tick.
			activity.searchButton.post(new Runnable() {
				@Override
				public void run() {
					if (BluetoothPrinter.getInstance().printer != null) {
						// 3: 已连接
						if (BluetoothPrinter.getInstance().printer.getState() == 3) {
							activity.neverRadioButton.setChecked(true);
							activity.deviceNameView.setText("已连接端口号："
									+ activity.connectedAddress);
							BluetoothPrinter.getInstance().connected = true;
							activity.finish();
						} else if (BluetoothPrinter.getInstance().printer
								.getState() == 2
								|| BluetoothPrinter.getInstance().printer
										.getState() == 8) {

						} else {
							BluetoothPrinter.getInstance().printer.getState();
						}
					}
				}
			});
		}
	}

	public ConnectWatcher(BTConnectAcivity activity) {
		this.activity = activity;
	}
}
