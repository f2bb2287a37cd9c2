package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import okhttp3.WebSocket;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import settings.AppSettings;
import app.util.Logger;

/**
 * Repository for exchange metadata, tickers and order requests. Lookups are split by trading mode:
 * FUTURES uses futuresExchangeInfo, FUT_USDC uses futuresUsdcItems, and every other mode uses
 * exchangeItems.
 */
public class OrdersRepository {

    private WebSocket privateSocket2;
    private TickerResponse lastTicker;
    private ArrayList pendingOrders;
    private ArrayList orderHistory;
    private Timer refreshTimer;
    boolean dirty = false;
    private ArrayList cachedList;
    private boolean fromCache;
    private Subscription tradeSubscription;
    private long lastRefreshTime;
    private long lastOrderTime;

    private Map asks;
    private Map balanceCache;

    private ArrayList pendingRequests;
    private HashMap cache;
    private HashMap balanceMap;
    private HashMap orderMap;
    private HashMap balanceCache2;

    private Context context = null;
    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi;
    private ExchangeApi futuresApi2;
    private static int maxRetries = 24;

    /**
     * SimpleDateFormat is not thread-safe. These shared instances must not be used by several
     * emitters at once.
     */
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private long lastFetchTime = 0L;
    private ConcurrentHashMap tradeMap;
    private ArrayList eventBuffer = new ArrayList<>();
    private boolean isConnected = false;
    private boolean sessionActive = false;
    private ConcurrentHashMap bidCache;
    private ConcurrentHashMap asksCache;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap futuresUsdcItems;
    private ConcurrentHashMap summaryMap;

    /**
     * Returns 0.0 both when the mode's metadata is not loaded and when the pair is unknown, so
     * callers cannot tell "no data" from "no minimum". A null or empty mode falls back to the
     * trading mode stored in settings.
     */
    public double getMinOrderValue(String symbol, String base, String mode) {
        double result = 0.0;

        if (mode == null || mode.isEmpty()) {
            mode = AppSettings.getInstance(context).getTradingMode();
        }

        String pair = resolveSymbol(symbol, base, mode);

        // Mode names are matched case-insensitively. Any mode other than FUTURES or FUT_USDC,
        // including MARGIN, takes the spot branch.
        if (mode != null && mode.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo == null) {
                return 0.0;
            }

            ExchangeInfoItem item = findExchangeInfo(pair, "FUTURES");

            if (item == null) {
                return 0.0;
            }

            // Only inverse contracts with a contract value of at least 1 count
            if (item.isInverse()) {
                result = Double.valueOf(item.getContractVal());
                if (result >= 1) {

                } else {
                    result = 0.0;
                }
            }
        } else if (mode != null && mode.equalsIgnoreCase("FUT_USDC")) {
            if (futuresUsdcItems == null) {
                return 0.0;
            }

            ExchangeInfoItem item = findExchangeInfo(pair, "FUT_USDC");

            if (item == null) {
                return 0.0;
            }

            if (item.isInverse()) {
                result = Double.valueOf(item.getContractVal());
                if (result >= 1) {

                } else {
                    result = 0.0;
                }
            }
        } else {
            if (exchangeItems == null) {
                return 0.0;
            }

            ExchangeInfoItem item = findExchangeInfo(pair, "EXCHANGE");

            if (item == null) {
                return 0.0;
            }

            // For spot the minimum is the item's minimum units, with no inverse or threshold
            // check.
            result = Double.valueOf(item.getMinUnits());
        }

