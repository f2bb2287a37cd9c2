package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TradingNotAllowedInfoItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Declares the trade screen's callbacks as abstract methods, almost all void. getSelectedCount
 * returns an int and isEnabled a boolean; those two are the only ways the caller reads a value
 * back. Data arrives as raw and String-typed lists, order book, order detail, chart ticker,
 * exchange info and trading-halt objects, BrokerTradeResult values and many single doubles, ints,
 * booleans and Strings. Several signatures coincide with ones in ExchangeInfoListener,
 * HistoryListener, PositionHistoryListener and PositionListener, so one class implementing several
 * shares those methods.
 */
public interface TradeViewListener {

    void onPriceRefresh();
    void onCancelOrder();
    /**
     * onSetAmount takes only the double, while onSetAmountScale adds an int scale.
     */
    void onSetAmount(double amount);
    void onSetAmountScale(double amount, int scale);
    void onSubmitOrder();
    void onSymbolChanged(String symbol);
    void onShowBook();
    /**
     * Both keys and values are Strings; the signature fixes no option names.
     */
    void onOptionsChanged(HashMap<String, String> options);
    void onTypeChanged(String tradeType);
    void onClearForm();
    /**
     * Raw list, unchecked elements, paired with an error String.
     */
    void onPairsLoaded(ArrayList symbolList, String error);
    void onSwapSides();
    void onOpenTrade();
    void onOrderSubmitted(String orderId, String symbol, String side);
    void onShowHistory();
    /**
     * Raw list with an unbounded int.
     */
    void onLevelsUpdated(ArrayList symbolList, int amount);
    void onHideHistory();
    void onMarketOrder();
    /**
     * The price is a double and the side a free String.
     */
    void onPriceAndUnit(double price, String side);
    void onLimitOrder();
    /**
     * Leverage is an int here but a String in onAmountUpdated.
     */
    void onLeverageChanged(int amount);
    void onClearPrice();
    void onFillMax();
    void onHideFees();
    void onQuoteChanged(String symbolQuote);
    void onNoteChanged(String tradeNote);
    void onShowSummary();
    void onSetConfirm(boolean agreed);
    void onResetForm();
    void onAccountChanged(String walletAddress);
    void onOpenDepth();
    /**
     * Three Strings in a row (symbol, side, error), so transposing them at a call site still
     * compiles.
     */
    void onTradesLoaded(ArrayList tickerList, int amount, String symbol, String side, String error);
    void onShowTicker();
    void onMarginModeChanged(String marginMode);
    void onOpenOrders();
    void onCloseOrders();
    void onShowCharts();
    void onHideCharts();
    void onSetAutoRefresh(boolean autoRefresh);
    /**
     * Two raw lists plus a fiat flag.
     */
    void onBookUpdated(ArrayList symbolList, ArrayList fiatList, boolean fiat);
    void onTimeframeChanged(String timeframe);
    void onStopPrice(double amount);
    void onShowStops();
    void onHideStops();
    /**
     * Two positional booleans after the side String; swapping them still compiles.
     */
    void onSideChanged(String side, boolean marginSide, boolean marginOrders);
    void onCancelAll();
    /**
     * A String list, a raw list, two Strings and two ints, all positional.
     */
    void onCandlesUpdated(ArrayList<String> symbolList, ArrayList fiatList, String symbol, String quote, int maxWidth, int maxHeight);
    /**
     * Same (double, int) shape as onSetAmountScale.
     */
    void onSetQuantity(double quantity, int scale);
    void onFlipSide();
    void onClearQuantity();
    /**
     * Takes a String array with the int first; onFlagsUpdated takes a String list with the int
     * last.
     */
    void onFlagsChanged(int amount, String[] symbolList);
    void onSetPostOnly(boolean postOnly);
    void onShowAdvanced();
    void onExecutionChanged(String execution);
    void onTakeProfit(double amount);
    void onTagChanged(String tradeTag);
    void onHideAdvanced();
    void onResetTags();
    void onOpenSettings();
    void onCloseSettings();
    /**
     * Receives a whole OrderBookResponse, unlike onBookUpdated, which gets raw lists.
     */
    void onBookSnapshot(OrderBookResponse orderBookSnapshot);
    void onShowTrades();
    void onHideTrades();
    void onLoadDefaults();
    void onSaveDefaults();
    void onShowWarnings();
    void onHideWarnings();
    void onShowFees();
    void onFeeChanged(String makerFee);
    void onPreview();
    /**
     * OrderDetailResponse also reaches the implementer through onOrderNoteUpdated with a String.
     */
    void onOrderDetailUpdated(OrderDetailResponse orderDetail, boolean order);
    void onSetReduceOnly(boolean reduceOnly);
    void onPairChanged(String symbol, String quote);
    void onPlaceOrder();
    void onClearErrors();
    void onShowDates();
    void onRefreshBook();
    void onShowMarkers();
    void onHideMarkers();
    void onShowLines();
    void onHideLines();
    void onClearLines();
    /**
     * A raw list, an int page and three Strings, all positional.
     */
    void onOpenOrdersUpdated(ArrayList openOrders, int page, String pagination, String history, String amount);
    void onToggleSide();
    void onSetSlippage(int slippage);
    void onStopChanged(String amount);
    void onLabelChanged(String tradeLabel);
    void onSetLimit(double amount);
    void onSetTotal(double amount, String total);
    void onSetNote(String note);
    void onShowOrders();
    void onSetCurrency(String currency);
    void onHideOrders();
    void onShowPositions();
    /**
     * onSetTrigger, onSetLimitPrice, onSetLimit, onStopPrice, onTakeProfit, onSetMinimum,
     * onSetMaximum, onSetStep and onSetRate each take one double, and the compiler cannot catch a
     * value passed to the wrong one.
     */
    void onSetTrigger(double stopPrice);
    void onSetLimitPrice(double limitPrice);
    /**
     * Nine positional values: two doubles, five Strings and two booleans; transposing any two of
     * the same type still compiles.
     */
    void onOrderFormUpdated(double amount, double fee, String feeCurrency, String warning, String error, String priceLimit, String total, boolean visible, boolean reduceToAvailable);
    void onShowSummaryPanel();
    void onHideSummaryPanel();
    void onClearAmount();
    void onShowConfirm();
    void onHideConfirm();
    void onShowOptions();
    void onOpenChart();
    void onSetHidden(boolean hidden);
    void onSetLocked(boolean locked);
    void onShowRisk();
    void onHideRisk();
    void onStartTrading();
    void onStopTrading();
    void onRefreshTrades();
    void onWatchlistLoaded(ArrayList<String> watchlist);
    void onShowWatchlist();
    void onHideWatchlist();
    void onShowQuickTrade();
    void onHideQuickTrade();
    /**
     * Same (double, int, boolean, String) shape as onSizeUpdated.
     */
    void onOrderSizeChanged(double orderSize, int size, boolean sizeCap, String isAmountCurrency);
    void onMemoChanged(String memo);
    void onPositionsLoaded(ArrayList positionList, int errors);
    void onClearPositions();
    void onCategoryChanged(String category);
    void onError(String searchError);
    void onShowBalances();
    void onHideBalances();
    /**
     * Four raw lists, unchecked and positional.
     */
    void onAllLevelsUpdated(ArrayList symbolList, ArrayList fiatList, ArrayList quantityList, ArrayList totalList);
    void onRetryLoad();
    void onShowRetry();
    void onHideRetry();
    /**
     * Carries the amount with an int precision, a rounded flag and leverage as a String.
     */
    void onAmountUpdated(double amount, int precision, boolean rounded, String leverage);
    void onShowMargin();
    void onHideMargin();
    void onShowLeverage();
    /**
     * Two ChartHistoryTickerItem values follow an int and are positional.
     */
    void onCandleRange(int from, ChartHistoryTickerItem range, ChartHistoryTickerItem totalHeight);
    void onShowTimeline();
    /**
     * Minimum, maximum and step arrive as Strings, not numbers.
     */
    void onLimitsUpdated(String minAmount, String maxAmount, String amountStep);
    void onHideTimeline();
    /**
     * Boolean query answered by the implementer.
     */
    boolean isEnabled();
    void onSetMinimum(double minimum);
    void onShowAlerts();
    void onSetMaximum(double maximum);
    void onHideAlerts();
    void onHistoryLoaded(ArrayList dateList);
    void onShowHistoryPanel();
    void onSetStep(double step);
    void onClearSteps();
    void onSetExpanded(boolean expanded);
    void onSymbolSelected(String symbolSelected);
    void onGroupUpdated(String group, ArrayList<String> groupList);
    /**
     * Two Strings, an int and two booleans, all positional.
     */
    void onOrderParamsChanged(String paramKey, String paramValue, int productId, boolean transactId, boolean clientOrderId);
    void onShowGroups();
    /**
     * The rate is a double and the quantity a String.
     */
    void onRateChanged(double rate, String quantity);
    void onHideGroups();
    void onClearGroups();
    void onShowSymbols();
    void onSourceChanged(String symbolSource);
    /**
     * The only int-returning method; its value comes from the implementer.
     */
    int getSelectedCount();
    void onShowSelection();
    void onRowsUpdated(ArrayList pageList, int maxSize);
    void onSetMuted(boolean muted);
    void onShowNotes();
    void onHideNotes();
    void onShowTags();
    void onHideTags();
    void onRegionChanged(String regionKey);
    void onVolumeUpdated(double amountVolume, String source);
    /**
     * Same signature as ExchangeInfoListener.onExchangeInfoUpdated; onExchangeDetailChanged
     * carries the same three types with the item first.
     */
    void onExchangeInfoUpdated(String exchangeInfo, String message, ExchangeInfoItem exchangeInfoItem);
    void onShowExchange();
    void onHideExchange();
    void onClearExchange();
    void onShowRules();
    void onHideRules();
    void onShowLimits();
    void onHideLimits();
    void onClearLimits();
    void onShowFilters();
    void onHideFilters();
    void onShowStatus();
    void onHideStatus();
    void onClearStatus();
    void onStatusText(String symbolStatus);
    void onShowSearch();
    void onHideSearch();
    void onClearSearch();
    void onRefresh();
    /**
     * A raw list with a title String and visible flag; onRecordsLoaded omits the flag.
     */
    void onRecordsUpdated(ArrayList rowSource, String recordTitle, boolean visible);
    void onRecordsLoaded(ArrayList rowSource, String recordTitle);
    void onShowRecords();
    void onRecordSelected(String recordId);
    void onHideRecords();
    void onIndexChanged(int position);
    void onTitleChanged(String recordValue);
    void onExchangeDetailChanged(ExchangeInfoItem exchangeInfoItem, String exchangeName, String exchangeUrl);
    void onSetActive(boolean active);
    void onShowSwitch();
    void onHideSwitch();
    void onShowTabs();
    void onHideTabs();
    void onClearTabs();
    void onShowHeader();
    void onHideHeader();
    /**
     * Receives a BrokerTradeResult as the position listeners do.
     */
    void onTradeResult(BrokerTradeResult tradeResult);
    void onShowFooter();
    void onHideFooter();
    /**
     * A raw list paired with a TradingNotAllowedInfoItem.
     */
    void onTradingBlocked(ArrayList tradingHaltList, TradingNotAllowedInfoItem exchangeInfoItem);
    void onClearFooter();
    void onShowDialog();
    /**
     * Raw list, a source String and a selected flag.
     */
    void onDialogItemsUpdated(ArrayList sources, String source, boolean isSelected);
    void onHideDialog();
    void onClearDialog();
    void onExport();
    void onShowToolbar();
    /**
     * Same (ArrayList<String>, int) shape as onLegendUpdated.
     */
    void onFlagsUpdated(ArrayList<String> flagList, int amount);
    /**
     * A raw list with one boolean.
     */
    void onLinesUpdated(ArrayList spreadList, boolean isSpread);
    void onHideToolbar();
    void onNoticeChanged(String error);
    void onSetRate(double rate);
    /**
     * OrderDetailResponse with a String; compare onOrderDetailUpdated's boolean.
     */
    void onOrderNoteUpdated(OrderDetailResponse orderDetail, String format);
    void onShowBanner();
    void onHideBanner();
    void onSizeUpdated(double amount, int size, boolean amountScized, String format);
    void onBannerText(String notice);
    void onShowProgress();
    void onHideProgress();
    void onClearProgress();
    /**
     * A float with no range enforced by the signature.
     */
    void onOpacityChanged(float opacity);
    void onReloadAll();
    /**
     * Two positional Strings; swapping them still compiles.
     */
    void onRangeSelected(String from, String to);
    void onShowGrid();
    /**
     * An int that the type does not keep positive.
     */
    void onPageSizeChanged(int size);
    void onHideGrid();
    void onClearGrid();
    void onShowLegend();
    void onLegendUpdated(ArrayList<String> legendList, int amount);
}
