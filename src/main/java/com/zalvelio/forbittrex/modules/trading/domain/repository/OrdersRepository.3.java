package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import settings.AppSettings;
import app.data.ResponseCache;
import app.util.AnalyticsLogger;
import app.util.AppConstants;
import app.util.ExchangeInfoStore;
import app.util.FormatUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.splash.presentation.ui.SplashActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGExchangeInfoFuturesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookUpdateResponse;
import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import okhttp3.WebSocket;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OrdersRepository {

    private static int maxRetries = 24;
    private static int daysToKeep = 36;

    private Timer refreshTimer2;

    private ConcurrentHashMap tradeMap;
    private Map balanceCache;
    private Map asks;

    private HashMap balanceMap;

    private ArrayList orderHistory;
    private ArrayList pendingOrders;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresUsdcItems;
    private ConcurrentHashMap futUsdcSymbols;
    private Subscription orderSubscription;
    private Subscription balanceSubscription;

    private Subscription tradeSubscription;
    private HashMap enabledMarkets;

    private ExchangeApi futuresApi2;
    private Context context = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat dateLabelFormat = new SimpleDateFormat("MMM dd");

    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    private boolean bookReady = false;
    private boolean isConnected = false;

    private ConcurrentHashMap bidCache;
    private ConcurrentHashMap askCache;

    private WebSocket privateSocket2;

    private long lastRefreshTime;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor prefsEditor = null;

    boolean dirty = false;
    boolean balancesLoaded2 = false;
    private ConcurrentHashMap tickerPrices;

    String activeSymbol = "";

    private boolean paused = false;

    private boolean connected = false;

    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi;

    public class DescendingPriceComparator implements Comparator {

        /**
         * Sorts higher prices first. Equal prices compare as 0, so their order depends on
         * Collections.sort, which is stable.
         */
        @Override
        public int compare(Object book1, Object book2) {
            return compareItems((OrderBookItem) book1, (OrderBookItem) book2);
        }


       public int compareItems(OrderBookItem book1, OrderBookItem book2) {
            if ( book1.getPrice() > book2. getPrice() ){
                return -1;
            }
            else if ( book1.getPrice() < book2. getPrice() ){
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    public class AscendingPriceComparator implements Comparator {

        /**
         * Sorts lower prices first. Equal prices compare as 0.
         */
        @Override
        public int compare(Object book1, Object book2) {
            return compareItems((OrderBookItem) book1, (OrderBookItem) book2);
        }

        public int compareItems(OrderBookItem book1, OrderBookItem book2) {
            if ( book1.getPrice() < book2. getPrice() ){
                return -1;
            }
            else if ( book1.getPrice() > book2. getPrice() ){
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Clears both flags before loading. The socket callback then fetches a REST snapshot only
     * while isLoading reports false. The snapshot is fetched from the public endpoint when the
     * configured market type is FUTURES, and from the signed endpoint otherwise.
     */
    private void fetchOrderBook(String baseAsset, String quoteAsset, String marketType) {
        bookReady = false;
        isConnected = false;

        loadOrderBook(baseAsset, quoteAsset, marketType);
        openSocket(baseAsset, quoteAsset, marketType, success -> {
            // isLoading reads isConnected, which this method has just set to false. A callback
            // that fires after something else sets it to true does nothing.
            if (!isLoading(this)) {
                setTickerReady(this, true);
                String settingsMarketType = AppSettings.getInstance(getAppContext(this)).getTradingMode();
                String symbolKey = getSymbolKey(baseAsset, quoteAsset);
                if (settingsMarketType.equalsIgnoreCase("FUTURES")) {
                    String url = String.format("https://api.bitget.com/api/v2/level2/snapshot?symbol=%1$s", symbolKey);
                    Observable<KUCOrderBookResponse> responseObservable = getApi().getKucoinPublicOrderBook(url);
                    if (responseObservable != null) {
                        responseObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<KUCOrderBookResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // On a failed request every listener gets a null response with a
                                // GenericError, and then the tickers are refreshed.
                                final ArrayList listeners = getOrderBookListeners(OrdersRepository.this);
                                if (listeners != null) {
                                    for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                        listener.onOrderBook(null, new GenericError());
                                    }
                                }
                                refreshTickers(OrdersRepository.this);
                            }

                            @Override
                            public void onNext(KUCOrderBookResponse response) {
                                if (response != null && response.getData() != null) {
                                    Map asks = new HashMap();
                                    Map bids = new HashMap();

                                    if (response.getData() != null && response.getData().getAsks() != null) {
                                        for (ArrayList array : (ArrayList<ArrayList<String>>) response.getData().getAsks()) {
                                            if (array.size() > 1) {
                                                String price = (String) array.get(0);
                                                double amount = Double.valueOf((String) array.get(1));
                                                asks.put(price, amount);
                                            }
                                        }
                                    }

                                    if (response.getData() != null && response.getData().getBids() != null) {
                                        for (ArrayList array : (ArrayList<ArrayList<String>>) response.getData().getBids()) {
                                            if (array.size() > 1) {
                                                String price = (String) array.get(0);
                                                double amount = Double.valueOf((String) array.get(1));
                                                bids.put(price, amount);
                                            }
                                        }
                                    }

                                    if (getPendingUpdates(OrdersRepository.this) != null) {
                                        for (KUCOrderBookUpdateResponse pendingUpdate : (ArrayList<KUCOrderBookUpdateResponse>) getPendingUpdates(OrdersRepository.this)) {
                                            // Updates that arrived before the snapshot are applied
                                            // only when their sequence is newer than the
                                            // snapshot's. Anything at or below the snapshot
                                            // sequence is already contained in it and is skipped.
                                            if (pendingUpdate.getData().getSequence() > response.getData().getSequence()) {
                                                forwardOrderBookUpdate(OrdersRepository.this, pendingUpdate);
                                            }
                                        }
                                    }

                                    // Merging runs after the pending updates are applied. Only
                                    // then is the book marked ready.
                                    mergeBooks(OrdersRepository.this, getBids(OrdersRepository.this), getAsks(OrdersRepository.this));
                                    setBookReady(OrdersRepository.this, true);
                                } else {
                                    // A response with no data is handled the same way as a request
                                    // error.
                                    final ArrayList listeners = getOrderBookListeners(OrdersRepository.this);
                                    if (listeners != null) {
                                        for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                            listener.onOrderBook(null, new GenericError());
                                        }
                                    }
                                    refreshTickers(OrdersRepository.this);
                                }
                            }
                        });
                    }
                } else {
                    String apiKey = AppSettings.getInstance(getAppContext(this)).getApiKey();
                    String secret = AppSettings.getInstance(getAppContext(this)).getApiSecret();
                    String phrase = AppSettings.getInstance(getAppContext(this)).getPassphrase();
                    if (apiKey == null || apiKey.isEmpty() || secret == null || secret.isEmpty() || phrase == null || phrase.isEmpty()) {
                        final ArrayList listeners = getOrderBookListeners(OrdersRepository.this);
                        if (listeners != null) {
                            for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                listener.onOrderBook(null, new GenericError());
                            }
                        }
                    }

                    String serverTime = getServerTimestamp();
                    String symbolParam = "";
                    // The query string is added only for a non-empty symbol key. The signed
                    // payload and the request URL both use symbolParam, so they always carry the
                    // same query.
                    if (symbolKey != null && !symbolKey.isEmpty()) {
                        symbolParam = "?symbol=" + symbolKey;
                    }
                    // The signed string is the timestamp, then the method, then the path with its
                    // query, joined with no separators. Changing the path or query here without
                    // changing the URL gives a signature that does not match the request.
                    String payload = serverTime + "GET/api/v3/market/orderbook/level2" + symbolParam;
                    String signature = signRequest(payload, secret);
                    String orderBookUrl = "https://api.kucoin.com/api/v3/market/orderbook/level2";
                    String url = orderBookUrl + symbolParam;
                    ExchangeApi api = getApiFor(true);
                    Observable<KUCOrderBookResponse> responseObservable = api.getKucoinPrivateOrderBook(apiKey, signature, serverTime, phrase, url);
                    if (responseObservable != null) {
                        responseObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<KUCOrderBookResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                final ArrayList listeners = getOrderBookListeners(OrdersRepository.this);
                                if (listeners != null) {
                                    for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                        listener.onOrderBook(null, new GenericError());
                                    }
                                }
                                refreshTickers(OrdersRepository.this);
                            }

                            @Override
                            public void onNext(KUCOrderBookResponse response) {
                                if (response != null && response.getData() != null) {

                                    if (response.getData() != null && response.getData().getAsks() != null) {
                                        for (ArrayList array : (ArrayList<ArrayList<String>>) response.getData().getAsks()) {
                                            if (array.size() > 1) {
                                                String price = (String) array.get(0);
                                                double amount = Double.valueOf((String) array.get(1));
                                                getBids(OrdersRepository.this).put(price, amount);
                                            }
                                        }
                                    }

                                    if (response.getData() != null && response.getData().getBids() != null) {
                                        for (ArrayList array : (ArrayList<ArrayList<String>>) response.getData().getBids()) {
                                            if (array.size() > 1) {
                                                String price = (String) array.get(0);
                                                double amount = Double.valueOf((String) array.get(1));
                                                getAsks(OrdersRepository.this).put(price, amount);
                                            }
                                        }
                                    }

                                    if (getPendingUpdates(OrdersRepository.this) != null) {
                                        for (KUCOrderBookUpdateResponse pendingUpdate : (ArrayList<KUCOrderBookUpdateResponse>) getPendingUpdates(OrdersRepository.this)) {
                                            // Only buffered updates with a sequence newer than
                                            // this snapshot are replayed. Older ones are already
                                            // reflected in it.
                                            if (pendingUpdate.getData().getSequence() > response.getData().getSequence()) {
                                                forwardOrderBookUpdate(OrdersRepository.this, pendingUpdate);
                                            }
                                        }
                                    }

                                    mergeBooks(OrdersRepository.this, getBids(OrdersRepository.this), getAsks(OrdersRepository.this));
                                    // Ready is set last, after the pending updates and the merge.
                                    setBookReady(OrdersRepository.this, true);
                                } else {
                                    final ArrayList listeners = getOrderBookListeners(OrdersRepository.this);
                                    if (listeners != null) {
                                        for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                            listener.onOrderBook(null, new GenericError());
                                        }
                                    }
                                    refreshTickers(OrdersRepository.this);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    static ConcurrentHashMap getPendingOrderBooks(OrdersRepository ordersRepository) {
        return ordersRepository.tradeMap;
    }

    static void pingSocket(OrdersRepository ordersRepository) {
        ordersRepository.advanceRetryStage();
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Cancels the subscription and clears the buffered updates and both sides of the stored book.
     * It also drops both flags, so the next snapshot starts from empty.
     */
    private void resetSnapshot() {
        if (this.balanceSubscription != null) {
            this.balanceSubscription.unsubscribe();
        }

        this.orderHistory.clear();
        this.balanceCache.clear();
        this.asks.clear();

        bookReady = false;
        isConnected = false;
    }

    static ConcurrentHashMap getExchangeInfoUsdcFutures(OrdersRepository ordersRepository) {
        return ordersRepository.futuresUsdcItems;
    }

    static int getHoursWindow() {
        return maxRetries;
    }

    private void releaseResources() {
    }

    static ConcurrentHashMap getMarketPrices(OrdersRepository ordersRepository) {
        return ordersRepository.futUsdcSymbols;
    }

    static int getSlotCount() {
        return daysToKeep;
    }

    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse response, GenericError error);
    }

    private static OrdersRepository instance;

    private Observable loadExchangeInfo(String symbol, boolean useCache, String marketType) {
        if (useCache) {
            try {
                // the cached file name is chosen the other way round from the bundled asset below
                String fileName = "fapiUSDCExchangeInfo.json";
                if (marketType.equalsIgnoreCase("FUT_USDC")) {
                    fileName = "fapiExchangeInfo.json";
                }
                String data = ResponseCache.getInstance().readCached(fileName);
                if (data == null || data.isEmpty()) {
                    if (marketType.equalsIgnoreCase("FUT_USDC")) {
                        data = FormatUtils.readAssetFile(context, "fapiUSDCExchangeInfo.json");
                    } else {
                        data = FormatUtils.readAssetFile(context, "fapiExchangeInfo.json");
                    }
                }
                // When neither the cache nor the bundled asset gives any data, or the JSON parses
                // to null, this falls through to the API request below.
                if (data != null && !data.isEmpty()) {
                    Type type = new TypeToken<BTGExchangeInfoFuturesResponse>() { }.getType();
                    final BTGExchangeInfoFuturesResponse responseJsonData = new Gson().fromJson(data, type);
                    if (responseJsonData != null) {
                        // A cache hit yields an Observable that emits the parsed response once and
                        // then completes, with no network call.
                        return Observable.create(new Observable.OnSubscribe<BTGExchangeInfoFuturesResponse>() {
                            @Override
                            public void call(Subscriber<? super BTGExchangeInfoFuturesResponse> subscriber) {
                                subscriber.onNext(responseJsonData);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // fall through to the API request
            }
        }

        // connected selects which API client serves the request.
        if (connected) {
            return getActiveApi().getBitgetFuturesExchangeInfo(symbol);
        } else {
            return getApi().getBitgetFuturesExchangeInfo(symbol);
        }
    }

    /**
     * Unsubscribes both subscriptions and empties enabledMarkets. The subscription fields
     * themselves are left in place.
     */
    private void clearSubscriptions() {
        if (tradeSubscription != null) {
            tradeSubscription.unsubscribe();
        }

        if (orderSubscription != null) {
            orderSubscription.unsubscribe();
        }

        enabledMarkets.clear();
    }

    static WebSocket getSocket(OrdersRepository ordersRepository) {
        return ordersRepository.privateSocket2;
    }

    static String signRequest(String param, String secret) {
        return hmacSha256Base64(param, secret);
    }

    /**
     * Returns null for a null symbol or market type, for an unknown market type, or when that
     * market's map has no entry for the symbol.
     */
    private ExchangeInfoItem findExchangeInfo(String symbol, String spotKey) {
        if (symbol != null && spotKey != null) {
            switch (spotKey) {
                case "EXCHANGE":
                    if (exchangeItems.containsKey(symbol)) {
                        return (ExchangeInfoItem) exchangeItems.get(symbol);
                    }
                    break;
                case "FUTURES":
                    if (futuresExchangeInfo.containsKey(symbol)) {
                        return (ExchangeInfoItem) futuresExchangeInfo.get(symbol);
                    }
                    break;
                case "FUT_USDC":
                    if (futuresUsdcItems.containsKey(symbol)) {
                        return (ExchangeInfoItem) futuresUsdcItems.get(symbol);
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    static ConcurrentHashMap getOrderBookIndex(OrdersRepository ordersRepository) {
        return ordersRepository.bidCache;
    }

    /**
     * Builds the display book from price-string to amount maps. Both sides are sorted best price
     * first, each level gets a running cumulative amount, and the same response goes to every
     * registered OrderBookCallback.
     */
    private void publishOrderBook(Map asks, Map bids) {
        OrderBookResponse response = new OrderBookResponse();
        ArrayList orderAsks = new ArrayList();
        ArrayList orderBids = new ArrayList();

        Set set;
        Map.Entry entry;
        String key;
        double value;
        if (asks != null) {
            set = asks.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                value = (Double) entry.getValue();
                // Levels with a zero or negative amount are dropped. A zero amount in the map
                // therefore hides that price level without removing its key.
                if (value > 0) {
                    OrderBookItem item = new OrderBookItem();
                    item.setSymbol(key);
                    // The price is parsed from the map key. A key that is not a number throws
                    // NumberFormatException out of this method.
                    item.setPrice(Double.valueOf(key));
                    item.setAmount(value);
                    orderAsks.add(item);
                }
            }
        }

        if (bids != null) {
            set = bids.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                value = (Double) entry.getValue();
                if (value > 0) {
                    OrderBookItem item = new OrderBookItem();
                    item.setSymbol(key);
                    item.setPrice(Double.valueOf(key));
                    item.setAmount(value);
                    orderBids.add(item);
                }
            }
        }

        // Nothing is published, and no listener is called, unless both sides have at least one
        // level with a positive amount. This also keeps the get(0) calls below from running on an
        // empty list.
        if (orderBids.size() > 0 && orderAsks.size() > 0) {
            Collections.sort(orderAsks, new AscendingPriceComparator());
            Collections.sort(orderBids, new DescendingPriceComparator());

            ArrayList asksSorted = new ArrayList();
            ArrayList bidsSorted = new ArrayList();
            OrderBookItem orderBook;

            // Takes at most 101 bids, indices 0 through 100, or all of them when fewer. With bids
            // 100, 99 and 98 the loop runs i = 0..2 and the running totals are 1, 2 and 3 if each
            // level holds an amount of 1.
            int max = Math.min(orderBids.size() - 1, 100);
            float cumulative = 0;
            for(int i = 0 ; i <= max ; i++) {
                orderBook = (OrderBookItem)orderBids.get(i);
                cumulative += orderBook.getAmount();
                orderBook.setCumulative(cumulative);
                bidsSorted.add(orderBook);
            }

            // The running total was built from the best bid outward. After the reverse, the list
            // runs from the lowest shown bid up to the best one, and the largest cumulative comes
            // first.
            Collections.reverse(bidsSorted);

            double highestBid = ((OrderBookItem)orderBids.get(0)).getPrice();
            // After the reverse, index 0 is the lowest bid that made it into the display, not the
            // best bid.
            double lowestBid = ((OrderBookItem)bidsSorted.get(0)).getPrice();

            // This is the best bid plus the best ask. Halving it gives the mid price.
            double overlap = highestBid + ((OrderBookItem)orderAsks.get(0)).getPrice();
            double average = overlap / 2;
            // This is the distance from the mid price down to the lowest shown bid. With bids down
            // to 98, best bid 100 and best ask 102, the mid is 101 and the spread is 3.
            double spread = average - lowestBid;

            // asks are shown up to the same distance above the mid price as the bids reach below it
            double maxAsk = average + spread;
            cumulative = 0;

            for(int i = 0 ; i < orderAsks.size() - 1 ; i++) {
                orderBook = (OrderBookItem)orderAsks.get(i);
                // Asks are sorted ascending, so the first price past maxAsk ends the loop. In the
                // example maxAsk is 104, so asks at 102 and 104 are kept and one at 105 stops it.
                if (orderBook.getPrice() <= maxAsk) {
                    cumulative += orderBook.getAmount();
                    orderBook.setCumulative(cumulative);
                    asksSorted.add(orderBook);
                } else {
                    break;
                }
            }

            response.setAsks(asksSorted);
            response.setBids(bidsSorted);
            final ArrayList listeners = pendingOrders;
            if (listeners != null) {
                for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                    listener.onOrderBook(response, null);
                }
            }
        }
    }

    /**
     * The bid side of the stored book is held in balanceCache.
     */
    static Map getBids(OrdersRepository ordersRepository) {
        return ordersRepository.balanceCache;
    }

    private void logTradeEvent(String market, String currency, String asset, double q, double p, String side) {

        // A null or unrecognised market is logged as trade_exchange.
        String eventName = "trade_exchange";
        if (market != null && market.equalsIgnoreCase("EXCHANGE")) {
            eventName = "trade_exchange";
        } else if (market != null && market.equalsIgnoreCase("MARGIN")) {
            eventName = "trade_margin";
        } else if (market != null && market.equalsIgnoreCase("FUTURES")) {
            eventName = "trade_futures";
        }

        // The label is asset first, then currency, separated by a hyphen.
        String symbolLabel = asset + "-" + currency;
        Bundle bundle = new Bundle();
        bundle.putString("symbol", symbolLabel);
        bundle.putDouble("amount", q);
        bundle.putDouble("total", p);
        bundle.putString("type", side);
        AnalyticsLogger.logEventInternal(context, eventName, bundle);
    }

    /**
     * The ask side of the stored book is held in asks.
     */
    static Map getAsks(OrdersRepository ordersRepository) {
        return ordersRepository.asks;
    }

    /**
     * The message id is the current time in milliseconds. Send failures are ignored, and a null
     * socket sends nothing.
     */
    private void sendPing(WebSocket socket) {
        if (socket != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", System.currentTimeMillis());
                json.put("type", "ping");
                socket.send(json.toString());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * This reports isConnected.
     */
    static boolean isLoading(OrdersRepository ordersRepository) {
        return ordersRepository.isConnected;
    }

    public static OrdersRepository getDefaultInstance() {
        // Passes a null context. If this is the first call, the instance starts without one until
        // a later getInstance call provides it.
        return getInstance(null);
    }

    private void sendMessage(WebSocket socket, String message) {
        if (socket != null) {
            socket.send(message);
        }
    }

    static boolean isReady(OrdersRepository ordersRepository) {
        return ordersRepository.bookReady;
    }

    /**
     * This is a lazily created single instance. The first call constructs and initializes it, and
     * later calls return the same object whatever context they pass.
     */
    public static OrdersRepository getInstance(Context context) {
        if (instance == null) {
            instance = new OrdersRepository(context);
            instance.context = context;
            instance.initialize();
        }

        // A missing context is filled from any later caller. A SplashActivity context is replaced
        // only by a MainRDActivity one, and in every other case the first context is kept.
        Context currentContext = instance.context;
        if (currentContext == null) {
            instance.context = context;
        } else if (context != null && currentContext instanceof SplashActivity && context instanceof MainRDActivity) {
            instance.context = context;
        }

        return instance;
    }

    private void subscribeTradeOrders(WebSocket socket) {
        if (socket != null) {
            // trade orders
            try {
                JSONObject json = new JSONObject();
                json.put("id", System.currentTimeMillis());
                json.put("type", "subscribe");
                json.put("topic", "/contractMarket/tradeOrders");
                json.put("privateChannel", "true");
                socket.send(json.toString());
            } catch (Exception e) {
                // ignore
            }

            // advanced orders
            try {
                JSONObject json = new JSONObject();
                json.put("id", System.currentTimeMillis());
                json.put("type", "subscribe");
                json.put("topic", "/contractMarket/advancedOrders");
                json.put("privateChannel", "true");
                socket.send(json.toString());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    static Subscription getSnapshotSubscription(OrdersRepository ordersRepository) {
        return ordersRepository.balanceSubscription;
    }

    /**
     * Order book listeners are held in pendingOrders.
     */
    static ArrayList getOrderBookListeners(OrdersRepository ordersRepository) {
        return ordersRepository.pendingOrders;
    }

    private void loadPreferences() {
        if (this.context != null) {
            // Mode 0 is Context.MODE_PRIVATE.
            this.preferences = this.context.getSharedPreferences("trade_prefs.xml", 0);
            if (this.preferences != null) {
                this.prefsEditor = this.preferences.edit();
            }
        } else {
            // Without a context, preferences come from the Application instance and prefsEditor
            // stays null.
            this.preferences = Application.getInstance().getSharedPreferences("trade_prefs.xml", 0);
        }
    }

    /**
     * Buffered order book updates are held in orderHistory.
     */
    static ArrayList getPendingUpdates(OrdersRepository ordersRepository) {
        return ordersRepository.orderHistory;
    }

    private void cacheExchangeInfo(String symbol, ExchangeInfoItem info, String marketType) {
        if (info != null && symbol != null && marketType != null) {
            switch (marketType) {
                case "EXCHANGE":
                    exchangeItems.put(symbol, info);
                    break;
                case "FUTURES":
                    futuresExchangeInfo.put(symbol, info);
                    break;
                case "FUT_USDC":
                    futuresUsdcItems.put(symbol, info);
                    break;
                default:
                    break;
            }
            // An unrecognised market type skips the in-memory maps but still reaches
            // ExchangeInfoStore.
            ExchangeInfoStore.INSTANCE.save(symbol, info, marketType);
        }
    }
}