        return result;
    }

    /**
     * Emits exactly one Pair and then completes, synchronously on the subscribing thread. The
     * error slot is always null. The ticker is null when neither symbol form is in the summary
     * map.
     */
    public Observable getTickerObservable(String pair, String quoteCurrency, String mode) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                emitTicker((Subscriber) o);
            }

            private void emitTicker(Subscriber subscriber) {

                MarketSummaryItem summaryItem = null;

                if (OrdersRepository.getSymbolMap(OrdersRepository.this) != null && pair != null
                        && quoteCurrency != null) {
                    String symbol = OrdersRepository.this.resolveSummarySymbol(pair, quoteCurrency, mode);
                    // Fallback key is a plain upper-case concatenation, e.g. pair "btc" and quote
                    // "usdt" give "BTCUSDT". It is only consulted when the mode-resolved symbol is
                    // absent.
                    String symbolFallback = pair.toUpperCase() + quoteCurrency.toUpperCase();

                    if (OrdersRepository.getSymbolMap(OrdersRepository.this).containsKey(symbol)) {
                        summaryItem = (MarketSummaryItem) OrdersRepository.getSymbolMap(OrdersRepository.this)
                                .get(symbol);
                    } else if (OrdersRepository.getSymbolMap(OrdersRepository.this).containsKey(symbolFallback)) {
                        summaryItem = (MarketSummaryItem) OrdersRepository.getSymbolMap(OrdersRepository.this)
                                .get(symbolFallback);
                    }
                }

                TickerResponse result = null;
                GenericError error = null;

                if (summaryItem != null) {
                    result = new TickerResponse();

                    result.setBid(summaryItem.getBid());
                    result.setAsk(summaryItem.getAsk());
                    result.setLast(summaryItem.getLast());
                    // Percent change is always reported as 0.0 here, whatever the summary holds.
                    result.setPercentChange(0.0);
                }

                subscriber.onNext(new Pair<>(result, error));
                subscriber.onCompleted();
            }
        });
    }

    public Observable placeOrderObservable(
            String orderSide,
            String baseCurrency,
            boolean postOnly,
            boolean reduceOnly,
            String symbol,
            String tradeMode,
            String marginType,
            String orderValue,
            APICredentials credentials,
            String id) {

        return Observable.create(new PlaceOrderOnSubscribe(
                this,
                id,
                credentials,
                symbol,
                tradeMode,
                marginType,
                orderSide,
                baseCurrency));
    }

    public void releaseNow() {
        releaseResources();
    }

    /**
     * A null mode, MARGIN and any unrecognised mode all check exchangeItems. Only FUTURES and
     * FUT_USDC check their own maps. An empty map counts the same as a missing one.
     */
    public boolean hasData(String mode) {
        if (mode == null || !mode.equalsIgnoreCase("FUTURES")) {
            if (mode != null && mode.equalsIgnoreCase("FUT_USDC")) {
                if (futuresUsdcItems == null || futuresUsdcItems.isEmpty()) {
                    return false;
                }
                return true;
            } else if (mode == null || !mode.equalsIgnoreCase("MARGIN")) {

                if (exchangeItems == null || exchangeItems.isEmpty()) {
                    return false;
                }

                return true;
            } else {
                if (exchangeItems == null || exchangeItems.isEmpty()) {
                    return false;
                }

                return true;
            }
        } else {
            if (futuresExchangeInfo == null || futuresExchangeInfo.isEmpty()) {
                return false;
            }

            return true;
        }
    }

    public void requestOrderBook(String exchange, String mode, String symbol, OrderBookCallback callback) {

        // When the list is null the callback is dropped and no fetch starts.
        if (pendingOrders == null) {

        } else {
            // Clearing first keeps only the latest callback. The list then always has size 1, so
            // every call with a list present starts a fetch.
            pendingOrders.clear();
            pendingOrders.add(callback);

            if (pendingOrders.size() == 1) {
                fetchOrderBook(exchange, mode, symbol);
            }
        }
    }

    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse response, GenericError error);
    }

    /**
     * posType must be non-null, because its currencies are read unconditionally. When credentials
     * are null, the key, secret and passphrase stored in settings are used. Stop orders are never
     * included from here.
     */
    public Observable fetchOpenOrders(ExchangeInfoItem posType, APICredentials credentials, String symbol) {
        if (credentials != null) {
            String apiKey = credentials.getApiKey();
            String apiSecret = credentials.getApiSecret();
            String passphrase = credentials.getPassphrase();

            return createOpenOrdersObservable(posType.getBaseCurrency(), posType.getQuoteCurrency(), symbol, apiKey,
                    apiSecret, false, passphrase, "");

        } else {

            String apiKey = AppSettings.getInstance(context).getApiKey();
            String apiSecret = AppSettings.getInstance(context).getApiSecret();
            String passphrase = AppSettings.getInstance(context).getPassphrase();

            return createOpenOrdersObservable(posType.getBaseCurrency(), posType.getQuoteCurrency(), symbol, apiKey,
                    apiSecret, false, passphrase, "");
        }
    }

    public Observable fetchOrderDetail(String orderId, String orderSide, String symbol, boolean includeFuture,
            String market) {
        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();
        String extra = null;

        return createOrderDetailObservable(orderId, orderSide, symbol, includeFuture, market, apiKey, apiSecret,
                passphrase, extra);
    }

    public void resetCaches() {
    }

    /**
     * True only when spot, futures and USDC-futures metadata are all loaded and non-empty.
     */
    public boolean hasAllExchangeData() {
        if (exchangeItems == null || exchangeItems.isEmpty()) {
            return false;
        }

        if (futuresExchangeInfo == null || futuresExchangeInfo.isEmpty()) {
            return false;
        }

        if (futuresUsdcItems == null || futuresUsdcItems.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Mode dispatch and settings fallback match getMinOrderValue. Returns 0 when metadata is
     * missing or the pair is unknown.
     */
    public int getPriceDecimals(String symbol, String base, double price, String mode) {
        int result = 0;

        if (mode == null || mode.isEmpty()) {
            mode = AppSettings.getInstance(context).getTradingMode();
        }

        String pair = resolveSymbol(symbol, base, mode);

        if (mode != null && mode.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo == null) {
                return 0;
            }

            ExchangeInfoItem futuresItem = findExchangeInfo(pair, "FUTURES");
            if (futuresItem != null) {
                result = futuresItem.getAllowedPriceDecimals();
            }
        } else if (mode != null && mode.equalsIgnoreCase("FUT_USDC")) {
            if (futuresUsdcItems == null) {
                return 0;
            }

            ExchangeInfoItem usdcItem = findExchangeInfo(pair, "FUT_USDC");
            if (usdcItem != null) {
                result = usdcItem.getAllowedPriceDecimals();
            }
        } else {
            if (exchangeItems == null) {
                return 0;
            }

            ExchangeInfoItem spotItem = findExchangeInfo(pair, "EXCHANGE");
            if (spotItem != null) {
                result = spotItem.getAllowedPriceDecimals();
            }
        }

        return result;
    }

    public Observable createOpenOrdersObservable(String baseCurrency, String quoteCurrency, String symbol,
            String apiKey, String apiSecret, boolean includeStops, String passphrase, String extra) {

        return Observable.create(
                new OpenOrdersFetcher(this, baseCurrency, quoteCurrency, includeStops, symbol, apiKey, apiSecret,
                        passphrase));

    }

    public Observable createOrderDetailObservable(String exchange, String market, String orderId,
            boolean includeFuture, String mode, String apiKey, String apiSecret, String passphrase,
            String extra) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                emitOrderDetail((Subscriber) o);
            }

            private void emitOrderDetail(Subscriber subscriber) {
                // With no market, emits an empty Pair and completes without any network call.
                if (market == null || market.isEmpty()) {
                    subscriber.onNext(new Pair<>(null, null));
                    subscriber.onCompleted();
                    return;
                }

                String effectiveMode = mode;
                if (effectiveMode == null || effectiveMode.isEmpty()) {
                    effectiveMode = AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this))
                            .getTradingMode();
                }

                // EXCHANGE and MARGIN share the spot order endpoint and response type.
                if (effectiveMode.equalsIgnoreCase("EXCHANGE") || effectiveMode.equalsIgnoreCase("MARGIN")) {

                    // The nonce is string concatenation, not addition. For example, "1000" + "42"
                    // gives "100042". The same nonce string is both signed and sent, so the two
                    // must stay identical.
                    String nonce = Long.valueOf(System.currentTimeMillis()).toString()
                            + OrdersRepository.getLastPollTime(OrdersRepository.this);
                    String cleanId = orderId;
                    boolean isStop = false;
                    // A "STOP" prefix marks a stop order. replace() removes every occurrence, so
                    // "STOPabc" becomes "abc", and the request goes to the stop-order path.
                    if (cleanId.startsWith("STOP")) {
                        cleanId = cleanId.replace("STOP", "");
                        isStop = true;
                    }
                    String path;
                    String relativeUrl;
                    if (isStop) {
                        path = "/api/v1/stop-order/" + cleanId;
                        relativeUrl = "https://api.bitget.com/api/v2/stop-order/" + cleanId;
                    } else {
                        path = "/api/v1/orders/" + cleanId;

                        relativeUrl = "https://api.bitget.com/api/v2/orders/" + cleanId;
                    }

                    // The signed string is nonce, then the method "GET", then the path, in that
                    // order. Changing the order or the method text changes the signature.
                    String payload = nonce + "GET" + path;
                    String signature = signRequest(payload, apiSecret);

                    Observable<KUCOrderDetailResponse> orderObservable = getApi(true)
                            .getOrderDetail(apiKey, signature, nonce, passphrase,
                                    relativeUrl);

                    if (orderObservable != null) {
                        orderObservable.subscribe(new Subscriber<KUCOrderDetailResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable error) {
                                subscriber.onError(error);
                            }

                            @Override
                            public void onNext(KUCOrderDetailResponse response) {
                                OrderDetailResponse orderDetail = null;
                                GenericError error = null;

                                // A missing body or missing data is reported through the error
                                // slot of the Pair, not through onError. The message comes from
                                // the app's string resources.
                                if (response == null || response.getData() == null) {
                                    error = new GenericError();
                                    error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                            .getString(com.zalvelio.forbittrex.R.string.get_detail_order_error));
                                } else {
                                    KUCOrderDetailResponse.OrderDetailResponseObject data = response.getData();

                                    orderDetail = new OrderDetailResponse();
                                    orderDetail.setOrderId(data.getId());
                                    orderDetail.setSide(data.getSide());
                                    orderDetail.setExchange(exchange);
                                    orderDetail.setMarket(market);
                                    orderDetail.setType(data.getType());

                                    double filledQty = Double.valueOf(data.getSize());

                                    // Total and remaining quantity are both set from the order
                                    // size here, without subtracting the dealt size.
                                    orderDetail.setQuantity(filledQty);
                                    orderDetail.setQuantityRemaining(filledQty);

                                    double avgPriceVal = 0.0;
                                    double priceVal = 0.0;

                                    // An empty or missing price leaves both the average and the
                                    // limit price at 0.0.
                                    if (data.getPrice() != null && !data.getPrice().isEmpty()) {
                                        avgPriceVal = Double.valueOf(data.getPrice());
                                        priceVal = Double.valueOf(data.getPrice());
                                    }

                                    double quantity = Double.valueOf(data.getSize());
                                    double total = 0.0;

                                    if (data.getDealFunds() != null && !data.getDealFunds().isEmpty()) {
                                        total = Double.valueOf(data.getDealFunds());
                                    }

                                    double deal = 0.0;
                                    if (data.getDealSize() != null && !data.getDealSize().isEmpty()) {
                                        deal = Double.valueOf(data.getDealSize());
                                    }
                                    // The average price is recomputed only when the order is fully
                                    // dealt. Example: dealFunds 50 and dealSize 2, with size 2,
                                    // give 25. A partially dealt order keeps the limit price as
                                    // its average.
                                    if (deal == quantity && total > 0.0 && deal > 0.0) {
                                        avgPriceVal = total / deal;
                                    }

                                    orderDetail.setAveragePrice(avgPriceVal);
                                    orderDetail.setLimitPrice(priceVal);

                                    try {
                                        // createdAt is used directly as epoch milliseconds. The
                                        // opened and closed dates both get this same value. A
                                        // failure is only printed, and the dates stay unset.
                                        Date d = new Date(data.getCreatedAt());
                                        orderDetail.setOpenedDate(
                                                OrdersRepository.getIsoFormat(OrdersRepository.this).format(d));
                                        orderDetail.setClosedDate(
                                                OrdersRepository.getIsoFormat(OrdersRepository.this).format(d));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String statusStr = data.getStatus();
                                    // The order counts as open when the status is "NEW" (any case)
                                    // or when the active flag is set. The cancelled flag is
                                    // independent of this.
                                    if (statusStr != null && statusStr.equalsIgnoreCase("NEW")) {
                                        orderDetail.setOpen(true);
                                    } else if (data.isActive()) {
                                        orderDetail.setOpen(true);
                                    } else {
                                        orderDetail.setOpen(false);
                                    }

                                    if (data.isCancelled()) {
                                        orderDetail.setCancelled(true);
                                    } else {
                                        orderDetail.setCancelled(false);
                                    }
                                }

                                subscriber.onNext(new Pair<>(orderDetail, error));
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                    }
                } else if (effectiveMode.equalsIgnoreCase("FUTURES")) {

                    // Nonce and "STOP" stripping follow the spot branch, but no stop-order path is
                    // chosen here.
                    String nonce2 = Long.valueOf(System.currentTimeMillis()).toString()
                            + OrdersRepository.getLastPollTime(OrdersRepository.this);
                    String cleanId2 = orderId;

                    if (cleanId2.startsWith("STOP")) {
                        cleanId2 = cleanId2.replace("STOP", "");
                    }
                    String urlPath2 = "/api/v1/orders/" + cleanId2;

                    final String relativeUrl2 = "https://api.bitget.com/api/v2/mix/order/place-order/" + cleanId2;
                    final String payload2 = nonce2 + "GET" + urlPath2;

                    String signature2 = com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
                            .signRequest(payload2,
                                    apiSecret);

                    Observable<KUCFuturesOrderDetailResponse> futureObservable = getApi(true)
                            .getFuturesOrderDetail(apiKey, signature2, nonce2, passphrase, relativeUrl2);

                    if (futureObservable != null) {
                        futureObservable.subscribe(new Subscriber<KUCFuturesOrderDetailResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable error) {
                                subscriber.onError(error);
                            }

                            @Override
                            public void onNext(KUCFuturesOrderDetailResponse response) {
                                OrderDetailResponse orderDetail = null;
                                GenericError error = null;

                                if (response == null || response.getData() == null) {
                                    error = new GenericError();
                                    error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                            .getString(com.zalvelio.forbittrex.R.string.get_detail_order_error));
                                } else {
                                    KUCFuturesOrderDetailResponse.DataResponseObject data = response.getData();

                                    String statusStr = data.getStatus();

                                    orderDetail = new OrderDetailResponse();
                                    orderDetail.setOrderId(data.getId());
                                    orderDetail.setSide(data.getSide());
                                    orderDetail.setExchange(exchange);
                                    orderDetail.setMarket(market);
                                    orderDetail.setType(data.getType());

                                    double filledQty = Double.valueOf(data.getSize());
                                    // Remaining is size minus filled size. Example: size 10 with 4
                                    // filled leaves 6. Double.valueOf throws on a null or
                                    // non-numeric string, and nothing here catches it.
                                    double openQty = filledQty - Double.valueOf(data.getFilledSize());

                                    orderDetail.setQuantity(filledQty);
                                    orderDetail.setQuantityRemaining(openQty);

                                    double filledVal = Double.valueOf(data.getPrice());
                                    double quantity = Double.valueOf(data.getPrice());
                                    double deal = Double.valueOf(data.getSize());
                                    double total = Double.valueOf(data.getFilledValue());
                                    double remaining = Double.valueOf(data.getFilledSize());

                                    // The average is filled value divided by filled size, but only
                                    // when the whole size is filled and both amounts are positive.
                                    // Example: value 300 over 3 of 3 gives 100. Otherwise the
                                    // order price is used.
                                    double avgPrice = (remaining == deal && total > 0 && remaining > 0)
                                            ? (total / remaining)
                                            : filledVal;

                                    orderDetail.setAveragePrice(avgPrice);
                                    orderDetail.setLimitPrice(quantity);

                                    try {
                                        // Creation time is in nanoseconds
                                        long createdAt = Long.valueOf(data.getCreatedAt());
                                        // Nanoseconds to milliseconds: 1,500,000,000 ns /
                                        // 1,000,000 = 1500 ms.
                                        long timestampMs = createdAt / 1000000;
                                        Date d = new Date(timestampMs);
                                        orderDetail.setOpenedDate(
                                                OrdersRepository.getIsoFormat(OrdersRepository.this).format(d));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // A closed date is set only for status "done". Unlike
                                        // createdAt, updatedAt is passed to Date as milliseconds
                                        // without scaling.
                                        if (statusStr != null && statusStr.equalsIgnoreCase("done")) {
                                            long updatedAt = Long.valueOf(data.getUpdatedAt());
                                            Date d = new Date(updatedAt);
                                            orderDetail.setClosedDate(
                                                    OrdersRepository.getIsoFormat(OrdersRepository.this).format(d));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Only status "open" (any case) marks the order open, and no
                                    // active flag is consulted.
                                    if (statusStr != null && statusStr.equalsIgnoreCase("open")) {
                                        orderDetail.setOpen(true);
                                    } else {
                                        orderDetail.setOpen(false);
                                    }

                                    if (data.isCancelled()) {
                                        orderDetail.setCancelled(true);
                                    } else {
                                        orderDetail.setCancelled(false);
                                    }
                                }

                                subscriber.onNext(new Pair<>(orderDetail, error));
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                    }
                }
            }
        });
    }

    /**
     * Does nothing while dirty is set. The stored trading mode is what gets passed as the first
     * argument. Fetching runs on the io scheduler and map updates run on the main thread. Errors
     * and exceptions are swallowed, so the map simply stays as it was.
     */
    public void refreshMarketSummaries() {
        try {
            if (dirty) {
                return;
            }

            String baseCurrency = AppSettings.getInstance(context).getTradingMode();

            observeOrderBook(baseCurrency, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable error) {
                        }

                        @Override
                        public void onNext(Object pairObj) {
                            Pair data = (Pair) pairObj;

                            // A null Pair, a null first element or a null list ends the pass
                            // without touching the map.
                            if (data == null || data.first == null)
                                return;
                            ArrayList summaries = (ArrayList) data.first;
                            if (summaries == null)
                                return;

                            for (Object obj : summaries) {
                                MarketSummaryItem item = (MarketSummaryItem) obj;
                                String pair = item.getSymbol();

                                // Known pair: only the last price of the stored item is updated
                                if (OrdersRepository.getSymbolMap(OrdersRepository.this).containsKey(pair)) {
                                    MarketSummaryItem existing = (MarketSummaryItem) OrdersRepository
                                            .getSymbolMap(OrdersRepository.this).get(pair);

                                    // Known symbols keep their stored object with its bid and ask,
                                    // and only the last price is replaced. Unknown symbols are
                                    // inserted as received.
                                    existing.setLast(item.getLast());

                                    item = existing;
                                }

                                OrdersRepository.getSymbolMap(OrdersRepository.this).put(pair, item);
                            }
                        }
                    });

        } catch (Exception e) {
        }
    }

    /**
     * fromCache holds the stored key-validity flag. Account state is loaded only when that flag is
     * false and both the key and the secret are present and non-empty. The passphrase is not
     * checked.
     */
    public void checkCredentialsLocally() {
        this.fromCache = AppSettings.getInstance(context).areApiKeysValid();

        Logger.log("PERFORM-TIME", "checkIfShouldCheckCredentialsLocally - API Valid: " + fromCache);

        if (!this.fromCache) {
            Logger.log("PERFORM-TIME", "mApiKeysAreValid not valid check locally");

            String apiKey = AppSettings.getInstance(context).getApiKey();
            String apiSecret = AppSettings.getInstance(context).getApiSecret();

            if (apiKey == null || apiKey.isEmpty()) {
                return;
            }

            if (apiSecret == null || apiSecret.isEmpty()) {
                return;
            }

            loadAccountState();

        }
    }

    public int getDecimalsFallback(String symbol, String base, double price) {
        return 0;
    }

    public Observable cancelOrderObservable(
            String baseCurrency,
            String quoteCurrency,
            String orderId,
            String apiKey,
            String apiSecret,
            boolean includeFuture,
            String passphrase,
            String extra) {

        return Observable.create(new CancelOrderOnSubscribe(
                this,
                orderId,
                apiSecret,
                apiKey,
                passphrase));
    }
}
