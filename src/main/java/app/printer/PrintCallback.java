package app.printer;

/**
 * Told once a print job has gone out to the printer.
 */
public interface PrintCallback {
	public void onPrinted();
}
