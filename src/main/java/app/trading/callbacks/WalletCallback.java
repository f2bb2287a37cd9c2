/*
 * Declares nine wallet events; balances and history arrive as raw ArrayLists paired with a symbol
 * String.
 */
package app.trading.callbacks;

import java.util.ArrayList;

public interface WalletCallback {
	void onDisabled();

	void onRestored();

	void onBalancesUpdated(ArrayList balances, String symbol);

	void onMessageShown(String message);

	void onEnabled();

	void onNewOrder();

	void onCancelled();

	void onReset();

	void onHistoryUpdated(ArrayList history, String symbol);
}
