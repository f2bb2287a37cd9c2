/*
 * Declares the display and input calls a trading screen implements. They cover titles and
 * messages, lists, filters and sorting, tabs and dialogs, ticker, chart and order book, and the
 * price, amount, balance and fee fields. They also cover exchange, history, log and order-detail
 * panels, limit and market order sheets, and automation settings. Almost every member is a void
 * command to the view, while isTradingEnabled and getSelectedIndex return state to the caller.
 * Several names are overloaded with different parameters, and an implementer must provide every
 * variant.
 */
package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TradingNotAllowedInfoItem;

import java.util.ArrayList;
import java.util.HashMap;

public interface TradingViewCallbacks {

    void showMessage(String message);
    void showQuote(String message);
    void showLabel(String label);

    void showTitle(String title);
    void showTitleText(String title);
    void showSubtitle();
    void showCaption(String caption);

    void showPair(String symbol, String market);
    void hideTitle();

    void showSpinner();
    void showProgress();
    void showLoadingMore();
    void hideLoadingMore();

    void showDetails();
    void hideDetails();
    void showBanner();
    void showHint(String hint);
    void showTip();

    void showList();
    void hideList();
    /**
     * Each of these lists comes with an int selected position; like every ArrayList parameter
     * here, the list is raw, so element types are unchecked.
     */
    void showOrderList(ArrayList items, int selected);
    void showTradeList(ArrayList items, int selected);
    void showItems(ArrayList items, int selected);
    /**
     * Delivers four lists in one call, in the parameter order bookmarks, alerts, history and
     * trades.
     */
    void showAllLists(ArrayList bookmarks, ArrayList alerts, ArrayList history, ArrayList trades);

    void showEmptyList();
    void showEmptyState();

    void showFilter(String value);
    void showFilterLabel(String label);
    void showFilters();
    void showSearch(String hint);
    void showSort();
    /**
     * Sort position and direction are set separately from showing or hiding the sort menu.
     */
    void setSortIndex(int position);
    void showSortMenu();
    void hideSortMenu();
    void setSortAscending(boolean ascending);
    void showSelectAll();

    void showTabs();
    void hideTabs();
    void setTabIndex(int position);
    void showSwitch();
    void setSwitch(boolean checked);
    void showNote(String message);
    void showGroup(String title, ArrayList items);

    void showDialog();
    void showConfirm(String title, String message, String confirm);
    void hideConfirm();
    /**
     * onConfirm and onCancel are event hooks declared beside the dialog display calls.
     */
    void onConfirm();
    void onCancel();

    void showAlert(String message);
    void hideAlert();
    void showAlertEditor();

    void showStatusBar();
    void showStatusText(String text);
    void showStatus(String text);
    void showOrderState(String status, boolean active, boolean paused);
    void showBadge();
    void hideBadge();
    void showMenu();
    void hideMenu();

    void showMarkets(ArrayList items);
    void hideMarkets();

    void showLegend();
    void showDivider();
    void hideDivider();
    void showPrompt();
    void hidePrompt();
    /**
     * Ticker data arrives in mixed forms: price and change as doubles, volume, high, low, bid and
     * ask as strings, plus positive and unavailable flags.
     */
    void showTicker(double price, double change, String volume, String high, String low, String bid, String ask, boolean positive, boolean unavailable);
    void showTickerEmpty();
    void hideTicker();
    void showChartLoading();
    void hideChartLoading();

    void showChart();
    void hideChart();
    void setChartVisible(boolean visible);
    /**
     * Depth takes bid and ask lists with an ascending flag, whereas showOrderBook takes a whole
     * OrderBookResponse.
     */
    void showDepth(ArrayList bids, ArrayList asks, boolean ascending);
    void showBookEmpty();
    void showOrderBook(OrderBookResponse response);
    void hideOrderBook();
    void showTotals();
    void hideTotals();
    void showPriceRow(double value, String margin);
    void hidePriceRow();

    void showInterval(String interval);
    void showIndicator(String indicator);
    void showCurrency(String currency);
    /**
     * Candles and volumes come as separate raw lists, with start and end strings, a decimals count
     * and an int interval.
     */
    void showCandles(ArrayList candles, ArrayList volumes, String start, String end, int decimals, int interval);
    void showChartEmpty();
    void showVolume();
    void hideVolume();
    void showLimitOrder();
    void showMarketOrder();
    void showBuyEnabled();
    void showSellEnabled();
    void onBuySelected();
    void onSellSelected();

    /**
     * showPrice pairs the price with a base currency string, while setPrice takes the number
     * alone.
     */
    void showPrice(double price, String base);
    void setPrice(double price);

    void setAmount(double amount);
    void setTotal(double total, String quote);
    void setDecimals(int decimals);

    /**
     * setBalance has a second overload further down that also takes decimals, a loading flag and a
     * coin name.
     */
    void setBalance(double balance);
    void showBalance();
    void setBalanceVisible(boolean visible);
    void showBalances(HashMap balances);
    void showBalanceText(String text);

    void showValue();
    void hideValue();
    void setValue(double value, String unit);
    /**
     * Only setLimit carries its own decimals count among these value setters.
     */
    void setLimit(double limit, int decimals);
    void setStop(double stop);
    void setAlpha(float alpha);
    void setRate(double rate);
    void hideRate();

    void showFees();
    void hideFees();
    void setFee(double fee);
    void clearFee();
    void setVolume(double volume);

