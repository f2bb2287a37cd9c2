package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import settings.AccountManager;
import settings.AppSettings;
import app.proxy.BitgetProxyAdapter;
import app.proxy.HttpClientFactory;
import app.proxy.RestClientBuilder;
import app.util.AppConstants;
import utils.CurrencyUtils;
import app.util.Logger;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderFillsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderSocketUpdateResponse;
import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import org.json.JSONObject;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Holds the order sockets for spot ("EXCHANGE") and futures, and turns each order update pushed
 * over them into one OrderDetailResponse for the registered listeners. The constructor is private,
 * so a single instance is kept in the static field.
 */
public class OrdersRepository {

    /**
     * Each order update sent to listeners goes to one of these three methods. Spot updates notify
     * right away. A futures fill notifies only after the recent-fills lookup succeeds.
     */
    public interface OrderDetailCallback {

        void onOrderCanceled(OrderDetailResponse orderDetailResponse);

        void onOrderFilled(OrderDetailResponse orderDetailResponse);

        void onOrderOpened(OrderDetailResponse orderDetailResponse);
    }

    private static int defaultLimit = 24;
    private static int extendedLimit = 36;
    private static OrdersRepository instance;
    private ArrayList openOrders;
    private ArrayList closedOrders;
    private Map openOrdersByMarket;
    private Map closedOrdersByMarket;
    private Timer ordersTimer;
    private TickerResponse lastTicker;
    private Timer tickerTimer;
    private HashMap spotMarkets;
    private HashMap futuresMarkets;
    private ArrayList orderListeners;
    private HashMap pendingOrders;
    private WebSocket spotOrdersSocket;
    private WebSocket futuresOrdersSocket;
    private Subscription tickerSubscription;
    private Subscription spotOrdersSubscription;
    private Subscription futuresOrdersSubscription;
    private HashMap orderSocketConnected;
    private Timer reconnectTimer;
    private String lastMarket;
    private ArrayList markets;
    private ArrayList futuresMarketList;
    private HashMap marketsMap;
    private boolean loading;
    private ConcurrentHashMap openOrdersCache;
    private ConcurrentHashMap closedOrdersCache;
    private ConcurrentHashMap spotBalances;
    private ConcurrentHashMap futuresBalances;
    private ConcurrentHashMap spotExchangeInfo;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap spotTickers;
    private ConcurrentHashMap futuresTickers;
    private long lastUpdateTime;
    private Map spotSymbols;
    private Map futuresSymbols;
    private long serverTimeOffset;
    private Context context = null;
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat shortIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MMM dd");
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String listenKey = null;
    private long lastRequestTime = 0L;
    private ArrayList favoriteMarkets = new ArrayList<>();
    private boolean ordersLoaded = false;
    private boolean historyLoaded = false;
    private long lastTickerTime = 0L;
    private FavoriteItem currentFavorite = null;
    private boolean socketEnabled = false;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;
    boolean spotOrdersSynced = false;
    boolean futuresOrdersSynced = false;
    boolean marginOrdersSynced = false;
    boolean spotHistorySynced = false;
    boolean futuresHistorySynced = false;
    boolean marginHistorySynced = false;
    boolean positionsSynced = false;
    String syncError = "";
    private boolean paused = false;
    private boolean stopped = false;
    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi2;
    private ExchangeApi futuresApi;

    /**
     * Any exception here is recorded and swallowed, so the repository is still built and some
     * ExchangeApi fields may be left null. A failure in the futuresApi setup has its own catch, so
     * exchangeApi and futuresApi2 keep whatever was already assigned.
     */
    private OrdersRepository(Context context) {
        Logger.log("PERFORM-TIME", "OrdersRepository constructor start");

        try {
            Retrofit retrofit = HttpClientFactory.getInstance().getRetrofit();
            boolean usingProxy = AccountManager.getInstance(context).isProxyEnabled();
            // With a proxy in use, the shared factory is rebuilt first so the API is created from
            // the new Retrofit, not from the one fetched above.
            if (usingProxy) {
                HttpClientFactory.getInstance().rebuild();
                exchangeApi = HttpClientFactory.getInstance().getRetrofit().create(ExchangeApi.class);
            } else {
                exchangeApi = retrofit.create(ExchangeApi.class);
            }

            AppSettings appSettings = AppSettings.getInstance();

            // futuresApi2 is only created when the alternative API is enabled; otherwise it stays
            // null.
            if (appSettings.isAlternativeApiEnabled()) {
                futuresApi2 = RestClientBuilder.getInstance().getRetrofit().create(ExchangeApi.class);
            }

            try {
                futuresApi = BitgetProxyAdapter.getInstance().getRetrofit().create(ExchangeApi.class);
            } catch (Exception ex) {

                FirebaseCrashlytics.getInstance().recordException(ex);

                ex.printStackTrace();
            }

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);

            ex.printStackTrace();
        }

