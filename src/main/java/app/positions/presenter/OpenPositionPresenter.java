/*
 * Drives the open-positions list and its close-order panel. A timer started by resume or restart
 * fires at once and then every 2 s, posting refreshView to the main thread; refreshView calls
 * loadPositions, whose callback either updates the filtered positions in place or rebuilds
 * allPositions, filters them by searchText and then loads candles and open orders for them.
 * prepareClosePosition (or closePositionNow) builds closeRequest from a chosen position, and the
 * price, amount, trigger and order-type setters round their input to the exchange info before
 * refreshSummary recomputes the execution price and PnL shown. submitOrder then confirms or calls
 * closePosition. The flags closing, loading, editingTrigger and closeAllPending gate
 * loadPositions, and destroyed, set by onDestroy, makes late callbacks return early.
 */
package app.positions.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import app.response.CancelAllOrdersCallback;
import app.response.CloseAllPositionsCallback;
import app.response.ClosePositionCallback;
import app.response.LeverageUpdateCallback;
import callback.MarginUpdateCallback;
import app.response.OpenOrdersCallback;
import app.response.OpenPositionsCallback;
import app.response.PriceCallback;

import app.orders.OrdersInteractor;
import app.orders.TradingInteractor;
import app.trading.listener.PositionOrderListener;
import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.FuturesDialogs;
import billing.UserSettings;
import charts.CandlesCallback;
import candles.CandleRepository;
import navigation.NavigationHelper;
import host.PositionHost;
import network.NetworkMonitor;
import base.BaseRxPresenter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Presenter for the open positions view ({@link PositionOrderListener}).
 */
public class OpenPositionPresenter extends BaseRxPresenter {

    /**
     * Kind of close order being edited
     */
    public enum OrderMode {
        /**
         * CLOSE_POSITION prices from the limit or the best or mark price; TAKE_PROFIT and
         * STOP_LOSS choose which trigger field setTriggerPrice writes and which order type names
         * selectMarketOrder and selectLimitOrder set.
         */
        CLOSE_POSITION, TAKE_PROFIT, STOP_LOSS
    }

    /**
     * Context
     */
    protected Context context;
    /**
     * View
     */
    private PositionOrderListener view;
    /**
     * Host
     */
    protected PositionHost host;
    /**
     * Fragment
     */
    protected Fragment fragment;
    /**
     * Base Asset
     */
    private String baseAsset = "BTC";
    /**
     * Quote Asset
     */
    private String quoteAsset;
    /**
     * Is loading
     */
    private boolean loading = false;
    /**
     * Sandbox mode
     */
    private boolean sandboxMode = false;

    /**
     * Auto close mode
     */
    private boolean autoClose = false;
    /**
     * Set once the first positions response arrived in auto close mode
     */
    private boolean needsRefresh = false;
    /**
     * Checkbox of the market close confirmation is checked
     */
    private boolean confirmCheckbox = false;
    /**
     * Position to open once positions are loaded
     */
    OpenPositionResponse pendingPosition;
    /**
     * Orders interactor
     */
    private OrdersInteractor tradingRepository;
    /**
     * Trading interactor
     */
    private TradingInteractor orderRepository;
    /**
     * User settings
     */
    private UserSettings userSettings;
    /**
     * Candle repository
     */
    private CandleRepository candleRepository;
    /**
     * Candle Cache
     */
    private HashMap<String, ArrayList> candleCache;
    /**
     * Chart keys
     */
    private ArrayList<String> chartKeys;
    /**
     * Positions List
     */
    private ArrayList<OpenPositionResponse> allPositions = new ArrayList<>();
    /**
     * Filtered positions List (from search filter)
     */
    private ArrayList<OpenPositionResponse> filteredPositions;
    /**
     * Open orders
     */
    private ArrayList<OpenOrderResponse> openOrders;

    /**
     * Leverage options
     */
    private ArrayList<String> leverageOptions;

    /**
     * Last applied leverage
     */
    private String lastLeverage = "NONE";
    /**
     * Open position
     */
    private OpenPositionResponse selectedPosition;
    /**
     * Selected leverage
     */
    private double leverage = 0.0;
    /**
     * Number formats
     */
    DecimalFormat leverageFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    /**
     * Like leverageFormat, these keep the locale's default pattern until initFormats sets their
     * rounding mode and pattern.
     */
    DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    DecimalFormat amountFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    /**
     * Refresh timer
     */
    private Timer refreshTimer;
    /**
     * Countdown timer
     */
    private CountDownTimer countdownTimer;
    /**
     * Need full refresh
     */
    boolean needsFullRefresh = true;
    /**
     * Request in progress
     */
    boolean closing = false;

    /**
     * Paused
     */
    boolean paused = false;
    /**
     * Set by stop() and cleared only by restart(); while true, loadPositions results are dropped
     * and attachOrdersToPositions does nothing.
     */
    private boolean stopped = false;
    /**
     * Order mode
     */
    OrderMode orderMode = OrderMode.CLOSE_POSITION;
    /**
     * Pending Close
     */
    private boolean pendingClose = false;
    /**
     * Submitting
     */
    private boolean submitting = false;
    /**
     * Editing trigger
     */
    private boolean editingTrigger = false;
    /**
     * Closing all positions in progress
     */
    private boolean closeAllPending = false;
    /**
     * Live mode
     */
    boolean liveMode = false;
    /**
     * Current exchange
     */
    private String exchange = "EXCHANGE";
    /**
     * Passed as given to fetchTradeHistory and cancelAllOrders.
     */
    private APICredentials credentials;
    /**
     * When true, restart keeps the current exchange instead of reloading the default, and
     * openInApp goes through openPositionInExchange.
     */
    private boolean useNewRouting = false;

    /**
     * Close position request
     */
    ClosePositionRequest closeRequest = null;
    /**
     * Search Text
     */
    private String searchText = "";
    /**
     * Position count threshold
     */
    private int pageSize = 4;
    /**
     * Set by onDestroy; results that arrive later are dropped
     */
    private boolean destroyed = false;