    void showHeader();
    void hideHeader();
    void showFooter();
    void showPause();
    void showResume();
    void showRetry();
    void showTransfer(String fromCurrency, String toCurrency, String amount);
    void hideTransfer();
    /**
     * The open list adds a filterEnabled flag that the closed list lacks; both take the selection
     * as a String, not an index.
     */
    void showOpenList(ArrayList items, String selected, boolean filterEnabled);
    void showClosedList(ArrayList items, String selected);
    void hideLists();
    void showSelection();
    void hideSelection();

    void showEmptyResult();

    void showChallenge();

    void showPager();
    void hidePager();
    void showPage(ArrayList pages, int selected);
    void setPageEnabled(boolean enabled);
    void showNext();
    void hideNext();
    void showPrevious(String text);

    void showOptions();
    /**
     * The choices come as a String array, not an ArrayList, with the selected index first.
     */
    void setOptions(int selected, String[] items);

    /**
     * Returns state instead of displaying it, so callers ask the view whether trading is enabled.
     */
    boolean isTradingEnabled();
    void showTradingHint();
    void showTradingStarted();

    void showExchangeList();
    void hideExchangeList();
    void showExchangeEmpty();
    /**
     * showExchangeInfo and showExchangeDetail take the same three values in different orders, so
     * argument positions differ between them.
     */
    void showExchangeInfo(String name, String fees, ExchangeInfoItem item);
    void hideExchangeInfo();
    void showExchangeDetail(ExchangeInfoItem item, String name, String fees);
    void hideRetry();
    void showFeed();
    void hideFeed();
    void showNews();
    void hideNews();
    void showSummary();
    void hideSummary();
    void hideTrades();
    void showHistory(ArrayList items, String text);
    /**
     * The range is given as an index plus two ChartHistoryTickerItem ends.
     */
    void showHistoryRange(int index, ChartHistoryTickerItem start, ChartHistoryTickerItem end);
    void showHistoryEmpty();
    void showEmpty();
    void showNoData();
    void hideBookmarks();
    /**
     * Overloads the no-argument hideHeader with a boolean named visible.
     */
    void hideHeader(boolean visible);

    void showInputCard();
    void showReceipt();

    void showRow(double value, int decimals, boolean enabled, String text);
    void hideRow();
    void showInput();
    void hideInput();
    void showAmountInput();
    void showPriceInput();
    void hideInputSection();

    void showHelp();

    void showTrades();
    void showRefresh();
    void hideRefresh();
    void showQuantity(String currency);
    /**
     * Hands a BrokerTradeResult to the view for confirmation.
     */
    void confirmTrade(BrokerTradeResult result);

    void showTradingInputs();
    void showTradingInput2Columns();
    void showTradingInput3Columns();

    void showNotice(String message);

    void showDialog(String title, String message);

    void hideTradeResult();

    /**
     * Takes a raw item list and a TradingNotAllowedInfoItem for the broker.
     */
    void showTradingNotAllowed(ArrayList items, TradingNotAllowedInfoItem broker);
    void showLogList(ArrayList items, String date, boolean enabled);
    void hideLogList();
    void showLogEmpty();
    void showLogFilter(String title);
    void showLogTitle(String message);
    void setLogValue(double amount, int decimals);
    void showLogDetail();
    void hideLogDetail();
    void showLogPage(ArrayList items, int index);
    /**
     * Second showLogFilter overload; the one above takes only a title string.
     */
    void showLogFilter(ArrayList items, boolean enabled);
    void clearLog();

    /**
     * Both order views take an OrderDetailResponse; one adds a status string and the other an
     * enabled flag.
     */
    void showOrderInfo(OrderDetailResponse response, String status);
    void showOrderDetails(OrderDetailResponse response, boolean enabled);
    void hideOrderInfo();
    void showOrderDone();
    void showOrderRow(double quantity, int decimals, boolean sideRight, String actions);
    void showOrderNote(String exchange);

    void showFeeText(String text);

    /**
     * The limit and market order dialogs share one signature: items, selected index, title,
     * message and exchange.
     */
    void showLimitOrderDialog(ArrayList items, int selected, String title, String message, String exchange);
    void hideLimitOrderSheet();
    void refreshLimitOrderData();
    void showMarketOrderDialog(ArrayList items, int selected, String title, String message, String exchange);
    void hideMarketOrderSheet();
    void refreshMarketOrderData();

    void showTextEmpty();
    void setTextIndex(int index);
    void hideText();
    void showTextArea();
    void showAdvanced();
    void hideTextArea();
    void showAutomationSettings();
    /**
     * Overloads the no-argument showAutomationSettings with a title, a message, an int percentage
     * and two flags.
     */
    void showAutomationSettings(String title, String message, int percentage, boolean percentageEnabled, boolean percentFeeEnabled);
    void setPercent(double percent);
    void showFilterMarkets(ArrayList markets);
    void setHigh(double high);
    void setLow(double low);
    /**
     * Returns the view's selected index to the caller instead of displaying anything.
     */
    int getSelectedIndex();
    /**
     * Overload of setBalance(double) that also sets decimals, a loading state and a coin name.
     */
    void setBalance(double balance, int decimals, boolean loading, String coinName);
    void setLoading(boolean loading);
    void hideFilterSheet();
    void setDialogEnabled(boolean enabled);
    void setConfirmEnabled(boolean enabled);
    void showProfile();
}