        Logger.log("PERFORM-TIME", "OrdersRepository constructor finish");
    }

    /**
     * Static accessors give the anonymous socket handlers below access to private state.
     */
    static ArrayList accessOrderListeners(OrdersRepository repository) {
        return repository.orderListeners;
    }

    /**
     * Cancelling first keeps at most one reconnect pending. The task runs once, 45 seconds (45000
     * ms) after scheduling, and does not repeat.
     */
    private void startReconnectTimer() {
        cancelReconnectTimer();
        (reconnectTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                OrdersRepository.this.reconnectOrderSockets();
            }
        }, 45000L);
    }

    static HashMap accessSocketConnectedMap(OrdersRepository repository) {
        return repository.orderSocketConnected;
    }

    static Subscription accessSpotOrdersSubscription(OrdersRepository repository) {
        return repository.spotOrdersSubscription;
    }

    /**
     * tradingMode is matched ignoring case. "EXCHANGE" opens the spot order socket and "FUTURES"
     * opens the futures one; any other value does nothing. The token goes into the URL query.
     * Exceptions thrown while subscribing are swallowed, so a failed connect leaves the
     * subscription field unchanged.
     */
    private void connectOrderSocket(String endpoint, String token, String tradingMode, OrderDetailCallback callback) {
        if (tradingMode.equalsIgnoreCase("EXCHANGE")) {
            String url = endpoint + "?token=" + token;
            JSONObject subscribeMessage = new JSONObject();
            try {
                // The current time in milliseconds serves as the message id. privateChannel is
                // sent as the string "true", not as a JSON boolean.
                subscribeMessage.put("id", System.currentTimeMillis());
                subscribeMessage.put("type", "subscribe");
                subscribeMessage.put("topic", "/spotMarket/tradeOrders");
                subscribeMessage.put("privateChannel", "true");
            } catch (Exception ignored) {
            }
            // The subscribe text is built once and reused whenever this subscription reports a
            // connect.
            String message = subscribeMessage.toString();
            Request request = new Request.Builder().get().url(url).build();
            // Each connection gets its own client from a new builder, so settings on other clients
            // do not carry over.
            OkHttpClient client = HttpClientFactory.newClientBuilder().build();
            try {
                spotOrdersSubscription = new RxWebSockets(client, request).webSocketObservable().subscribe(new Action1<RxEvent>() {
                    @Override
                    public void call(RxEvent event) {
                        try {
                            // On disconnect the stream is unsubscribed and the mode is marked
                            // disconnected. No reconnect is started from here.
                            if (event instanceof RxEventDisconnected) {
                                if (OrdersRepository.accessSpotOrdersSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.accessSpotOrdersSubscription(OrdersRepository.this).unsubscribe();
                                }
                                // orderSocketConnected is keyed by the tradingMode string exactly
                                // as passed, so the case of the caller's argument matters to
                                // readers of the map.
                                OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                                return;
                            }
                            if (event instanceof RxEventConnected) {
                                OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.TRUE);
                                // The sender must be stored before the subscribe message is sent,
                                // because the send reads the socket back from the field.
                                OrdersRepository.assignSpotOrdersSocket(OrdersRepository.this, ((RxEventConnected) event).sender());
                                OrdersRepository repository = OrdersRepository.this;
                                OrdersRepository.sendSocketMessage(repository, OrdersRepository.accessSpotOrdersSocket(repository), message);
                                return;
                            }
                            if (!(event instanceof RxEventStringMessage)) {
                                return;
                            }
                            String text = ((RxEventStringMessage) event).message();
                            Type responseType = new TypeToken<KUCOrderSocketUpdateResponse>() {}.getType();
                            KUCOrderSocketUpdateResponse response = (KUCOrderSocketUpdateResponse) new Gson().fromJson(text, responseType);

                            if (response != null) {
                                // A server "error" message marks the mode disconnected, but the
                                // subscription stays open.
                                if (response.getType() != null && response.getType().equalsIgnoreCase("error")) {
                                    OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                                    return;
                                }
                                if (response.getType() != null && response.getData() != null
                                        && response.getType().equalsIgnoreCase("message")) {
                                    // Every data message marks the mode connected again, so a
                                    // later valid update undoes an earlier error flag.
                                    OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.TRUE);
                                    KUCOrderSocketUpdateResponse.DataResponseObject data = response.getData();
                                    String symbol = data.getSymbol();
                                    OrderDetailResponse order = new OrderDetailResponse();
                                    order.setOrderId(data.getOrderId());
                                    order.setClientOrderId(data.getClientOid());
                                    order.setTradingMode(tradingMode);
                                    order.setSymbol(symbol);
                                    order.setSide(data.getSide());
                                    double price;
                                    // Price falls back from the order price to the match price,
                                    // then to 0. The same value becomes the average price, and a 0
                                    // here later selects "MARKET".
                                    if (data.getPrice() != null) {
                                        price = Double.valueOf(data.getPrice());
                                    } else if (data.getMatchPrice() != null) {
                                        price = Double.valueOf(data.getMatchPrice());
                                    } else {
                                        price = 0.0;
                                    }
                                    order.setPrice(price);
                                    // A missing size throws here. The outer catch then drops the
                                    // whole update and no listener is called.
                                    order.setQuantity(Double.valueOf(data.getSize()));
                                    // A missing filled size counts as 0 filled.
                                    order.setQuantityFilled(data.getFilledSize() != null ? Double.valueOf(data.getFilledSize()).doubleValue()
                                            : 0.0);
                                    order.setAveragePrice(price);
                                    try {
                                        // socket timestamps are in nanoseconds
                                        order.setOpenedDate(String.valueOf(data.getOrderTime() / 1000000L));
                                        order.setUpdatedDate(String.valueOf(data.getTimestamp() / 1000000L));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    String[] parts;
                                    String baseCurrency;
                                    String quoteCurrency;
                                    // Only a symbol with exactly one dash is split. For example,
                                    // "AAA-BBB" gives currency "AAA" and market "BBB". A null
                                    // symbol, or one with any other number of parts, leaves both
                                    // as empty strings.
                                    if (symbol != null && (parts = symbol.split("-")).length == 2) {
                                        baseCurrency = parts[0];
                                        quoteCurrency = parts[1];
                                    } else {
                                        baseCurrency = "";
                                        quoteCurrency = "";
                                    }
                                    order.setMarket(quoteCurrency);
                                    order.setCurrency(baseCurrency);
                                    // The type depends only on the resolved price: any price above
                                    // 0, including one taken from the match price, gives "LIMIT".
                                    order.setType(price > 0.0 ? "LIMIT" : "MARKET");
                                    order.updateTotal();
                                    String status = data.getType();
                                    if (status != null) {
                                        // Status comes from the data's type field. It is compared
                                        // ignoring case, and a null status produces no callback.
                                        if (status.equalsIgnoreCase("open")) {
                                            order.setOpen(true);
                                            if (OrdersRepository.accessOrderListeners(OrdersRepository.this) != null) {
                                                for (OrderDetailCallback listener : (ArrayList<OrderDetailCallback>) OrdersRepository.accessOrderListeners(OrdersRepository.this)) {
                                                    listener.onOrderOpened(order);
                                                }
                                            }
                                            return;
                                        }
                                        if (status.equalsIgnoreCase("canceled")) {
                                            order.setCanceled(true);
                                            if (OrdersRepository.accessOrderListeners(OrdersRepository.this) != null) {
                                                for (OrderDetailCallback listener : (ArrayList<OrderDetailCallback>) OrdersRepository.accessOrderListeners(OrdersRepository.this)) {
                                                    listener.onOrderCanceled(order);
                                                }
                                            }
                                            return;
                                        }
                                        // "done" and "match" both count as filled. Any other
                                        // status is dropped without a callback, so a partial match
                                        // is also reported through onOrderFilled.
                                        if (!status.equalsIgnoreCase("done") && !status.equalsIgnoreCase("match")) {
                                            return;
                                        }
                                        order.setCanceled(false);
                                        order.setOpen(false);
                                        if (OrdersRepository.accessOrderListeners(OrdersRepository.this) != null) {
                                            for (OrderDetailCallback listener : (ArrayList<OrderDetailCallback>) OrdersRepository.accessOrderListeners(OrdersRepository.this)) {
                                                listener.onOrderFilled(order);
                                            }
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            if (response.getType() != null && response.getType().equalsIgnoreCase("error")) {
                                OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                    }
                });
            } catch (Exception ignored) {
            }
        } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
            String url = endpoint + "?token=" + token;
            Request request = new Request.Builder().get().url(url).build();
            OkHttpClient client = HttpClientFactory.newClientBuilder().build();
            try {
                futuresOrdersSubscription = new RxWebSockets(client, request).webSocketObservable().subscribe(new Action1<RxEvent>() {
                    @Override
                    public void call(RxEvent event) {
                        try {
                            if (event instanceof RxEventDisconnected) {
                                if (OrdersRepository.accessFuturesOrdersSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.accessFuturesOrdersSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                                return;
                            }
                            if (event instanceof RxEventConnected) {
                                OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.TRUE);
                                OrdersRepository.assignFuturesOrdersSocket(OrdersRepository.this, ((RxEventConnected) event).sender());
                                OrdersRepository repository = OrdersRepository.this;
                                OrdersRepository.subscribeFuturesOrders(repository, OrdersRepository.accessFuturesOrdersSocket(repository));
                                return;
                            }
                            if (!(event instanceof RxEventStringMessage)) {
                                return;
                            }
                            String text = ((RxEventStringMessage) event).message();
                            Type responseType = new TypeToken<KUCOrderSocketUpdateResponse>() {}.getType();
                            KUCOrderSocketUpdateResponse response = (KUCOrderSocketUpdateResponse) new Gson().fromJson(text, responseType);

                            if (response != null) {
                                if (response.getType() != null && response.getType().equalsIgnoreCase("error")) {
                                    OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                                    return;
                                }
                                if (response.getType() != null && response.getData() != null
                                        && response.getType().equalsIgnoreCase("message")) {
                                    OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.TRUE);
                                    KUCOrderSocketUpdateResponse.DataResponseObject data = response.getData();
                                    String symbol = data.getSymbol();
                                    // Futures updates need the contract's exchange info. If it is
                                    // not found for the symbol, the update is dropped with no
                                    // callback.
                                    ExchangeInfoItem item = OrdersRepository.findExchangeInfo(OrdersRepository.this, symbol, "FUTURES");
                                    if (item != null) {
                                        boolean inverse = item.isInverse();
                                        long multiplier = item.getMultiplier();
                                        String quoteCurrency = item.getQuoteCurrency();
                                        String baseCurrency = item.getBaseCurrency();
                                        // The displayed currency is the contract currency derived
                                        // from quote, base and multiplier, not the raw base
                                        // currency.
                                        String contractCurrency = OrdersRepository.this.getContractCurrency(quoteCurrency, baseCurrency, multiplier);
                                        if (baseCurrency != null) {
                                            baseCurrency.replace("XBT", "BTC");
                                        }
                                        // "XBT" is shown as "BTC" in both market and currency. A
                                        // null value passes through as null.
                                        String market = quoteCurrency != null ? quoteCurrency.replace("XBT", "BTC") : quoteCurrency;
                                        String currency = contractCurrency != null ? contractCurrency.replace("XBT", "BTC") : contractCurrency;
                                        OrderDetailResponse order = new OrderDetailResponse();
                                        order.setOrderId(data.getOrderId());
                                        order.setClientOrderId(data.getClientOid());
                                        order.setTradingMode(tradingMode);
                                        order.setMarket(market);
                                        order.setCurrency(currency);
                                        order.setSymbol(symbol);
                                        order.setSide(data.getSide());
                                        String status = data.getType();
                                        // Stop orders read their limit price from orderPrice and
                                        // their trigger from stopPrice. Other orders read price,
                                        // and for them the stop price is always 0.
                                        boolean isStop = data.getOrderType() != null && data.getOrderType().equalsIgnoreCase("stop");
                                        double stopPrice;
                                        double price;
                                        if (isStop) {
                                            stopPrice = data.getStopPrice() != null ? Double.valueOf(data.getStopPrice()).doubleValue()
                                                    : 0.0;
                                            if (data.getOrderPrice() != null) {
                                                price = Double.valueOf(data.getOrderPrice());
                                            } else {
                                                price = 0.0;
                                            }
                                        } else {
                                            String limitPrice = data.getPrice();
                                            // An empty price string is treated like a missing one,
                                            // so the order gets price 0 and is typed "MARKET".
                                            if (limitPrice != null && !limitPrice.isEmpty()) {
                                                price = Double.valueOf(data.getPrice());
                                                stopPrice = 0.0;
                                            } else {
                                                stopPrice = 0.0;
                                                price = 0.0;
                                            }
                                        }
                                        order.setPrice(price);
                                        order.setStopPrice(stopPrice);
                                        // As in the spot branch, a missing size throws and the
                                        // update is dropped by the outer catch.
                                        order.setQuantity(Double.valueOf(data.getSize()));
                                        order.setQuantityFilled(data.getFilledSize() != null ? Double.valueOf(data.getFilledSize()).doubleValue() : 0.0);
                                        // The average price starts as the limit price and is
                                        // replaced by the fill price once the fills lookup finds
                                        // this order.
                                        order.setAveragePrice(price);
                                        try {
                                            // order time is in nanoseconds, creation time in milliseconds
                                            long openedTime = data.getOrderTime() / 1000000L;
                                            // Fallback order: orderTime (nanoseconds), then
                                            // createdAt (already milliseconds, so it is not
                                            // divided), then the event timestamp (nanoseconds).
                                            // Each step applies only when the previous one is 0.
                                            if (openedTime == 0L) {
                                                openedTime = data.getCreatedAt();
                                                if (openedTime == 0L) {
                                                    openedTime = data.getTimestamp() / 1000000L;
                                                }
                                            }
                                            order.setOpenedDate(String.valueOf(openedTime));
                                            order.setUpdatedDate(String.valueOf(data.getTimestamp() / 1000000L));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        // Stop plus price above 0 gives "STOP_LOSS_LIMIT", stop
                                        // alone gives "STOP_LOSS", and the same price test picks
                                        // "LIMIT" or "MARKET" for the rest.
                                        order.setType(isStop ? price > 0.0 ? "STOP_LOSS_LIMIT" : "STOP_LOSS"
                                                : price > 0.0 ? "LIMIT" : "MARKET");
                                        order.updateTotal();
                                        String stopDirection = data.getStopDirection();
                                        if (stopDirection != null) {
                                            String stopCondition;
                                            // "down" maps to "<=" and "up" to ">=". Any other
                                            // direction leaves the stop condition unset instead of
                                            // setting it to an empty string.
                                            if (stopDirection.equalsIgnoreCase("down")) {
                                                stopCondition = "<=";
                                            } else if (stopDirection.equalsIgnoreCase("up")) {
                                                stopCondition = ">=";
                                            } else {
                                                stopCondition = "";
                                            }
                                            if (!stopCondition.isEmpty()) {
                                                order.setStopCondition(stopCondition);
                                            }
                                        }
                                        if (status != null) {
                                            if (status.equalsIgnoreCase("open")) {
                                                order.setOpen(true);
                                                if (OrdersRepository.accessOrderListeners(OrdersRepository.this) != null) {
                                                    for (OrderDetailCallback listener : (ArrayList<OrderDetailCallback>) OrdersRepository.accessOrderListeners(OrdersRepository.this)) {
                                                        listener.onOrderOpened(order);
                                                    }
                                                }
                                                return;
                                            }
                                            // Futures accept both "cancel" and "canceled" as a
                                            // cancel. Only "done" and "filled" go on to the fills
                                            // lookup; any other status ends here with no callback.
                                            if (!status.equalsIgnoreCase("cancel") && !status.equalsIgnoreCase("canceled")) {
                                                if (!status.equalsIgnoreCase("done") && !status.equalsIgnoreCase("filled")) {
                                                    return;
                                                }
                                                order.setCanceled(false);
                                                order.setOpen(false);
                                                String apiKey = AppSettings.getInstance(OrdersRepository.accessContext(OrdersRepository.this)).getApiKey();
                                                String apiSecret = AppSettings.getInstance(OrdersRepository.accessContext(OrdersRepository.this)).getApiSecret();
                                                String passphrase = AppSettings.getInstance(OrdersRepository.accessContext(OrdersRepository.this)).getPassphrase();
                                                // The signature is computed over this exact
                                                // timestamp string followed by method and path, so
                                                // the value sent and the value signed must stay the
                                                // same string.
                                                String timestamp = Long.valueOf(System.currentTimeMillis()).toString()
                                                        + OrdersRepository.accessTimeOffset(OrdersRepository.this);
                                                String signature = OrdersRepository.sign(timestamp + "GET/api/v1/recentFills",
                                                        apiSecret);
                                                Observable<KUCFuturesOrderFillsResponse> observable = OrdersRepository.this.getApi(true)
                                                        .getFuturesRecentFills(apiKey, signature, timestamp, passphrase,
                                                        "https://api.bitget.com/api/v2/recentFills");
                                                if (observable != null) {
                                                    // fills arrive shortly after the order update, so the request is delayed
                                                    observable.delaySubscription(1L, TimeUnit.SECONDS)
                                                            .subscribe(new Subscriber<KUCFuturesOrderFillsResponse>() {
                                                        @Override
                                                        public void onNext(KUCFuturesOrderFillsResponse fills) {
                                                            // Fills are scanned in order, and the first one
                                                            // whose order id matches, ignoring case, is used. If
                                                            // none matches, nothing is reported, so such a fill
                                                            // never reaches onOrderFilled.
                                                            String orderId = data.getOrderId();
                                                            if (fills != null && fills.getData() != null) {
                                                                Iterator iterator = fills.getData().iterator();
                                                                KUCFuturesOrderFillsResponse.OrdersResponseObject fill;
                                                                do {
                                                                    if (!iterator.hasNext()) {
                                                                        return;
                                                                    }
                                                                    fill = (KUCFuturesOrderFillsResponse.OrdersResponseObject) iterator.next();
                                                                } while (!fill.getOrderId().equalsIgnoreCase(orderId));
                                                                // A matching fill with a missing size or price
                                                                // throws inside onNext, and then no callback is
                                                                // made.
                                                                double fillSize = Double.valueOf(fill.getSize());
                                                                double fillPrice = Double.valueOf(fill.getPrice());
                                                                // For inverse contracts the executed quantity is
                                                                // taken from the fill size and labelled with the
                                                                // order's normalized currency.
                                                                if (inverse) {
                                                                    String executedCurrency = CurrencyUtils.normalizeCurrency(order.getCurrency());
                                                                    order.setExecutedQuantity(fillSize);
                                                                    order.setExecutedQuantityCurrency(executedCurrency);
                                                                }
                                                                // A fill price of 0 sends no callback. For futures,
                                                                // a fill is reported only through this path.
                                                                if (fillPrice > 0.0) {
                                                                    order.setAveragePrice(fillPrice);
                                                                    if (OrdersRepository.accessOrderListeners(OrdersRepository.this)
                                                                            != null) {
                                                                        for (OrderDetailCallback listener : (ArrayList<OrderDetailCallback>) OrdersRepository.accessOrderListeners(OrdersRepository.this)) {
                                                                            listener.onOrderFilled(order);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onCompleted() {}

                                                        // Errors from the fills request are ignored, so a
                                                        // failed lookup means the fill is never reported for
                                                        // this update.
                                                        @Override
                                                        public void onError(Throwable throwable) {}
                                                    });
                                                }
                                                return;
                                            }
                                            // The cancel callback is sent right away, with no
                                            // fills lookup.
                                            order.setCanceled(true);
                                            if (OrdersRepository.accessOrderListeners(OrdersRepository.this) != null) {
                                                for (OrderDetailCallback listener : (ArrayList<OrderDetailCallback>) OrdersRepository.accessOrderListeners(OrdersRepository.this)) {
                                                    listener.onOrderCanceled(order);
                                                }
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            if (response.getType() != null && response.getType().equalsIgnoreCase("error")) {
                                OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    // A stream error marks this mode disconnected. The subscription field is not
                    // cleared here.
                    @Override
                    public void call(Throwable throwable) {
                        OrdersRepository.accessSocketConnectedMap(OrdersRepository.this).put(tradingMode, Boolean.FALSE);
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }
}
