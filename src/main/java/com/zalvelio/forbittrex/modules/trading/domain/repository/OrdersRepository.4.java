package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSocketInfoResponse;
import app.proxy.HttpClientFactory;
import settings.AccountManager;
import settings.AppSettings;
import app.util.AppConstants;
import app.util.FormatUtils;
import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads order books and account state and keeps a level-2 socket open. The Rx subscribers here
 * observe on the Android main thread, so merges and callbacks run there.
 */
public class OrdersRepository {

    public interface BooleanCallback { void onResult(boolean ready); }

    /**
     * Receives either an order book or an error; on failure this class passes null data with an
     * empty GenericError.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse data, GenericError error);
    }

    private static final String KUCOIN_ENDPOINT = "https://api.bitget.com/api/v2/bullet-public";

    private Map accountMap;
    private Map balanceMapA;

    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private ExchangeApi exchangeApi;
    private ConcurrentHashMap futUsdcSymbols;
    private ExchangeApi futuresApi;

    private ExchangeApi futuresApi2;

    private HashMap balanceCache2;
    private Map balanceCache;
    private ConcurrentHashMap tradeMap;
    private ConcurrentHashMap orderBookMap;
    private HashMap cache;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat dateLabelFormat = new SimpleDateFormat("MMM dd");
    private String exchangeName;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private WebSocket privateSocket;

    private long lastOrderTime;
    private long lastRefreshTime;

    private Context context = null;

    private String token = null;

    private boolean bookReady = false;
    private FavoriteItem favorite = null;
    private SharedPreferences.Editor prefsEditor = null;

    boolean dirty = false;
    boolean fundsLoaded = false;
    boolean balancesLoaded = false;
    boolean accountLoaded = false;
    boolean candlesLoaded = false;
    boolean balancesLoaded2 = false;

    private ArrayList pendingOrders;
    private boolean connected = false;

    /**
     * Loads a one-off order book and merges it through mergeBooks on the main thread. A null or
     * empty marketType falls back to the stored market type. FUTURES uses the unsigned snapshot
     * URL; every other type uses the signed level-2 request.
     */
    private void loadOrderBookSnapshot(String symbol, String market, String marketType) {
        String type = marketType == null || marketType.isEmpty()
                ? AppSettings.getInstance(context).getTradingMode() : marketType;
        String symbolKey = getSymbolKey(symbol, market);
        if (type.equalsIgnoreCase("FUTURES")) {
            String url = String.format("https://api.bitget.com/api/v2/level2/snapshot?symbol=%1$s", symbolKey);
            Observable<KUCOrderBookResponse> snapshotObs = getApi().fetchOrderBookSnapshot(url);
            if (snapshotObs != null) {
                snapshotObs.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<KUCOrderBookResponse>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {}

                        @Override
                        public void onNext(KUCOrderBookResponse resp) {
                            if (resp != null && resp.getData() != null) {
                                Map bids = new HashMap<>();
                                Map asks = new HashMap<>();
                                if (resp.getData().getBids() != null) {
                                    // Each entry is [price, size, ...]. Entries with fewer than
                                    // two elements are skipped, and a repeated price overwrites
                                    // the earlier size. Size is parsed with Double.valueOf, so a
                                    // non-numeric size throws out of onNext.
                                    for (ArrayList entry : (ArrayList<ArrayList>) resp.getData().getBids()) {
                                        if (entry.size() > 1) {
                                            bids.put((String) entry.get(0),
                                                    Double.valueOf((String) entry.get(1)).doubleValue());
                                        }
                                    }
                                }
                                if (resp.getData().getAsks() != null) {
                                    for (ArrayList entry : (ArrayList<ArrayList>) resp.getData().getAsks()) {
                                        if (entry.size() > 1) {
                                            asks.put((String) entry.get(0),
                                                    Double.valueOf((String) entry.get(1)).doubleValue());
                                        }
                                    }
                                }
                                OrdersRepository.mergeBooks(OrdersRepository.this, bids, asks);
                            }
                        }
                    });
            }
        } else {
            // Any exception while reading credentials, signing or building the request ends up
            // here. The load is then dropped without telling the pending callbacks.
            try {
                String apiKey = AppSettings.getInstance(context).getApiKey();
                String apiSecret = AppSettings.getInstance(context).getApiSecret();
                String passphrase = AppSettings.getInstance(context).getPassphrase();
                // All three credentials are required for the signed request. If any is null or
                // empty, no request is sent and each pending callback gets null data with an empty
                // GenericError.
                if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()
                        || passphrase == null || passphrase.isEmpty()) {
                    if (pendingOrders != null) {
                        for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) pendingOrders) {
                            listener.onOrderBook(null, new GenericError());
                        }
                    }
                    return;
                }
                String timestamp = getServerTimestamp();
                String query;
                if (symbolKey != null && !symbolKey.isEmpty()) {
                    query = "?symbol=" + symbolKey;
                } else {
                    query = "";
                }
                // Signed payload: timestamp + method + path + query
                String signature = hmacSha256Base64(timestamp + "GET/api/v3/market/orderbook/level2" + query, apiSecret);
                String url = "https://api.kucoin.com/api/v3/market/orderbook/level2" + query;
                Observable<KUCOrderBookResponse> bookObs = getAuthenticatedApi(true)
                        .fetchOrderBook(apiKey, signature, timestamp, passphrase, url);
                if (bookObs != null) {
                    bookObs.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<KUCOrderBookResponse>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {}

                            @Override
                            public void onNext(KUCOrderBookResponse resp) {
                                if (resp != null && resp.getData() != null) {
                                    Map bids = new HashMap<>();
                                    Map asks = new HashMap<>();
                                    if (resp.getData().getBids() != null) {
                                        for (ArrayList entry : (ArrayList<ArrayList>) resp.getData().getBids()) {
                                            if (entry.size() > 1) {
                                                bids.put((String) entry.get(0),
                                                        Double.valueOf((String) entry.get(1)).doubleValue());
                                            }
                                        }
                                    }
                                    if (resp.getData().getAsks() != null) {
                                        for (ArrayList entry : (ArrayList<ArrayList>) resp.getData().getAsks()) {
                                            if (entry.size() > 1) {
                                                asks.put((String) entry.get(0),
                                                        Double.valueOf((String) entry.get(1)).doubleValue());
                                            }
                                        }
                                    }
                                    OrdersRepository.mergeBooks(OrdersRepository.this, bids, asks);
                                }
                            }
                        });
                }
            } catch (Exception ignored) {}
        }
    }

    static SimpleDateFormat getDateFormat(OrdersRepository it) {
        return it.dateFormat;
    }

    private void loadAccountState() {
        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();

        // Only key and secret are checked here; the passphrase is not required.
        if (apiKey == null || apiKey.isEmpty() ||
            apiSecret == null || apiSecret.isEmpty()) {
            return;
        }

        Observable<Pair<Boolean, GenericError>> balancesObs = loadDefaultTicker();
        if (balancesObs != null) {

            balancesObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Pair<Boolean, GenericError> result) {

                        // A result counts as success only when the value is set and there is no
                        // error; that value goes to the cache. A nonce error starts a resync
                        // instead, and any other error stores false. A null result, or one with
                        // neither value nor error, changes nothing.
                        if (result != null && result.first != null && result.second == null) {
                            OrdersRepository.setFromCache(OrdersRepository.this, result.first);
                            return;
                        }
                        if (result != null && result.second != null) {
                            String errorText = result.second.getMessage();
                            if (errorText.contains("nonce")) {
                                OrdersRepository.triggerStartSync(OrdersRepository.this);
                                return;
                            }
                            OrdersRepository.setFromCache(OrdersRepository.this, false);
                        }
                    }
                });
        }
    }

    private void initApi() {
        // Reset runs before getRetrofit, so the service is created from the factory's state after
        // the reset.
        HttpClientFactory.getInstance().reset();
        exchangeApi = HttpClientFactory.getInstance().getRetrofit().create(ExchangeApi.class);
    }

    /**
     * True while any of the five load flags is still false.
     */
    private boolean hasPendingLoads() {
        return !fundsLoaded || !balancesLoaded || !accountLoaded || !candlesLoaded || !balancesLoaded2;
    }

    /**
     * Fetches a socket token and server list, then opens a socket and subscribes to the level-2
     * topic for the symbol. If type is null or not EXCHANGE, MARGIN or FUTURES, the info request
     * is made with an empty URL.
     */
    private void openSocket(String exchangeName, String symbol, String type, BooleanCallback callback) {
        String url = "";
        if (type != null) {
            if (type.equalsIgnoreCase("EXCHANGE") || type.equalsIgnoreCase("MARGIN") || type.equalsIgnoreCase("FUTURES")) {
                url = KUCOIN_ENDPOINT;
            } else {
                url = "";
            }
        }
        Observable<KUCSocketInfoResponse> obs = getApi().fetchKucoinSocketInfo(url);
        if (obs != null) {
            obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<KUCSocketInfoResponse>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // If the info request fails, every order book listener gets null data with
                        // an empty GenericError, and then tickers are refreshed.
                        if (OrdersRepository.getOrderBookListeners(OrdersRepository.this) != null) {
                            for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) OrdersRepository.getOrderBookListeners(OrdersRepository.this)) {
                                listener.onOrderBook(null, new GenericError());
                            }
                        }
                        OrdersRepository.refreshTickers(OrdersRepository.this);
                    }

                    @Override
                    public void onNext(KUCSocketInfoResponse resp) {
                        // Nothing happens without at least one instance server, and only the first
                        // server is used.
                        if (resp == null || resp.getData() == null || resp.getData().getInstanceServers() == null || resp.getData().getInstanceServers().isEmpty()) return;

                        String socketToken = resp.getData().getToken();
                        String endpoint = ((KUCSocketInfoResponse.InstanceServersResponseObject) resp.getData().getInstanceServers().get(0)).getEndpoint();
                        String wsUrl = endpoint + "?token=" + socketToken;

                        String symbolKey = getSymbolKey(exchangeName, symbol);

                        JSONObject subMsg = new JSONObject();
                        try {
                            // The current time in milliseconds serves as the request id, so each
                            // subscribe message carries a new id.
                            subMsg.put("id", System.currentTimeMillis());
                            subMsg.put("type", "subscribe");

                            // FUTURES subscribes to "/contractMarket/level2:" + symbolKey; every
                            // other type uses "/market/level2:" + symbolKey.
                            if (type.equalsIgnoreCase("FUTURES")) {
                                subMsg.put("topic", "/contractMarket/level2:" + symbolKey);
                            } else {
                                subMsg.put("topic", "/market/level2:" + symbolKey);
                            }

                        } catch (Exception ignored) {}

                        // Kept final so the socket event handler below can send it once connected.
                        final String subscribeMessage = subMsg.toString();

                        Request req = new Request.Builder().get().url(wsUrl).build();

                        // When the proxy is enabled, the socket uses a client built with the
                        // proxy; otherwise it uses the default client.
                        boolean proxyEnabled = AccountManager.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).isProxyEnabled();
                        OkHttpClient httpClient;
                        if (proxyEnabled) {
                            httpClient = HttpClientFactory.proxyClientBuilder().build();
                        } else {
                            httpClient = HttpClientFactory.defaultClient();
                        }

                        try {
                            RxWebSockets rxSockets = new RxWebSockets(httpClient, req);
                            OrdersRepository.setOrderBookSubscription(OrdersRepository.this, rxSockets.webSocketObservable().subscribe(new Action1<RxEvent>() {
                                @Override
                                public void call(RxEvent event) {
                                    try {
                                        // On disconnect only the snapshot subscription is
                                        // cancelled; the socket subscription stored below stays
                                        // set.
                                        if (event instanceof RxEventDisconnected) {
                                            if (OrdersRepository.getSnapshotSubscription(OrdersRepository.this) != null) OrdersRepository.getSnapshotSubscription(OrdersRepository.this).unsubscribe();
                                        } else if (event instanceof RxEventConnected) {
                                            // The sender is stored before the subscribe message
                                            // goes out, because subscribePrivateChannel is given
                                            // the socket read back through getPrivateSocket.
                                            OrdersRepository.setPrivateSocket(OrdersRepository.this, ((RxEventConnected) event).sender());
                                            OrdersRepository.subscribePrivateChannel(OrdersRepository.this, OrdersRepository.getPrivateSocket(OrdersRepository.this), subscribeMessage);
                                        } else if (event instanceof RxEventStringMessage) {
                                            String raw = ((RxEventStringMessage) event).message();
                                            Type respType = new TypeToken<KUCOrderBookUpdateResponse>() {}.getType();
                                            KUCOrderBookUpdateResponse update = new Gson().fromJson(raw, respType);
                                            if (update != null && update.getData() != null) {
                                                // Until the book is marked ready, updates are queued
                                                // instead of applied. The callback fires with true
                                                // for every queued message, not just the first.
                                                if (!OrdersRepository.isReady(OrdersRepository.this)) {
                                                    OrdersRepository.getPendingUpdates(OrdersRepository.this).add(update);
                                                    if (callback != null) callback.onResult(true);
                                                } else {
                                                    // The update is forwarded first, then the stored
                                                    // bids and asks are merged, so the merge sees the
                                                    // book after this update.
                                                    OrdersRepository.forwardOrderBookUpdate(OrdersRepository.this, update);
                                                    OrdersRepository.mergeBooks(OrdersRepository.this, OrdersRepository.getBids(OrdersRepository.this), OrdersRepository.getAsks(OrdersRepository.this));
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {}
                                }
                            }, new Action1<Throwable>() {
                                // Stream errors are swallowed, and the subscription ends without
                                // notifying listeners.
                                @Override
                                public void call(Throwable throwable) {}
                            }));
                        } catch (Exception ignored) {}
                    }
                });
        }
    }

    static boolean isReady2(OrdersRepository it) {
        return it.connected;
    }

    static Map getAsks2(OrdersRepository it) {
        return it.accountMap;
    }

    static Map getBids2(OrdersRepository it) {
        return it.balanceMapA;
    }

    static String getToken(OrdersRepository it) {
        return it.token;
    }

    public Observable fetchOrders() {
        String exchangeName = AppSettings.getInstance(context).getOrdersExchange();
        String symbol = AppSettings.getInstance(context).getOrdersSymbol();
        String type = AppSettings.getInstance(context).getOrdersMarket();

        return observeOrders(exchangeName, symbol, type);
    }

    public Observable observeOrders(String exchangeName, String symbol, String type) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // Never emits; subscribers get no items.
            }
        });
    }

    public Observable observeOrderBook(String exchangeName, boolean updateDb) {
        return loadMarketSummaries(exchangeName, updateDb, false);
    }

    public Observable observeFuturesOrders(boolean isUsdtMargin, APICredentials creds) {
        // The margin value comes from the stored margin mode. The isUsdtMargin argument is passed
        // through separately and does not choose it.
        boolean usdtMargin = AppSettings.getInstance(context).isUsdtMarginMode();
        int marginType = usdtMargin ? AppSettings.getInstance(context).getUsdtMarginValue() : AppSettings.getInstance(context).getCoinMarginValue();
        return subscribeOrdersStream(marginType, usdtMargin, isUsdtMargin, creds);
    }

    public ExchangeInfoItem getSymbolInfo(String exchangeName, String symbol, boolean updateCache) {
        // Passing "" skips the UPUSDT/DOWNUSDT filter in findSymbolInfo.
        return findSymbolInfo(exchangeName, symbol, updateCache, "");
    }

    /**
     * The symbol argument acts as the market type: FUTURES, FUT_USDC, or anything else for
     * EXCHANGE. With updateCache, exchangeName is first mapped through that market's map; without
     * it, exchangeName is looked up as given.
     */
    public ExchangeInfoItem findSymbolInfo(String exchangeName, String symbol, boolean updateCache, String normalized) {
        String tag = null;
        ExchangeInfoItem result = null;
        // This filter runs only for a non-empty normalized value other than "BTG". A normalized
        // exchangeName ending in UPUSDT or DOWNUSDT, such as "ETHUPUSDT", returns null before any
        // lookup.
        if (normalized != null && !normalized.isEmpty() && !normalized.equalsIgnoreCase("BTG") && exchangeName != null) {
            tag = FormatUtils.normalizeSymbol(exchangeName);
            if (tag.toUpperCase().endsWith("UPUSDT") || tag.toUpperCase().endsWith("DOWNUSDT")) {
                return null;
            }
        }
        if (exchangeName != null) {
            if (symbol.equalsIgnoreCase("FUTURES")) {
                if (updateCache) { tag = (String) tradeMap.get(exchangeName); }
                else { tag = exchangeName; }
                result = findExchangeInfo(tag, "FUTURES");
            } else if (symbol.equalsIgnoreCase("FUT_USDC")) {
                if (updateCache) { tag = (String) futUsdcSymbols.get(exchangeName); }
                else { tag = exchangeName; }
                result = findExchangeInfo(tag, "FUT_USDC");
            } else {
                if (updateCache) { tag = (String) orderBookMap.get(exchangeName); }
                else { tag = exchangeName; }
                result = findExchangeInfo(tag, "EXCHANGE");
            }
            // Only with updateCache does a failed lookup fall back to getExchangeInfo; otherwise
            // null is returned.
            if (result == null && updateCache) {
                return getExchangeInfo(exchangeName, symbol);
            }
        }
        return result;
    }

}