    /**
     * Constructor for presenter
     *
     * @param view        {@link PositionOrderListener} reference
     * @param context     context for fetching contents
     * @param host        host of the view
     * @param fragment    fragment attached (or null)
     * @param sandboxMode sandbox mode
     * @param autoClose   indicates if positions are closed directly when selected
     * @param baseAsset   indicates the base margin asset of the positions
     * @param quoteAsset  indicates the quote asset of the positions
     * @param paused      indicates if it's paused state
     * @param exchange    indicates if it's using a specific exchange
     * @param sharedCreds shared credentials for the exchange
     * @param routing     use the exchange routing
     */
    public OpenPositionPresenter(PositionOrderListener view, Context context, PositionHost host, Fragment fragment,
                                 boolean sandboxMode, boolean autoClose, String baseAsset, String quoteAsset,
                                 boolean paused, String exchange, APICredentials sharedCreds, boolean routing) {
        // Only builds collaborators and copies arguments; no data is requested until resume,
        // restart or setPaused(false) starts the refresh timer.
        super(AndroidSchedulers.mainThread(), Schedulers.io());
        this.view = view;
        this.context = context;
        this.host = host;
        this.fragment = fragment;
        this.sandboxMode = sandboxMode;
        this.autoClose = autoClose;
        this.paused = paused;
        // liveMode is always the inverse of sandboxMode; it is what resetClosingState passes to
        // setOrderEnabled and what onPositionCloseRequest receives.
        if (sandboxMode) {
            liveMode = false;
        } else {
            liveMode = true;
        }
        // A null or empty base keeps the "BTC" default; a null or empty quote leaves quoteAsset
        // null until resolveSymbol can fill it.
        if (baseAsset != null && !baseAsset.isEmpty()) {
            this.baseAsset = baseAsset;
        }
        if (quoteAsset != null && !quoteAsset.isEmpty()) {
            this.quoteAsset = quoteAsset;
        }
        tradingRepository = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        orderRepository = new TradingInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        userSettings = new UserSettings(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        candleRepository = new CandleRepository(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        candleCache = new HashMap<>();
        chartKeys = new ArrayList<>();
        filteredPositions = new ArrayList<>();
        openOrders = new ArrayList<>();
        leverageOptions = new ArrayList<>();
        closeRequest = null;
        // The exchange argument wins when FormatUtils.isNotEmpty accepts it; otherwise the user's
        // default exchange is kept.
        this.exchange = userSettings.getDefaultExchange();
        if (FormatUtils.isNotEmpty(exchange)) {
            this.exchange = exchange;
        }
        credentials = sharedCreds;
        useNewRouting = routing;
    }

    /**
     * Resolves symbol for trading / leverage
     */
    private void resolveSymbol() {
        // in live mode, positions always use the default market
        if (!sandboxMode) {
            // Outside sandbox mode the constructor's base and quote are overwritten with the
            // user's defaults each time this runs (initFormats, resume, restart).
            baseAsset = userSettings.getDefaultMarket();
            quoteAsset = userSettings.getDefaultQuote();
        }
        // With no quote yet, the first market item for the base asset supplies it, upper-cased; a
        // null or empty item list leaves quoteAsset null, and loadPositions then sends a null
        // quote.
        if (quoteAsset == null || quoteAsset.isEmpty()) {
            ArrayList items = tradingRepository.getMarketItems(baseAsset);
            if (items != null && !items.isEmpty()) {
                MarketItem item = (MarketItem) items.get(0);
                quoteAsset = item.getMarketCurrency().toUpperCase();
            }
        }
    }

    /**
     * fetch the details of a position
     *
     * @param position the position clicked
     */
    public void loadPositionDetails(OpenPositionResponse position) {
        // A null position is ignored; otherwise it becomes selectedPosition, which margin and
        // leverage calls later act on.
        if (position != null) {
            selectedPosition = position;
            view.onPositionOrderAdded(position);
            view.showProgress();
            // hideProgress is called for every result, and the PnL only when there is no error.
            tradingRepository.fetchCurrencyBalance(position.getMarginMarket(), position.getExchange(), new PriceCallback() {
                @Override
                public void onResult(double price, GenericError error) {
                    view.hideProgress();
                    if (error == null) {
                        view.onOrderPnlChanged(price, position.getMarginMarket());
                    }
                }
            });
        }
    }

    /**
     * Collects chart keys
     */
    private void collectKeys() {
        // Each key joins trading market, position exchange and the presenter's exchange with "-",
        // for example "A-B-C"; loadCandles splits on "-" and only uses keys with exactly three
        // parts. Keys are never removed, and contains keeps duplicates out.
        if (filteredPositions != null && !filteredPositions.isEmpty()) {
            for (OpenPositionResponse position : filteredPositions) {
                String key = position.getTradingMarket() + "-" + position.getExchange() + "-" + exchange;
                if (!chartKeys.contains(key)) {
                    chartKeys.add(key);
                }
            }
        }
    }

    /**
     * Loads ticker candles
     */
    private void loadCandles() {
        if (chartKeys == null || chartKeys.isEmpty()) {
            return;
        }
        // Iterates a copy, so chartKeys may change while requests are in flight without disturbing
        // this loop.
        ArrayList<String> candleKeys = new ArrayList<>();
        candleKeys.addAll(chartKeys);
        for (String key : candleKeys) {
            String[] parts = key.split("-");
            if (parts.length == 3) {
                String tradingMarket = parts[0];
                String exchange = parts[1];
                String type = parts[2];
                // The period's letter case depends on whether the third key part, the presenter's
                // exchange, is a futures type; 24 candles are requested per key.
                String period = FormatUtils.isFuturesType(type) ? "1H" : "1h";
                candleRepository.fetchCandles(tradingMarket, exchange, period, type, "24", new CandlesCallback() {
                    @Override
                    public void onResult(ArrayList items, GenericError error) {
                        // i counts every filtered position, matched or not, so it is the list
                        // index the view receives. Every position matching market and exchange,
                        // ignoring case, gets the same candle list; a null list updates nothing,
                        // and an empty list is set on the positions but not cached.
                        int i = 0;
                        for (OpenPositionResponse position : filteredPositions) {
                            if (position.getTradingMarket().equalsIgnoreCase(tradingMarket) && position.getExchange().equalsIgnoreCase(exchange)) {
                                if (items != null) {
                                    position.setHistoryTicker(items);
                                    view.onPositionOrderAction(position, i);
                                }
                            }
                            i++;
                        }
                        if (items != null && !items.isEmpty()) {
                            cacheCandles(tradingMarket, exchange, type, items);
                        }
                    }
                });
            }
        }
    }

    /**
     * Add candles to memory cache
     *
     * @param tradingMarket the trading market field for the target broker
     * @param exchange      the exchange
     * @param type          the exchange type
     * @param items         the list of candles
     */
    private void cacheCandles(String tradingMarket, String exchange, String type, ArrayList items) {
        // Cache keys join with "_" and use the same three parts as the chart key.
        String key = tradingMarket + "_" + exchange + "_" + type;
        if (candleCache != null) {
            candleCache.put(key, items);
        }
    }

    /**
     * Filters positions
     */
    private void filterPositions() {
        // Rebuilt from scratch each time; the match is a case-sensitive substring test on the
        // symbol, so an empty searchText keeps every position.
        filteredPositions.clear();
        if (!allPositions.isEmpty()) {
            for (OpenPositionResponse position : allPositions) {
                if (position.getSymbol().contains(searchText)) {
                    filteredPositions.add(position);
                }
            }
        }
    }

    /**
     * Loads list of positions
     *
     * @param keepResults keep old data until updated
     */
    private void loadPositions(boolean keepResults) {
        // Guard order matters: closing and closeAllPending block every load, while an in-flight
        // load or an active trigger edit blocks only merge refreshes, so a full reload can still
        // be sent during either.
        if (closing) {
            return;
        }
        if (loading && keepResults) {
            return;
        }
        if (keepResults && editingTrigger) {
            return;
        }
        if (closeAllPending) {
            return;
        }
        // needsFullRefresh is cleared as the request goes out, so later timer ticks do merge
        // refreshes until search, resume or restart sets it again.
        loading = true;
        needsFullRefresh = false;
        String base = baseAsset;
        String quote = quoteAsset;
        view.onLoadStart();
        view.onFinish();
        // true in live mode and false in sandbox mode.
        boolean firstRequest = !sandboxMode;
        orderRepository.fetchTradeHistory(base, quote, firstRequest, credentials, exchange, new OpenPositionsCallback() {
            @Override
            public void onResult(ArrayList positions, GenericError error) {
                // loading is cleared before any other check, so a response dropped for editing or
                // pause still lets the next request through.
                loading = false;
                if (editingTrigger) {
                    return;
                }
                // A response that arrives after destroy, pause or stop changes no list; only
                // updateViewState still runs at the end.
                if (view != null && !destroyed && !paused && !stopped) {
                    // notify the first response in auto close mode
                    if (!needsRefresh && autoClose) {
                        needsRefresh = true;
                        view.onOrderSent();
                    }
                    if (!closing) {
                        view.onStart();
                    }
                    // A full load empties both lists before applying the response, so failures
                    // below leave the view with nothing stale.
                    if (!keepResults) {
                        allPositions.clear();
                        filteredPositions.clear();
                    }
                    if (error == null) {
                        if (positions != null) {
                            // Merging needs the same count: with 3 stored and 3 returned the
                            // stored objects are updated in place; with 3 stored and 2 returned
                            // allPositions is rebuilt. After a full load the store is empty, so
                            // merge is true only for an empty response, which then takes the
                            // rebuild path.
                            boolean merge = allPositions.size() == positions.size();
                            if (!merge) {
                                allPositions.clear();
                            }
                            if (keepResults && merge) {
                                // Each filtered position copies live fields from the returned item
                                // with the same symbol and side, ignoring case; items with a null
                                // side or symbol are skipped, positions with no match keep their
                                // old values, and positions hidden by the search are not touched.
                                // createClosePositionRequest rebuilds the position's own request
                                // from the new values.
                                for (OpenPositionResponse position : filteredPositions) {
                                    for (OpenPositionResponse item : (ArrayList<OpenPositionResponse>) positions) {
                                        String itemSide = item.getPositionSide();
                                        String itemSymbol = item.getSymbol();
                                        if (itemSide != null && itemSymbol != null && itemSymbol.equalsIgnoreCase(position.getSymbol()) && itemSide.equalsIgnoreCase(position.getPositionSide())) {
                                            position.setQuantity(item.getQuantity());
                                            position.setQuantityRemaining(item.getQuantityRemaining());
                                            position.setMarkPrice(item.getMarkPrice());
                                            position.setCrossMargin(item.getCrossMargin());
                                            position.setLeverage(item.getLeverage());
                                            position.setUnrealisedPnl(item.getUnrealisedPnl());
                                            position.setUnrealisedRoePcnt(item.getUnrealisedRoePcnt());
                                            position.setValue(item.getValue());
                                            position.setPosMargin(item.getPosMargin());
                                            position.setMaxRemovable(item.getMaxRemovable());
                                            position.setMarginBalance(item.getMarginBalance());
                                            position.setMaintMargin(item.getMaintMargin());
                                            position.setLiquidationPrice(item.getLiquidationPrice());
                                            position.setLimit(item.getLimit());
                                            position.setMBestAsk(item.getMBestAsk());
                                            position.setMBestBid(item.getMBestBid());
                                            position.setUnrealisedPnlCalc(item.getUnrealisedPnlCalc());
                                            position.setUnrealisedRoePcntCalc(item.getUnrealisedRoePcntCalc());
                                            position.createClosePositionRequest();
                                        }
                                    }
                                }
                                // show positions
                                view.onOrderItemsChanged(filteredPositions);
                                // and their open orders, as a full load does
                                if (!sandboxMode) {
                                    loadOpenOrders();
                                }
                                // refresh the summary of the position being closed
                                if (pendingClose) {
                                    refreshSummary(true);
                                }
                                // apply pending position
                                applyPendingPosition();
                                return;
                            }
                            allPositions.clear();
                            allPositions.addAll((ArrayList) positions);
                            // The search box shows from pageSize (4) positions up: 4 positions
                            // show it, while 3 hide it and reset searchText so filterPositions
                            // keeps them all.
                            if (positions.size() >= pageSize) {
                                view.showSearch();
                            } else {
                                searchText = "";
                                view.hideSearch();
                            }
                            filterPositions();
                            // With no positions the timer stops; polling resumes only through
                            // resume, restart or setPaused(false).
                            if (positions.isEmpty()) {
                                view.onMessage(context.getString(R.string.no_open_positions_text));
                                // stop timer
                                stopRefreshTimer();
                            } else {
                                collectKeys();
                                loadCandles();
                                if (!sandboxMode) {
                                    loadOpenOrders();
                                }
                            }
                            view.onOrdersUpdated(filteredPositions);
                            view.onFinish();
                        } else {
                            // A null list without an error is reported through showError with the
                            // generic message and shows an empty list.
                            String message = context.getString(R.string.generic_error);
                            showError(message);
                            view.onOrdersUpdated(new ArrayList());
                        }
                    } else {
                        // The three listed codes and the code checked next get the same handling:
                        // the message goes to the host and the view, and the refresh timer stops.
                        // Any other error, or a null code, goes through showError and polling
                        // continues.
                        if (error.getCode() != null && (error.getCode().equalsIgnoreCase("ERROR_CODE_0429") ||
                                error.getCode().equalsIgnoreCase("ERROR_CODE_0503") ||
                                error.getCode().equalsIgnoreCase("ERROR_CODE_5000"))) {
                            forwardMessage(error.getMessage());
                            view.onError(error.getMessage());
                            stopRefresh();
                        } else if (error.getCode() != null && error.getCode().equalsIgnoreCase("ERROR_CODE_0401")) {
                            forwardMessage(error.getMessage());
                            view.onError(error.getMessage());
                            stopRefresh();
                        } else {
                            showError(error.getMessage());
                        }
                        // Every error path ends with an empty list in the view; allPositions
                        // itself is cleared only when this was a full load.
                        view.onOrdersUpdated(new ArrayList());
                    }
                    // apply pending position
                    applyPendingPosition();
                }
                // Runs after every response except the merge return and the editingTrigger return.
                updateViewState();
            }
        });
    }

    /**
     * The constructor accepts a null host, so the message reaches the host only when one is set.
     */
    private void forwardMessage(String message) {
        if (host != null) {
            host.showMessage(message);
        }
    }

    /**
     * Applies pending position
     */
    private void applyPendingPosition() {
        if (pendingPosition == null) {
            return;
        }
        // Runs 250 ms later on the main thread. If the view is null or disabled it returns before
        // clearing pendingPosition, which then waits for the next load; otherwise the first
        // filtered position with the same symbol (ignoring case) and side opens the close panel at
        // its index, and pendingPosition is cleared whether or not one matched.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view == null || !view.isEnabled()) {
                    return;
                }
                // apply pending position
                int i = 0;
                for (OpenPositionResponse response : filteredPositions) {
                    if (response.getSymbol().equalsIgnoreCase(pendingPosition.getSymbol()) && response.isBuy() == pendingPosition.isBuy()) {
                        prepareClosePosition(response, i);
                        break;
                    }
                    i++;
                }
                // clear
                pendingPosition = null;
            }
        }, 250L);
    }

    /**
     * Loads open orders
     */
    private void loadOpenOrders() {
        // The result replaces openOrders, which also decides whether the close confirmation offers
        // the cancel checkbox and whether closePosition cancels orders.
        tradingRepository.fetchOpenOrdersByMarket(baseAsset, baseAsset,
                true, new OpenOrdersCallback() {
                    @Override
                    public void onResult(ArrayList orders, GenericError error) {
                        if (view == null || destroyed) {
                            return;
                        }
                        // onStart runs before the error check, so the loading state ends even on
                        // failure, unless a close is in progress.
                        if (!closing) {
                            view.onStart();
                        }
                        // An error or a null list keeps the previous openOrders and attaches
                        // nothing.
                        if (error != null || orders == null) {
                            return;
                        }
                        openOrders.clear();
                        openOrders.addAll(orders);
                        attachOrdersToPositions();
                    }
                });
    }

    /**
     * Add orders to positions
     */
    private void attachOrdersToPositions() {
        // do not process if paused
        if (paused || stopped) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view == null || destroyed) {
                    return;
                }
                if (filteredPositions == null || openOrders == null) {
                    return;
                }
                // Every filtered position gets a fresh list of the orders with its symbol,
                // ignoring case, possibly empty, and the view redraws it at its index.
                int i = 0;
                for (OpenPositionResponse position : filteredPositions) {
                    ArrayList<OpenOrderResponse> orders = new ArrayList<>();
                    for (OpenOrderResponse order : openOrders) {
                        if (position.getSymbol().equalsIgnoreCase(order.getSymbol())) {
                            orders.add(order);
                        }
                    }
                    position.setMOpenOrders(orders);
                    view.onPositionOrderChanged(position, i);
                    i++;
                }
            }
        });
    }

    /**
     * Sets state from params
     *
     * @param value is paused
     */
    public void setPaused(boolean value) {
        // Unpausing goes through restart, which also clears stopped and forces a full reload.
        paused = value;
        if (paused) {
            // stop timer
            stopRefreshTimer();
        } else {
            restart();
        }
    }

    /**
     * Refreshes the positions
     */
    private void refreshView() {
        // A full reload is requested only when needsFullRefresh is set; otherwise the load merges
        // into the existing list.
        if (view != null) {
            view.onFinish();
            loadPositions(!needsFullRefresh);
        }
    }

    /**
     * Shows the panel
     */
    public void onRetry() {
        // Only shows the panel; nothing is reloaded.
        view.onShow();
    }

    /**
     * Refresh positions by timer
     */
    private void startRefreshTimer() {
        // Paused prevents the timer from starting, but stopped does not.
        if (paused) {
            return;
        }
        // remove any pre-existing timer
        stopRefreshTimer();
        // java.util.Timer runs its task on its own thread, first at once and then every 2000 ms;
        // each run posts refreshView to the main looper so lists and view are touched only on the
        // main thread.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A task that was already running when stopRefreshTimer cancelled the timer sees
                // the null field and posts nothing.
                if (refreshTimer == null) {
                    return;
                }
                // update the UI thread with an event
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // update info
                        refreshView();
                    }
                });
            }
        }, 0L, 2000L);
    }

    /**
     * Begins countdown
     */
    private void startCountdown() {
        cancelCountdown();
        // 6000 ms in total with a tick every 10 ms. Progress maps elapsed time to 0..10000: with
        // 1500 ms left, (6000 − 1500) × 10000 / 6000 = 7500. When it ends the panel is shown
        // again.
        countdownTimer = new CountDownTimer(6000L, 10L) {
            @Override
            public void onTick(long millisUntilFinished) {
                double progress = (6000L - millisUntilFinished) * 10000.0F / 6000.0F;
                view.onTick((int) progress);
            }

            @Override
            public void onFinish() {
                view.onShow();
            }
        }.start();
    }

    /**
     * Cancels countdown
     */
    private void cancelCountdown() {
        // With no timer this does nothing, and nulling the field makes a second call a no-op.
        if (countdownTimer == null) {
            return;
        }
        countdownTimer.cancel();
        countdownTimer = null;
    }

    /**
     * Cancels countdown and notifies the view
     */
    public void stopCountdown() {
        // Unlike cancelCountdown, also tells the view the countdown stopped.
        cancelCountdown();
        view.onCountdownStopped();
    }

    public void stop() {
        // Only stops the timer and marks the presenter stopped; a load already in flight will have
        // its result dropped.
        stopped = true;
        stopRefreshTimer();
    }

    public void resume() {
        // Forces a full reload with freshly resolved symbols and restarts the timer; stopped is
        // left as it was, so results stay dropped after stop() until restart().
        paused = false;
        resolveSymbol();
        needsFullRefresh = true;
        view.onRefresh();
        startRefreshTimer();
    }

    /**
     * Restarts refreshing after a stop
     */
    public void restart() {
        stopped = false;
        // Without new routing the exchange goes back to the user's default, replacing any value
        // from setExchange.
        if (!useNewRouting) {
            exchange = userSettings.getDefaultExchange();
        }
        needsFullRefresh = true;
        resolveSymbol();
        // If the view is already refreshing or a load is in flight, the timer is not restarted
        // here.
        if (!view.isRefreshing() && !loading) {
            view.onRefresh();
            startRefreshTimer();
        }
        updateViewState();
    }

    /**
     * Cancels refresh timer
     */
    public void stopRefresh() {
        // Public entry to the same cancel used internally.
        stopRefreshTimer();
    }

    /**
     * Cancels refresh timer
     */
    private void stopRefreshTimer() {
        if (refreshTimer == null) {
            return;
        }
        refreshTimer.cancel();
        refreshTimer = null;
    }

    /**
     * Shows error and disables related components.
     *
     * @param error error message
     */
    private void showError(String error) {
        // Message priority: no network gives the connection error, network without a connected
        // trading repository gives the API key error, and only otherwise is the given message
        // kept, with the generic text for a null or empty one.
        NetworkMonitor monitor = NetworkMonitor.getInstance(context);
        if (!monitor.isConnected()) {
            error = context.getString(R.string.connection_error);
        } else {
            if (!tradingRepository.isConnected()) {
                error = context.getString(R.string.positions_api_key_error);
            } else if (error == null || error.isEmpty()) {
                error = context.getString(R.string.generic_data_error);
            }
        }
        view.onError(error);
    }

    /**
     * Sets view state by current parameters
     */
    private void updateViewState() {
        // An open close panel or a submit in progress only calls onSelectOrder; broker users, an
        // empty filtered list or sandbox mode also cancel the order controls; only a live,
        // non-broker user with positions gets them enabled.
        if (pendingClose) {
            view.onSelectOrder();
        } else if (submitting) {
            view.onSelectOrder();
        } else {
            // account restricted
            if (userSettings.isBrokerUser()) {
                view.onSelectOrder();
                view.onOrderCancelled();
            } else if (filteredPositions == null || filteredPositions.isEmpty() || sandboxMode) {
                view.onSelectOrder();
                view.onOrderCancelled();
            } else {
                view.onEnableOrder();
                view.onOrderCancelRetry();
            }
        }
    }

    /**
     * Shows a confirmation or closes the position directly.
     */
    public void submitOrder() {
        // display confirmation
        if (userSettings.isConfirmRequired()) {
            // With confirmation on, the close happens only when the view later calls
            // onCloseConfirmed.
            showCloseConfirmation();
        } else {
            closePosition();
        }
    }

    /**
     * Opens position detail
     */
    public void openPositionDetail(OpenPositionResponse position) {
        if (position == null) {
            return;
        }
        // Opens the position by trading market and exchange through openInApp's routing choice.
        openInApp(position.getTradingMarket(), position.getExchange());
    }

    /**
     * Shows the close confirmation of the selected position
     */
    public void showCloseConfirmation() {
        // Both are set together by prepareClosePosition or closePositionNow.
        if (closeRequest == null || selectedPosition == null) {
            return;
        }
        boolean isMarket = closeRequest.isMarket();
        String marginCurrency = userSettings.getMarketPrettyName(closeRequest.getTradingMarket());
        double limit = closeRequest.getLimit();
        // A non-market order with limit 0, which a non-numeric price input produces, gets a
        // warning instead of a confirmation.
        if (!isMarket && limit == 0) {
            String error = context.getString(R.string.select_a_closing_price);
            view.onOrderCloseWarning(error);
            return;
        }
        double quantity = closeRequest.getQuantity();
        // A zero quantity is rejected; otherwise the sign is dropped for display, so a short of −2
        // shows as 2.
        if (quantity == 0) {
            String error = context.getString(R.string.invalid_amount_error);
            view.onOrderCloseWarning(error);
            return;
        }
        quantity = Math.abs(quantity);
        // Values go through BigDecimal at scale 10 and then amountFormat, which after initFormats
        // keeps 2 to 8 decimals rounding down: 0.123456789 shows as 0.12345678 and 1 as 1.00.
        String quantityStr = amountFormat.format(new BigDecimal(quantity).setScale(10, RoundingMode.HALF_DOWN));
        String triggerPrice = amountFormat.format(new BigDecimal(closeRequest.getTriggerPrice()).setScale(10, RoundingMode.HALF_DOWN));
        String message = "";
        // set title
        String title = context.getString(R.string.close_position_margin_confirmation_title);
        // get position data
        double marketPrice = selectedPosition.getBestPrice();
        // A market order shows the best price padded with spaces; a limit order shows the limit
        // through FormatUtils.formatDecimalWithRounding.
        String price = isMarket ? " " + amountFormat.format(new BigDecimal(marketPrice).setScale(10, RoundingMode.HALF_DOWN)) + " " :
                FormatUtils.formatDecimalWithRounding(limit, false, false, 8, 2);
        String marketName = selectedPosition.getSymbol();
        // display value based on exchange
        ExchangeInfoItem exchangeInfo = selectedPosition.getInfoItem();
        // With exchange info present the raw symbol is replaced by its pretty market pair.
        if (exchangeInfo != null) {
            marketName = exchangeInfo.getPrettyMarket() + "/" + exchangeInfo.getPrettyTradingMarket();
        }
        // position type
        String positionType = closeRequest.getOrderType();
        // build message
        if (closeRequest.isBuy()) {
            if (positionType.equalsIgnoreCase("LIMIT")) {
                message = String.format(context.getString(R.string.order_type_buy_limit_confirmation_text),
                        quantityStr, marketName, price, marginCurrency, "");
            } else if (positionType.equalsIgnoreCase("MARKET")) {
                // A market close with no best price uses the template without a price.
                if (marketPrice == 0) {
                    message = String.format(context.getString(R.string.order_type_buy_market_no_price_confirmation_text),
                            quantityStr, marketName);
                } else {
                    message = String.format(context.getString(R.string.order_type_buy_market_confirmation_text),
                            quantityStr, marketName, price);
                }
            } else if (positionType.equalsIgnoreCase("STOP_LOSS")) {
                message = String.format(context.getString(R.string.order_type_buy_stop_loss_confirmation_text),
                        quantityStr, marketName, triggerPrice, marginCurrency, "");
            } else if (positionType.equalsIgnoreCase("TAKE_PROFIT")) {
                message = String.format(context.getString(R.string.order_type_buy_take_profit_confirmation_text),
                        quantityStr, marketName, triggerPrice, marginCurrency, "");
            } else if (positionType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                message = String.format(context.getString(R.string.order_type_buy_stop_loss_limit_confirmation_text),
                        quantityStr, marketName, price, triggerPrice);
            } else if (positionType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                message = String.format(context.getString(R.string.order_type_buy_take_profit_limit_confirmation_text),
                        quantityStr, marketName, price, triggerPrice);
            }
        } else {
            if (positionType.equalsIgnoreCase("LIMIT")) {
                message = String.format(context.getString(R.string.order_type_sell_limit_confirmation_text),
                        quantityStr, marketName, price, marginCurrency, "");
            } else if (positionType.equalsIgnoreCase("MARKET")) {
                if (marketPrice == 0) {
                    message = String.format(context.getString(R.string.order_type_sell_market_no_price_confirmation_text),
                            quantityStr, marketName);
                } else {
                    message = String.format(context.getString(R.string.order_type_sell_market_confirmation_text),
                            quantityStr, marketName, price);
                }
            } else if (positionType.equalsIgnoreCase("STOP_LOSS")) {
                message = String.format(context.getString(R.string.order_type_sell_stop_loss_confirmation_text),
                        quantityStr, marketName, triggerPrice, marginCurrency, "");
            } else if (positionType.equalsIgnoreCase("TAKE_PROFIT")) {
                message = String.format(context.getString(R.string.order_type_sell_take_profit_confirmation_text),
                        quantityStr, marketName, triggerPrice, marginCurrency, "");
            } else if (positionType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                message = String.format(context.getString(R.string.order_type_sell_stop_loss_limit_confirmation_text),
                        quantityStr, marketName, price, triggerPrice);
            } else if (positionType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                message = String.format(context.getString(R.string.order_type_sell_take_profit_limit_confirmation_text),
                        quantityStr, marketName, price, triggerPrice);
            }
        }
        // show confirmation
        if (openOrders.isEmpty() || !closeRequest.getOrderType().equalsIgnoreCase("MARKET")) {
            view.onOrderNoteChanged(title, message);
        } else {
            view.onOrderRoute(title, message, confirmCheckbox);
        }
    }

    /**
     * Closes the selected position then updates the list.
     */
    public void closePosition() {
        // Without a close request nothing happens; broker users who are not logged in get an error
        // before any request.
        if (closeRequest == null) {
            return;
        }
        // validate before closing
        boolean isBroker = userSettings.isBrokerUser();
        boolean isLoggedIn = userSettings.isBrokerLoggedIn();
        if (isBroker && !isLoggedIn) {
            showNotLoggedIn();
            return;
        }
        // closing blocks every loadPositions call and suppresses onStart in list callbacks until
        // this request answers.
        closing = true;
        view.onRefresh();
        // call API
        orderRepository.closePosition(closeRequest, new ClosePositionCallback() {
            @Override
            public void onResult(ClosePositionResponse response, GenericError error) {
                if (view == null || destroyed) {
                    return;
                }
                // remove loading
                view.onStart();
                // message
                if (error != null) {
                    // On error only a warning is shown; pendingClose stays set so the panel
                    // remains open for another attempt.
                    String message = error.getMessage();
                    view.onOrderCloseWarning(message);
                } else {
                    String message = context.getString(R.string.close_position_order_ok);
                    view.onOrderCloseSuccess(message);
                    // Open orders are cancelled only when some are listed and the user ticked the
                    // checkbox, using the request's exchange info.
                    resetClosingState();
                    // cancel open orders
                    if (!openOrders.isEmpty()) {
                        if (confirmCheckbox) {
                            cancelOrder(closeRequest.getInfoItem());
                        }
                    }
                }
                // On success and on error, closing is cleared and the list reloads 500 ms later;
                // refreshView merges or fully reloads depending on needsFullRefresh.
                closing = false;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                }, 500L);
            }

            @Override
            public void onBrokerResult(BrokerTradeResult result) {
                // Cleared before the destroyed check, so list loading is unblocked even if the
                // view is gone.
                closing = false;
                if (view == null || destroyed) {
                    return;
                }
                // remove loading
                view.onStart();
                view.onOrderTradeResult(result);
                if (pendingClose) {
                    resetClosingState();
                }
                // Only a completed broker trade reloads the list, 500 ms later, and starts the 6 s
                // countdown. The pending state is reset whatever the result; a failed stream gives null.
                if (result != null && result.isCompleted()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadPositions(false);
                        }
                    }, 500L);
                    startCountdown();
                }
            }
        });
    }

    /**
     * cancel all orders for any related market
     */
    private void cancelOrder(ExchangeInfoItem exchangeInfo) {
        // call API
        orderRepository.cancelAllOrders(exchangeInfo, credentials, exchange, new CancelAllOrdersCallback() {
            @Override
            public void onResult(GenericError error) {
                if (view == null || destroyed) {
                    return;
                }
                if (error != null) {
                    String message = context.getString(R.string.order_could_not_cancel_error);
                    view.showError(message);
                }
            }
        });
    }

    /**
     * Resets current state
     */
    private void resetClosingState() {
        // Clearing both flags lets merge refreshes run again and lets updateViewState re-enable
        // ordering; in sandbox mode the order control is disabled.
        pendingClose = false;
        editingTrigger = false;
        view.setOrderEnabled(liveMode);
        updateViewState();
    }

    /**
     * Resets current state
     */
    public void resetState() {
        resetClosingState();
    }

    /**
     * Shows not logged in
     */
    private void showNotLoggedIn() {
        String message = context.getString(R.string.broker_user_not_logged_message);
        view.showError(message);
    }

    public void onSettingsClick() {
        view.onSettingsClick();
    }

    public void onMarginClick() {
        view.onMarginClick();
    }

    public void onInfoClick() {
        view.onInfoClick();
    }

    public void notifyLeverageUpdated() {
        view.onLeverageUpdated();
    }

    /**
     * Initializes formats
     */
    public void initFormats() {
        // leverageFormat rounds down to at most 2 decimals (12.349 gives 12.34), priceFormat
        // rounds half-down to at most 8, and amountFormat rounds down with 2 to 8 decimals. The
        // step, confirmation and leverage methods depend on these patterns, so this should run
        // before them.
        DecimalFormat format = leverageFormat;
        format.setRoundingMode(RoundingMode.DOWN);
        format.applyPattern("0.##");
        format = priceFormat;
        format.setRoundingMode(RoundingMode.HALF_DOWN);
        format.applyPattern("0.########");
        format = amountFormat;
        format.setRoundingMode(RoundingMode.DOWN);
        format.applyPattern("0.00######");
        showPanelInternal();
        // resolve symbol
        resolveSymbol();
    }

    private void showPanelInternal() {
        view.initViews();
    }

    public void onResume() {
    }

    /**
     * Sets close price
     *
     * @param closePrice limit price
     */
    public void setClosePrice(String closePrice) {
        // Null input or no close request is ignored; non-numeric text becomes a limit of 0, which
        // the confirmation then rejects for limit orders.
        if (closePrice == null || closeRequest == null) {
            return;
        }
        if (!FormatUtils.isNumeric(closePrice)) {
            closePrice = "0";
        }
        double price = Double.parseDouble(closePrice);
        // Any exception during rounding, including one from a missing selected position, is
        // printed and the parsed price is kept unrounded.
        try {
            // always round to minimum precision
            ExchangeInfoItem info = selectedPosition.getInfoItem();
            if (info != null) {
                // The tick size is truncated to an int, so snapping happens only for ticks of 1 or
                // more: tick 5 and price 1237 give 247 × 5 = 1235, while tick 0.5 becomes 0 and
                // skips snapping. divideToIntegralValue truncates, so positive prices snap down.
                int tickSize = (int) info.getTickSize();
                if (tickSize > 0) {
                    BigDecimal tickBd = new BigDecimal(tickSize).setScale(10, RoundingMode.HALF_DOWN);
                    BigDecimal priceBd = new BigDecimal(price).setScale(10, RoundingMode.HALF_DOWN);
                    price = priceBd.divideToIntegralValue(tickBd).multiply(tickBd).doubleValue();
                }
                // The price is then cut to the allowed price decimals by formatting and parsing it
                // back.
                int decimals = info.getAllowedPriceDecimals();
                price = Double.valueOf(FormatUtils.formatDecimalWithPrecision(price, decimals));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeRequest.setLimit(price);
        view.onClosePositionChanged(closeRequest);
        // Notifies the view, then recomputes the summary with the new limit and shows it.
        refreshSummary(true);
    }

    /**
     * Sets close amount
     *
     * @param closePrice amount to close
     */
    public void setAmount(String closePrice) {
        if (closePrice == null || closeRequest == null) {
            return;
        }
        double closeAmount = 0;
        // Empty or non-numeric input closes 0.
        if (!closePrice.isEmpty() && FormatUtils.isNumeric(closePrice)) {
            closeAmount = Double.parseDouble(closePrice);
        }
        // limit to real amount if greater
        if (closeAmount > Math.abs(selectedPosition.getQuantity())) {
            closeAmount = Math.abs(selectedPosition.getQuantity());
        }
        // always round to minimum precision
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            // Rounded to the allowed amount decimals first; then, if the user rounds to lots and
            // minUnits is positive, floored to a whole number of lots, for example 0.1234 with
            // minUnits 0.01 becomes 0.12.
            int allowedDecimals = info.getAllowedDecimals();
            closeAmount = Double.valueOf(FormatUtils.formatDecimalWithPrecision(closeAmount, allowedDecimals));
            if (userSettings.isRoundToLot()) {
                double minUnits = Double.valueOf(info.getMinUnits());
                if (minUnits > 0) {
                    BigDecimal lotSizeBd = new BigDecimal(minUnits).setScale(10, RoundingMode.HALF_DOWN);
                    BigDecimal amountBd = new BigDecimal(closeAmount).setScale(10, RoundingMode.HALF_DOWN);
                    closeAmount = amountBd.divideToIntegralValue(lotSizeBd).multiply(lotSizeBd).doubleValue();
                }
            }
        }
        closeRequest.setQuantity(closeAmount);
        view.onAmountChanged(closeRequest);
        refreshSummary(true);
    }

    /**
     * Sets order amount using percentage
     *
     * @param percent percentage of the position quantity
     */
    public void setAmountPercent(int percent) {
        if (closeRequest == null) {
            return;
        }
        // A percentage of the absolute size: 25 % of a −3 position is 0.75. Unlike setAmount, the
        // result is not capped at the position size.
        double closeAmount = (Math.abs(selectedPosition.getQuantity()) * percent) / 100.0;
        // always round to minimum precision
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            int allowedDecimals = info.getAllowedDecimals();
            closeAmount = Double.valueOf(FormatUtils.formatDecimalWithPrecision(closeAmount, allowedDecimals));
            // round to lot (optional)
            if (userSettings.isRoundToLot()) {
                double minUnits = Double.valueOf(info.getMinUnits());
                if (minUnits > 0) {
                    BigDecimal lotSizeBd = new BigDecimal(minUnits).setScale(10, RoundingMode.HALF_DOWN);
                    BigDecimal amountBd = new BigDecimal(closeAmount).setScale(10, RoundingMode.HALF_DOWN);
                    closeAmount = amountBd.divideToIntegralValue(lotSizeBd).multiply(lotSizeBd).doubleValue();
                }
            }
        }
        closeRequest.setQuantity(closeAmount);
        view.onAmountChanged(closeRequest);
        refreshSummary(true);
    }

    /**
     * Sets trigger price
     *
     * @param closePrice trigger price
     */
    public void setTriggerPrice(String closePrice) {
        if (closePrice == null || closeRequest == null) {
            return;
        }
        // Non-numeric text becomes 0, as in setClosePrice.
        if (!FormatUtils.isNumeric(closePrice)) {
            closePrice = "0";
        }
        double price = Double.parseDouble(closePrice);
        try {
            // always round to minimum precision
            ExchangeInfoItem info = selectedPosition.getInfoItem();
            if (info != null) {
                // Same tick snapping and decimal rounding as setClosePrice: only integer ticks of
                // 1 or more snap.
                int tickSize = (int) info.getTickSize();
                if (tickSize > 0) {
                    BigDecimal tickBd = new BigDecimal(tickSize).setScale(10, RoundingMode.HALF_DOWN);
                    BigDecimal priceBd = new BigDecimal(price).setScale(10, RoundingMode.HALF_DOWN);
                    price = priceBd.divideToIntegralValue(tickBd).multiply(tickBd).doubleValue();
                }
                int decimals = info.getAllowedPriceDecimals();
                price = Double.valueOf(FormatUtils.formatDecimalWithPrecision(price, decimals));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In CLOSE_POSITION mode the rounded price is not stored; only the view and summary
        // refresh.
        if (orderMode == OrderMode.TAKE_PROFIT) {
            closeRequest.setTakeProfit(price);
        } else if (orderMode == OrderMode.STOP_LOSS) {
            closeRequest.setStopLoss(price);
        }
        view.onTriggerChanged(closeRequest);
        refreshSummary(true);
    }

    /**
     * Step price up
     */
    public void stepPriceUp() {
        if (selectedPosition == null) {
            return;
        }
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            double tickSize = info.getTickSize();
            // The tick is added as a double here, and setClosePrice re-applies its own rounding,
            // so with limit 100.5 and tick 0.5 the new text is "101".
            double nextPrice = closeRequest.getLimit() + tickSize;
            setClosePrice(priceFormat.format(nextPrice));
            // update summary
            view.onOrderRefresh();
        }
    }

    /**
     * Step trigger price down (by tick-size)
     */
    public void stepTakeProfitDown() {
        if (selectedPosition == null) {
            return;
        }
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            double tickSize = info.getTickSize();
            // TAKE_PROFIT steps the take-profit price; every other mode steps the stop-loss price.
            // The result is clamped at 0 before setTriggerPrice rounds and stores it.
            double triggerPrice = orderMode == OrderMode.TAKE_PROFIT ? closeRequest.getTakeProfit() : closeRequest.getStopLoss();
            triggerPrice = triggerPrice - tickSize;
            triggerPrice = Math.max(0, triggerPrice);
            setTriggerPrice(priceFormat.format(triggerPrice));
            // update summary
            view.onOrderHistory();
        }
    }

    /**
     * Step trigger price up (by tick-size)
     */
    public void stepTakeProfitUp() {
        if (selectedPosition == null) {
            return;
        }
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            double tickSize = info.getTickSize();
            // Same field choice as stepping down, with no upper bound.
            double triggerPrice = (orderMode == OrderMode.TAKE_PROFIT ? closeRequest.getTakeProfit() : closeRequest.getStopLoss()) + tickSize;
            setTriggerPrice(priceFormat.format(triggerPrice));
            // update summary
            view.onOrderHistory();
        }
    }

    /**
     * Step price down
     */
    public void stepPriceDown() {
        if (selectedPosition == null) {
            return;
        }
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            double tickSize = info.getTickSize();
            // Clamped at 0 so the limit never goes negative before setClosePrice rounds it.
            double nextPrice = closeRequest.getLimit() - tickSize;
            nextPrice = Math.max(0, nextPrice);
            setClosePrice(priceFormat.format(nextPrice));
            // update summary
            view.onOrderRefresh();
        }
    }

    /**
     * Step amount down
     */
    public void stepAmountDown() {
        if (selectedPosition == null) {
            return;
        }
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            double lotSize = info.getLotSize();
            // Steps by the lot size, clamped at 0, then setAmount applies the position cap and lot
            // rounding.
            double subtracted = FormatUtils.subtractSafe(closeRequest.getQuantity(), lotSize);
            subtracted = Math.max(0, subtracted);
            setAmount(priceFormat.format(subtracted));
            // update summary
            view.onOrderRetryAll();
        }
    }

    /**
     * Called when a position is selected from detail view
     *
     * @param selectedPosition selected detail
     */
    public void bindPosition(OpenPositionResponse selectedPosition) {
        if (selectedPosition == null || selectedPosition.getLeverage() == null) {
            return;
        }
        this.selectedPosition = selectedPosition;
        // The position's leverage string is parsed as the current leverage; positions without one
        // are ignored above.
        leverage = Double.valueOf(selectedPosition.getLeverage());
        // query leverage options
        ArrayList leverageArray = orderRepository.getOpenOrders(selectedPosition.getTradingMarket(),
                selectedPosition.getExchange());
        // fill
        String leverageStr = leverageFormat.format(new BigDecimal(leverage).setScale(2, RoundingMode.HALF_DOWN));
        leverageOptions.clear();
        leverageOptions.addAll(leverageArray);
        view.onLeverageOptionsChanged(leverageOptions, leverageStr);
        // select index
        selectLeverageOption(leverage);
    }

    /**
     * Selects the option matching the given leverage
     *
     * @param leverage selected leverage
     */
    private void selectLeverageOption(double leverage) {
        if (leverageOptions == null) {
            return;
        }
        // Leverage 0 matches the option "CR."; otherwise the formatted value plus "x", so 10.0
        // looks for "10x" and 12.5 for "12.5x". Only the first case-insensitive match is sent, and
        // no match sends nothing.
        String selectedOption = leverage == 0.0 ? "CR." :
                leverageFormat.format(new BigDecimal(leverage).setScale(2, RoundingMode.HALF_DOWN)) + "x";
        int index = 0;
        for (String optionStr : leverageOptions) {
            if (optionStr.equalsIgnoreCase(selectedOption)) {
                view.onOrderIndex(index);
                return;
            }
            index++;
        }
    }

    /**
     * Removes margin from the selected position
     *
     * @param stringAmount margin amount
     */
    public void applyMarginDecrease(String stringAmount) {
        // Text that Double.valueOf rejects becomes 0, and the update is still sent.
        double value = 0.0;
        try {
            value = Double.valueOf(stringAmount);
        } catch (NumberFormatException ignored) {
        }
        updateMargin(selectedPosition, value, false);
    }

    /**
     * Adds margin to the selected position
     *
     * @param stringAmount margin amount
     */
    public void applyAmountTextRelative(String stringAmount) {
        // Does exactly what applyMarginIncrease does.
        double value = 0.0;
        try {
            value = Double.valueOf(stringAmount);
        } catch (NumberFormatException ignored) {
        }
        updateMargin(selectedPosition, value, true);
    }

    /**
     * Adds margin to the selected position
     *
     * @param stringAmount margin amount
     */
    public void applyMarginIncrease(String stringAmount) {
        double value = 0.0;
        try {
            value = Double.valueOf(stringAmount);
        } catch (NumberFormatException ignored) {
        }
        updateMargin(selectedPosition, value, true);
    }

    /**
     * Adds or removes margin of a position
     *
     * @param position position to update
     * @param amount   margin amount
     * @param add      true to add margin, false to remove it
     */
    public void updateMargin(OpenPositionResponse position, double amount, boolean add) {
        if (position == null) {
            return;
        }
        // The request amount is signed: adding 5 sends +5 and removing 5 sends −5 with add false.
        // On success the selection is cleared and the list fully reloaded.
        view.showProgress();
        // The margin request carries the direction in the amount's sign.
        orderRepository.updateLeverage(add ? amount : -amount, add, position.getSymbol(), position.isBuy(), new MarginUpdateCallback() {
            @Override
            public void onResult(GenericError error) {
                if (view == null || destroyed) {
                    return;
                }
                view.hideProgress();
                if (error != null) {
                    String message = error.getMessage();
                    view.onMarginUpdateError(message);
                } else {
                    view.onPositionCleared();
                    loadPositions(false);
                }
            }
        });
    }

    /**
     * Sets if checkbox is checked
     *
     * @param value if checked
     */
    public void setConfirmCheckbox(boolean value) {
        // Read by showCloseConfirmation and closePosition; openPositionFromList resets it to false
        // for each new selection.
        confirmCheckbox = value;
    }

    /**
     * Selects a position in the view
     *
     * @param position selected position
     * @param index    position index
     */
    public void selectPosition(OpenPositionResponse position, int index) {
        // Only updates the view; selectedPosition and closeRequest are not changed here.
        view.onSelectOrder();
        view.onPositionSelected(position, index);
    }

    /**
     * Creates the close request of a position and submits it
     *
     * @param position position to close
     */
    public void closePositionNow(OpenPositionResponse position) {
        // Submits a copy of the position's own close request as it stands: no rounding, no summary
        // refresh and no pendingClose, unlike prepareClosePosition.
        selectedPosition = position;
        closeRequest = new ClosePositionRequest(position.getClosePositionRequest());
        closeRequest.setOpenPosition(position);
        submitOrder();
    }

    /**
     * Prepares the close request of a position and shows it
     *
     * @param selectedDetail position
     * @param position       index
     */
    public void prepareClosePosition(final OpenPositionResponse selectedDetail, final int position) {
        selectedPosition = selectedDetail;
        orderMode = OrderMode.CLOSE_POSITION;
        // pendingClose is set before updateViewState so the order button stays in its selecting
        // state and merge refreshes keep the summary current.
        pendingClose = true;
        updateViewState();
        // create request
        closeRequest = new ClosePositionRequest(selectedDetail.getClosePositionRequest());
        closeRequest.setOpenPosition(selectedDetail);
        // obtain default
        String defaultTriggerType = userSettings.getDefaultTriggerType();
        // The saved default trigger type is the one the select*Price methods store.
        closeRequest.setTriggerType(defaultTriggerType);
        // The current price and mark price get the same tick snapping and decimal rounding as
        // setClosePrice; the limit, stop-loss and take-profit prices all start at the rounded
        // current price.
        double orderPrice = selectedDetail.getCurrentPrice();
        double marketPrice = selectedDetail.getMarkPrice();
        try {
            // always round to minimum precision
            ExchangeInfoItem info = selectedDetail.getInfoItem();
            if (info != null) {
                int tickSize = (int) info.getTickSize();
                if (tickSize > 0) {
                    BigDecimal tickBd = new BigDecimal(tickSize).setScale(10, RoundingMode.HALF_DOWN);
                    BigDecimal priceBd = new BigDecimal(orderPrice).setScale(10, RoundingMode.HALF_DOWN);
                    orderPrice = priceBd.divideToIntegralValue(tickBd).multiply(tickBd).doubleValue();
                    priceBd = new BigDecimal(marketPrice).setScale(10, RoundingMode.HALF_DOWN);
                    marketPrice = priceBd.divideToIntegralValue(tickBd).multiply(tickBd).doubleValue();
                }
                int decimals = info.getAllowedPriceDecimals();
                // format and re-parse with rounding
                orderPrice = Double.valueOf(FormatUtils.formatDecimalWithPrecision(orderPrice, decimals));
                marketPrice = Double.valueOf(FormatUtils.formatDecimalWithPrecision(marketPrice, decimals));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeRequest.setLimit(orderPrice);
        closeRequest.setMarkPrice(marketPrice);
        closeRequest.setStopLoss(orderPrice);
        closeRequest.setTakeProfit(orderPrice);
        view.onCloseOrderPanel();
        view.onCloseRequestUpdated(closeRequest);
        view.onOrderSummary();
        view.onOrderClosed();
        // refresh prices
        refreshSummary(false);
        // Posted to the main looper, so it runs after this call returns and reads the closeRequest
        // field as it is then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.onPositionCloseRequest(selectedDetail, closeRequest, position, liveMode, exchange);
            }
        });
    }

    /**
     * Updates summary values
     */
    private void refreshSummary(boolean showSummary) {
        //get quantity
        double quantity = Math.abs(closeRequest.getQuantity());
        //get pricing data
        double executionPrice = computeTriggerPrice();
        selectedPosition.isBuy();
        closeRequest.setClosePositionEstimatedPrice(executionPrice);
        //get profit data
        double unrealizedPNL = 0d;
        // For FUT_COIN_M the PnL is pro-rated from the position's unrealised PnL: 0.02 on an open
        // quantity of 100, closing 25, gives 0.005; an open quantity of 0 keeps the full value.
        // Other exchanges ask the request for PnL and position value at the execution price.
        boolean isBtc = ((exchange != null) && exchange.equalsIgnoreCase("FUT_COIN_M"));
        if (isBtc) {
            double pcnt = selectedPosition.getUnrealisedPnl();
            double originalQuantity = Math.abs(closeRequest.getOpenQuantity());
            unrealizedPNL = originalQuantity > 0 ? (pcnt * quantity) / originalQuantity : pcnt;
        } else {
            unrealizedPNL = closeRequest.getPnlAt(executionPrice);
            double positionValue = closeRequest.getPositionValueAt(executionPrice);
            closeRequest.setPositionValue(positionValue);
        }
        //update execution details
        int positionDecimals = FormatUtils.isFiatCurrency(closeRequest.getTradingMarket()) ? 2 : 4;
        closeRequest.setUnrealisedPnlDecimals(positionDecimals);
        // The default USDT to USD rate and dollar sign apply to every exchange except FUT_COIN_M,
        // which uses the BTC to USD rate and the bitcoin sign.
        double rate = CurrenciesRepository.getInstance(context).getRate("USDT", "USD");
        String symbol = "$";
        if (isBtc) {
            rate = CurrenciesRepository.getInstance(context).getRate("BTC", "USD");
            symbol = "\u20bf";
        }
        closeRequest.setUnrealisedPnl(unrealizedPNL);
        closeRequest.setMainCoinFiatRate(rate);
        closeRequest.setMainCoinSymbol(symbol);
        view.onPositionOrderCompleted(selectedPosition, closeRequest, orderMode, showSummary);
    }

    /**
     * Computes the execution price
     */
    private double computeTriggerPrice() {
        // Starts from the best price if the position has one, else the mark price. In
        // CLOSE_POSITION mode any non-MARKET type uses the limit; TAKE_PROFIT uses the take-profit
        // price for type TAKE_PROFIT and the limit otherwise; STOP_LOSS works the same way. A null
        // order type keeps the best or mark price.
        double executionPrice = selectedPosition.getMarkPrice();
        String orderType = closeRequest.getOrderType();
        if (selectedPosition.hasBestPrices()) {
            executionPrice = selectedPosition.getBestPrice();
        }
        if (orderType != null && orderMode != null) {
            if (orderMode == OrderMode.CLOSE_POSITION) {
                executionPrice = selectedPosition.getMarkPrice();
                if (selectedPosition.hasBestPrices()) {
                    executionPrice = selectedPosition.getBestPrice();
                }
                if (!orderType.equalsIgnoreCase("MARKET")) {
                    executionPrice = closeRequest.getLimit();
                }
            } else if (orderMode == OrderMode.TAKE_PROFIT) {
                executionPrice = orderType.equalsIgnoreCase("TAKE_PROFIT") ? closeRequest.getTakeProfit() : closeRequest.getLimit();
            } else if (orderMode == OrderMode.STOP_LOSS) {
                executionPrice = orderType.equalsIgnoreCase("STOP_LOSS") ? closeRequest.getStopLoss() : closeRequest.getLimit();
            }
        }
        return executionPrice;
    }

    /**
     * Changes the order type to MARKET
     */
    public void selectMarketOrder() {
        // Nothing changes if the request already counts as a market order; otherwise the type name
        // follows the mode.
        if (closeRequest == null || closeRequest.isMarket()) {
            return;
        }
        String marketType = "MARKET";
        if (orderMode != OrderMode.CLOSE_POSITION) {
            if (orderMode == OrderMode.STOP_LOSS) {
                marketType = "STOP_LOSS";
            } else if (orderMode == OrderMode.TAKE_PROFIT) {
                marketType = "TAKE_PROFIT";
            }
        }
        closeRequest.setOrderType(marketType);
        view.onCloseRequestUpdated(closeRequest);
        refreshSummary(true);
    }

    /**
     * Changes the order type to limit
     */
    public void selectLimitOrder() {
        if (closeRequest == null || closeRequest.isLimit()) {
            return;
        }
        // Switching to a limit type resets the limit to the rounded current price, so an earlier
        // edited limit is lost.
        String limitType = "LIMIT";
        if (orderMode != OrderMode.CLOSE_POSITION) {
            if (orderMode == OrderMode.STOP_LOSS) {
                limitType = "STOP_LOSS_LIMIT";
            } else if (orderMode == OrderMode.TAKE_PROFIT) {
                limitType = "TAKE_PROFIT_LIMIT";
            }
        }
        closeRequest.setOrderType(limitType);
        // compute price
        double orderPrice = selectedPosition.getCurrentPrice();
        try {
            // always round to minimum precision
            ExchangeInfoItem info = selectedPosition.getInfoItem();
            if (info != null) {
                // Same integer-tick snapping and decimal rounding as setClosePrice.
                int tickSize = (int) info.getTickSize();
                if (tickSize > 0) {
                    BigDecimal tickBd = new BigDecimal(tickSize).setScale(10, RoundingMode.HALF_DOWN);
                    BigDecimal priceBd = new BigDecimal(orderPrice).setScale(10, RoundingMode.HALF_DOWN);
                    orderPrice = priceBd.divideToIntegralValue(tickBd).multiply(tickBd).doubleValue();
                }
                int decimals = info.getAllowedPriceDecimals();
                // format and re-parse with rounding
                orderPrice = Double.valueOf(FormatUtils.formatDecimalWithPrecision(orderPrice, decimals));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // update
        closeRequest.setLimit(orderPrice);
        view.onCloseRequestUpdated(closeRequest);
        refreshSummary(true);
    }

    /**
     * Changes the trigger type to Mark Price
     */
    public void selectMarkPrice() {
        if (closeRequest == null) {
            return;
        }
        String triggerType = closeRequest.getTriggerType();
        // Only a change of type is saved, becoming the default for later close panels, and it also
        // ends trigger editing.
        if ((triggerType == null || !triggerType.equalsIgnoreCase("MARK_PRICE"))) {
            userSettings.saveTriggerType("MARK_PRICE");
            closeRequest.setTriggerType("MARK_PRICE");
            view.onCloseRequestUpdated(closeRequest);
            // disable
            setEditingMarkPrice(false);
        }
    }

    /**
     * Sets if the mark price trigger is being edited
     *
     * @param value if editing
     */
    public void setEditingMarkPrice(boolean value) {
        // While editingTrigger is set, merge refreshes are skipped and load results are dropped.
        // The three setEditing methods share this flag, so ending any one clears it for all.
        editingTrigger = value;
        if (editingTrigger) {
            String triggerType = closeRequest.getTriggerType();
            // The view is prompted only when the current trigger type is not already MARK_PRICE.
            if (triggerType != null && !triggerType.equalsIgnoreCase("MARK_PRICE")) {
                view.onOrderCloseRequested();
            }
        } else {
            view.onOrderFilled();
        }
    }

    /**
     * Changes the trigger type to Index Price
     */
    public void selectIndexPrice() {
        if (closeRequest == null) {
            return;
        }
        String triggerType = closeRequest.getTriggerType();
        // Only a change of type is saved as the new default and shown.
        if ((triggerType == null || !triggerType.equalsIgnoreCase("INDEX_PRICE"))) {
            userSettings.saveTriggerType("INDEX_PRICE");
            closeRequest.setTriggerType("INDEX_PRICE");
            view.onCloseRequestUpdated(closeRequest);
        }
    }

    /**
     * Sets if the index price trigger is being edited
     *
     * @param value if editing
     */
    public void setEditingIndexPrice(boolean value) {
        // Shares editingTrigger with the other two setEditing methods.
        editingTrigger = value;
        if (editingTrigger) {
            view.onOrderPrinted();
        } else {
            view.onOrderWarning();
        }
    }

    /**
     * Changes the trigger type to Last Price
     */
    public void selectLastPrice() {
        if (closeRequest == null) {
            return;
        }
        String triggerType = closeRequest.getTriggerType();
        // Only a change of type is saved as the new default and shown.
        if ((triggerType == null || !triggerType.equalsIgnoreCase("LAST_PRICE"))) {
            userSettings.saveTriggerType("LAST_PRICE");
            closeRequest.setTriggerType("LAST_PRICE");
            view.onCloseRequestUpdated(closeRequest);
        }
    }

    /**
     * Sets if the last price trigger is being edited
     *
     * @param value if editing
     */
    public void setEditingLastPrice(boolean value) {
        // Shares editingTrigger with the other two setEditing methods.
        editingTrigger = value;
        if (editingTrigger) {
            view.onOrderHide();
        } else {
            view.onOrderStatus();
        }
    }

    /**
     * Step amount up by lot size
     */
    public void stepAmountUp() {
        if (selectedPosition == null) {
            return;
        }
        ExchangeInfoItem info = selectedPosition.getInfoItem();
        if (info != null) {
            double lotSize = info.getLotSize();
            // Steps by the lot size; setAmount caps the result at the position size and applies
            // lot rounding.
            double added = FormatUtils.addSafe(closeRequest.getQuantity(), lotSize);
            setAmount(priceFormat.format(added));
            // update summary
            view.onOrderRetryAll();
        }
    }

    /**
     * Called when a position is pulled
     *
     * @param pulledPosition pulled position (if any)
     */
    public void setPendingPosition(OpenPositionResponse pulledPosition) {
        // save position
        pendingPosition = pulledPosition;
    }

    /**
     * Opens the futures dialog
     */
    public void openFuturesDialog() {
        // Shows the futures dialog on the host's fragment manager, so a host must be set.
        FuturesDialogs.instance.show(host.getSupportFragmentManager(), null, "FUTURES", null);
    }

    /**
     * Asks for confirmation before closing all positions
     */
    public void showCloseAllConfirmation() {
        // The close itself happens only when the view calls onCloseAllConfirmed.
        view.onCloseAllConfirmation(context.getString(R.string.close_all_positions_confirmation_text));
    }

    /**
     * Closes all listed positions
     */
    public void closeAllPositions() {
        // validate before closing
        boolean isBroker = userSettings.isBrokerUser();
        boolean isLoggedIn = userSettings.isBrokerLoggedIn();
        // Broker users who are not logged in get an error before any request.
        if (isBroker && !isLoggedIn) {
            showNotLoggedIn();
            return;
        }
        view.onRefresh();
        // create closing requests
        ArrayList<ClosePositionRequest> closingRequests = new ArrayList<>();
        if (filteredPositions != null) {
            for (OpenPositionResponse position : filteredPositions) {
                // Requests are built only for the filtered positions, so an active search limits
                // what is closed; an empty list is still sent.
                closingRequests.add(new ClosePositionRequest(position));
            }
        }
        // call API to close all positions
        // Every loadPositions call returns early until the callback clears closeAllPending. The
        // broker path never calls back, so it is only set for a direct close.
        closeAllPending = !isBroker;
        orderRepository.closeAllPositions(closingRequests, exchange, new CloseAllPositionsCallback() {
            @Override
            public void onResult(GenericError error) {
                // reset state
                closeAllPending = false;
                if (view == null || destroyed) {
                    return;
                }
                // remove loading
                view.onStart();
                if (error == null) {
                    // After a successful close-all the list fully reloads 1000 ms later.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadPositions(false);
                        }
                    }, 1000L);
                    // show ok
                    String message = context.getString(R.string.close_position_order_ok);
                    view.onOrderCloseSuccess(message);
                } else {
                    String message = context.getString(R.string.close_position_error_text);
                    // Failure is shown through onOrderLabel, not as a warning dialog.
                    view.onOrderLabel(message);
                }
            }
        });
    }

    /**
     * Clears currently selected position
     */
    public void clearPosition() {
        // Only the selected position is cleared; closeRequest stays as it was.
        view.onPositionCleared();
        selectedPosition = null;
    }

    /**
     * Closes all positions after confirmation.
     */
    public void onCloseAllConfirmed() {
        closeAllPositions();
    }

    /**
     * Closes the selected position after confirmation.
     */
    public void onCloseConfirmed() {
        closePosition();
    }

    /**
     * Selects a close order without closing it
     */
    public void selectClosePosition() {
        // closeRequest must exist. isLimit decides the family: a limit-type request becomes LIMIT
        // and any other becomes MARKET.
        orderMode = OrderMode.CLOSE_POSITION;
        if (closeRequest.isLimit()) {
            closeRequest.setOrderType("LIMIT");
        } else {
            closeRequest.setOrderType("MARKET");
        }
        view.onCloseOrderPanel();
    }

    /**
     * Selects a take profit order
     */
    public void selectTakeProfit() {
        orderMode = OrderMode.TAKE_PROFIT;
        if (closeRequest.isLimit()) {
            closeRequest.setOrderType("TAKE_PROFIT_LIMIT");
        } else {
            closeRequest.setOrderType("TAKE_PROFIT");
        }
        // A long take-profit shows ">=" and a short one "<="; with no selected position the short
        // prefix is used.
        boolean isBuy = selectedPosition != null && selectedPosition.isBuy();
        String defaultPrefix = isBuy ? ">=" : "<=";
        view.onOrderIdChanged(defaultPrefix);
    }

    /**
     * Selects a stop loss order
     */
    public void selectStopLoss() {
        orderMode = OrderMode.STOP_LOSS;
        if (closeRequest.isLimit()) {
            closeRequest.setOrderType("STOP_LOSS_LIMIT");
        } else {
            closeRequest.setOrderType("STOP_LOSS");
        }
        boolean isBuy = selectedPosition != null && selectedPosition.isBuy();
        // Stop-loss prefixes are the reverse of take-profit: "<=" for a long, ">=" for a short.
        String defaultPrefix = isBuy ? "<=" : ">=";
        view.onOrderTextChanged(defaultPrefix);
    }

    /**
     * Opens a position in app
     *
     * @param symbol position trading market
     * @param broker position exchange
     */
    public void openInApp(String symbol, String broker) {
        // New routing also passes the presenter's exchange; the old route uses only the position's
        // exchange and market.
        if (useNewRouting) {
            NavigationHelper.openPositionInExchange(host, broker, symbol, exchange);
        } else {
            NavigationHelper.openPositionInApp(host, broker, symbol);
        }
    }

    /**
     * Executed on position selected
     *
     * @param itemSelected selected item
     * @param index        selected position index
     */
    public void openPositionFromList(OpenPositionResponse itemSelected, int index) {
        if (host == null) {
            return;
        }
        // With autoClose the close panel opens directly; otherwise a MainRDActivity host shows the
        // detail itself and any other host gets the stored position and a list screen.
        confirmCheckbox = false;
        if (autoClose) {
            prepareClosePosition(itemSelected, index);
        } else {
            if (host instanceof MainRDActivity) {
                ((MainRDActivity) host).showPositionDetail(itemSelected);
            } else {
                openInHost(itemSelected);
            }
        }
    }

    /**
     * Sends a position to the host
     *
     * @param position position object
     */
    private void openInHost(OpenPositionResponse position) {
        // save entry
        orderRepository.storePosition(position);
        // open activity
        NavigationHelper.openPositionList(host);
    }

    /**
     * Sets shared property
     *
     * @param exchange the exchange to set for all REST calls
     */
    public void setExchange(String exchange) {
        // Used by later loads, candle keys, cancellation and close-all; restart overwrites it with
        // the default unless new routing is on.
        this.exchange = exchange;
    }

    /**
     * Shows the panel
     */
    public void showPanel() {
        view.onShow();
    }

    /**
     * Called when the presenter must be destroyed
     */
    public void onDestroy() {
        // Subscriptions, timers and settings are released before destroyed is set; callbacks that
        // arrive later see destroyed and return.
        tradingRepository.clearSubscriptions();
        orderRepository.release();
        stopRefreshTimer();
        cancelCountdown();
        userSettings.clearSettings();
        destroyed = true;
    }

    /**
     * Search for items
     *
     * @param query the query
     */
    public void search(String query) {
        // Filters locally at once and sets needsFullRefresh, so the next timer tick replaces the
        // list instead of merging.
        searchText = query;
        needsFullRefresh = true;
        filterPositions();
        view.onOrdersUpdated(filteredPositions);
    }

    /**
     * Refreshes buttons
     */
    public void refreshButtons() {
        // Notifies the view, then re-applies the button state from the current flags.
        view.onCancelOrderFinish();
        // refresh view
        updateViewState();
    }

    /**
     * Selects leverage from string
     *
     * @param leverage leverage value
     */
    public void onLeverageSelected(String leverage) {
        updateLeverage(leverage);
    }

    /**
     * Selects leverage from option index
     *
     * @param index index for option
     */
    public void onLeverageOptionSelected(int index) {
        // An index past the end is ignored. "1" is kept as is; any other option loses its "x", so
        // "20x" becomes "20". The value only fills the input and is not applied.
        if (leverageOptions == null || leverageOptions.size() <= index) {
            return;
        }
        String leverageSelected = leverageOptions.get(index);
        String leverageValue = !leverageSelected.equalsIgnoreCase("1") ?
                leverageSelected.replace("x", "") : "1";
        view.onLeverageInput(leverageValue);
    }

    /**
     * Applies leverage to the selected position
     *
     * @param leverageSelected leverage value
     */
    public void updateLeverage(String leverageSelected) {
        if (selectedPosition == null) {
            return;
        }
        // Sends the leverage string with the selected position's market and exchange and the fixed
        // side "LONG".
        view.onLeverageLoading();
        orderRepository.placeOrder(leverageSelected, selectedPosition.getTradingMarket(), selectedPosition.getExchange(),
                "LONG", null, new LeverageUpdateCallback() {
                    @Override
                    public void onResult(GenericError error) {
                        if (view == null || destroyed) {
                            return;
                        }
                        view.onLeverageLoaded();
                        if (error != null) {
                            String errorText;
                            // Error text priority matches showError: connection first, then API
                            // keys, then the server message or a generic text.
                            if (!NetworkMonitor.getInstance(context).isConnected()) {
                                errorText = context.getString(R.string.connection_error);
                            } else if (!tradingRepository.isConnected()) {
                                errorText = context.getString(R.string.update_leverage_api_keys_error_text);
                            } else {
                                errorText = error.getMessage();
                                if (errorText == null || errorText.isEmpty()) {
                                    errorText = context.getString(R.string.update_leverage_generic_error_text);
                                }
                            }
                            view.onLeverageError(errorText);
                        } else {
                            view.onLeverageUpdated();
                            // The stored leverage changes only if the string parses; either way
                            // the list is refreshed.
                            try {
                                leverage = Double.valueOf(leverageSelected);
                                lastLeverage = leverageSelected;
                            } catch (Exception ignored) {
                            }
                            refreshView();
                        }
                    }
                });
    }

    /**
     * Sets leverage input value
     *
     * @param currentValue leverage
     */
    public void setLeverageInput(String currentValue) {
        double value = 0.0;
        try {
            try {
                // When the text parses it is reformatted to at most 2 decimals rounding down, so
                // "10.00" becomes "10"; when it does not, the text is kept and value stays 0.
                value = Double.parseDouble(currentValue);
                DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                format.setRoundingMode(RoundingMode.DOWN);
                format.applyPattern("0.##");
                currentValue = format.format(new BigDecimal(value).setScale(2, RoundingMode.HALF_DOWN));
                view.onLeverageInput(currentValue);
            } catch (NumberFormatException ignored) {
            }
            // A valid value selects its option and becomes the current leverage; an invalid one
            // puts the previous leverage back in the input.
            if (isValidLeverage(currentValue)) {
                view.onRejectOrder();
                selectLeverageOption(value);
                leverage = Double.valueOf(currentValue);
                lastLeverage = currentValue;
            } else {
                currentValue = leverageFormat.format(new BigDecimal(leverage).setScale(2, RoundingMode.HALF_DOWN));
                view.onLeverageInput(currentValue);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks if the given leverage is valid
     *
     * @param value leverage
     * @return value validation
     */
    private boolean isValidLeverage(String value) {
        // Null fails silently, and empty fails with an error. The maximum is read from the last
        // option without its "x", and only when there are at least two options.
        if (value == null) {
            return false;
        }
        if (value.isEmpty()) {
            String error = context.getString(R.string.introduce_leverage_value_error_text);
            view.onLeverageError(error);
            return false;
        }
        double maxLeverage = 0, inputLeverage = 0;
        // the last option holds the maximum leverage
        if (leverageOptions != null && leverageOptions.size() > 1) {
            try {
                maxLeverage = Double.valueOf(leverageOptions.get(leverageOptions.size() - 1).replace("x", ""));
                inputLeverage = Double.valueOf(value);
            } catch (Exception e) {
                inputLeverage = 0;
            }
        }
        // With no usable maximum every value passes, including one whose parse failed. With
        // options ending in "125x", "50" passes, "150" fails with an error showing 125.0, and "-1"
        // fails without a message.
        if (maxLeverage == 0) {
            return true;
        }
        if (inputLeverage >= 0 && inputLeverage <= maxLeverage) {
            return true;
        }
        if (inputLeverage > maxLeverage) {
            String error = String.format(context.getString(R.string.max_leverage_value_error_text), Double.valueOf(maxLeverage));
            view.onLeverageError(error);
        }
        return false;
    }
}
