/*
 * Declares the widest set of trading screen events. It has every ChartCallbacks method with the
 * same signature, plus ten more for connection, progress, scrolling, price, empty state, pair,
 * saving and summary updates. The two interfaces are unrelated by inheritance, so a class must
 * list both to be used as each. getMode is the only method that returns a value. Several methods
 * also match ExchangeCallbacks, so a class implementing both shares one body per matching
 * signature.
 */
package app.trading.callbacks;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

public interface TradingViewCallbacks {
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

	void onDisconnected();

	void onSelectionChanged(ArrayList items, boolean selected);

	void onUnsubscribed();

	void onHideProgress();

	void onShowProgress();

	void onCancel();

	void onScrolled();

	void onDepthLoaded(String symbol, ArrayList entries);

	/**
	 * Same signature as ExchangeCallbacks.onPriceChanged, even though this one names its String
	 * currency instead of pair. Parameter names do not affect overriding.
	 */
	void onPriceChanged(double price, String currency);

	void onRetry();

	void onHistoryLoaded();

	void onAccountLoaded();

	void onSubscribed();

	void onEmpty();

	void onRefreshEnd();

	void onSearch(ArrayList items, String query);

	void onTradesLoaded(ArrayList tradeList, int mode, String symbol, String title, String title2);

	void onChartUpdated(int count, ChartHistoryTickerItem existingItem, ChartHistoryTickerItem replacementItem);

	void onSortChanged(ArrayList list, String key, boolean ascending);

	void onClose();

	void onStop();

	void onSelected();

	void onReset();

	void onPairChanged(String pair, String name);

	void onFilterApplied(ArrayList items, String filter, boolean active);

	void onSaved();

	void onOptionsChanged(String symbol, String market, int max, boolean enabled, boolean visible);

	void onConnected();

	void onMessage(String message);

	void onBalancesLoaded(ArrayList actualBalances, ArrayList locked, boolean isDemo);

	void onErrorCodes(int code, String[] actualData);

	void onDetached();

	void onPageLoaded(ArrayList items, int total);

	void onUpdated();

	void onCleared();

	void onSummaryUpdated(MarketSummaryItem summary, String symbol, String market, double price, int color, boolean highlighted);

	void onRefreshStart();

	int getMode();
}
