/*
 * Declares three session events: open, close, and status changes with a connected flag.
 */
package app.trading.callbacks;

public interface SessionCallback {
	void onClose();

	void onStatusChanged(String status, String message, boolean connected);

	void onOpen();
}
