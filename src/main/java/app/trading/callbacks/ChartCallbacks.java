/*
 * Declares chart and trading screen events for implementers to receive. Every method returns
 * nothing except getMode, which returns an int. List arguments are raw ArrayLists, so element
 * types go unchecked and implementers must cast. TradingViewCallbacks declares each of these
 * methods with the same signature, but neither interface extends the other. A class that
 * implements only that one cannot be passed where ChartCallbacks is expected.
 */
package app.trading.callbacks;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;

import java.util.ArrayList;

public interface ChartCallbacks {
	void onWarning(String title, String message);

	void onMarketsLoaded(ArrayList markets);

	void onTitle(String title);

	void onOrdersLoaded(ArrayList orders, int total, String symbol, String market, String title);

	void onDismiss();

	void onToggled(boolean visible, boolean animated);

	void onSymbolsLoaded(ArrayList symbols);

	void onOrderPlaced(String title, String message, String detail);

	void onItemsLoaded(ArrayList items, int total);

	void onStart();

	void onSelectionChanged(ArrayList items, boolean selected);

	void onUnsubscribed();

	void onCancel();

	void onDepthLoaded(String symbol, ArrayList entries);

	void onRetry();

	void onHistoryLoaded();

	void onAccountLoaded();

	void onSubscribed();

	void onRefreshEnd();

	void onSearch(ArrayList items, String query);

	void onTradesLoaded(ArrayList tradeList, int mode, String symbol, String title, String title2);

	/**
	 * Both items are ChartHistoryTickerItem values passed with an int count. Nothing here declares
	 * them non-null, so implementers should not assume either is present.
	 */
	void onChartUpdated(int count, ChartHistoryTickerItem existingItem, ChartHistoryTickerItem replacementItem);

	void onSortChanged(ArrayList list, String key, boolean ascending);

	void onClose();

	void onStop();

	void onSelected();

	void onReset();

	void onFilterApplied(ArrayList items, String filter, boolean active);

	void onOptionsChanged(String symbol, String market, int max, boolean enabled, boolean visible);

	void onMessage(String message);

	void onBalancesLoaded(ArrayList actualBalances, ArrayList locked, boolean isDemo);

	void onErrorCodes(int code, String[] actualData);

	void onDetached();

	void onPageLoaded(ArrayList items, int total);

	void onUpdated();

	void onCleared();

	void onRefreshStart();

	int getMode();
}
