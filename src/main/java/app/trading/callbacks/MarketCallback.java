/*
 * Declares fourteen market feed events, none with a default body, so each implementer must define
 * all of them. onTradesAdded and onOrdersAdded share one shape: a raw ArrayList plus an int.
 */
package app.trading.callbacks;

import java.util.ArrayList;

public interface MarketCallback {
	void onAsksLoaded(ArrayList asks);

	void onReady();

	void onPaused();

	void onRefreshed();

	void onTradesAdded(ArrayList trades, int heartbeatSeconds);

	void onLoginRequired();

	void onOrdersAdded(ArrayList orders, int heartbeatSeconds);

	void onLoaded();

	void onBegin();

	void onFinished();

	void onTickerReceived(String title, String pair, String value, ArrayList entries, String label, String detail, boolean highlighted);

	void onBidsLoaded(ArrayList bids);

	void onEmpty();

	void onStopLoading();
}
