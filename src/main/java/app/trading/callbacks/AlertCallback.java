/*
 * Declares six alert events; alert lists arrive as raw ArrayLists, so implementers cast elements
 * themselves.
 */
package app.trading.callbacks;

import java.util.ArrayList;

public interface AlertCallback {
	void onOpen();

	void onAlertsLoaded(ArrayList alerts);

	void onAlertCleared();

	void onClose();

	void onAlertTriggered(ArrayList alerts, String symbol, boolean active, int position);

	void onAlertToggled(int position, boolean enabled);
}
