/*
 * Callback reporting a print outcome as a result string and an error string.
 */
package app.printer;

public interface PrintResultListener {
	public void onResult(String result, String error);
}
