package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import androidx.core.util.Pair;
import app.core.AppState;
import app.core.ResponseCache;
import app.proxy.BitgetProxyAdapter;
import app.proxy.BitgetProxyAdapterV2;
import app.proxy.HttpClientFactory;
import app.proxy.RestClientBuilder;
import app.util.AnalyticsLogger;
import app.util.AppConstants;
import app.util.ExchangeInfoStore;
import app.util.FormatUtils;
import app.util.Logger;
import app.util.MarketStatsStore;
import app.util.OrderConstants;
import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.splash.presentation.ui.SplashActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGCreateOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGExchangeInfoFuturesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSingleAccountResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGHistoryTicksResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummaryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummaryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CloseAllPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIKeyInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCCancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderFillsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCLastTradesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderSocketUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCServerTimeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSocketInfoResponse;
import favorites.FavoritesManager;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import network.NetworkMonitor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import settings.AccountManager;
import settings.AppSettings;
import translation.Translator;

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

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse response, GenericError error);
    }


    public interface OrderStateListener {

    }

    public interface EmptyListener {}

    /**
     * An inner, non-static class, so creating one needs an OrdersRepository instance. Sorts from
     * lowest price to highest.
     */
    public class AscendingPriceComparator implements Comparator {
        public int compare(OrderBookItem o1, OrderBookItem o2) {
            // Explicit comparisons, rather than a subtraction, keep the result within -1..1 with
            // no overflow or rounding. Equal prices return 0, so their relative order depends on
            // the sort being stable.
            return o1.getPrice() < o2.getPrice() ? -1 : (o1.getPrice() > o2.getPrice() ? 1 : 0);
        }

        /**
         * Raw Comparator bridge: every element must be an OrderBookItem, or the cast throws
         * ClassCastException.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return compare((OrderBookItem) o1, (OrderBookItem) o2);
        }
    }

    /**
     * Highest price first, the mirror of AscendingPriceComparator.
     */
    public class DescendingPriceComparator implements Comparator {
        public int compare(OrderBookItem o1, OrderBookItem o2) {
            return o1.getPrice() > o2.getPrice() ? -1 : (o1.getPrice() < o2.getPrice() ? 1 : 0);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((OrderBookItem) o1, (OrderBookItem) o2);
        }
    }

    /**
     * Newest first: an order with creation timestamp 200 sorts before one with 100.
     */
    public class OpenOrderComparator implements Comparator {
        public int compare(OpenOrderResponse o1, OpenOrderResponse o2) {
            return o1.getCreationTS() > o2.getCreationTS() ? -1 : (o1.getCreationTS() < o2.getCreationTS() ? 1 : 0);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((OpenOrderResponse) o1, (OpenOrderResponse) o2);
        }
    }

    /**
     * The same newest-first order as OpenOrderComparator, applied to history entries.
     */
    public class OrderHistoryComparator implements Comparator {
        public int compare(OrderHistoryResponse o1, OrderHistoryResponse o2) {
            return o1.getCreationTS() > o2.getCreationTS() ? -1 : (o1.getCreationTS() < o2.getCreationTS() ? 1 : 0);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((OrderHistoryResponse) o1, (OrderHistoryResponse) o2);
        }
    }

    /**
     * Orders by market currency with String.compareTo, which is case-sensitive, so "BTC" sorts
     * before "btc".
     */
    public class MarketItemComparator implements Comparator {
        public int compare(MarketItem o1, MarketItem o2) {
            // When either currency is null, the first argument is reported as smaller, whichever
            // side held the null.
            if (o1.getMarketCurrency() == null || o2.getMarketCurrency() == null) {
                return -1;
            }
            return o1.getMarketCurrency().compareTo(o2.getMarketCurrency());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((MarketItem) o1, (MarketItem) o2);
        }
    }

    /**
     * Natural String order; a null on either side returns -1, the same rule as
     * MarketItemComparator.
     */
    public class StringComparator implements Comparator {
        public int compare(String o1, String o2) {
            if (o1 == null || o2 == null) {
                return -1;
            }
            return o1.compareTo(o2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }
    }

    public interface ExchangeApi {



        /**
         * For signed KuCoin calls the caller computes the signature and passes the same timestamp
         * it signed. This interface only places those values into headers.
         */
        @GET
        Observable<KUCAPIKeyInfoResponse> getKucoinApiKeyInfo(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCServerTimeResponse> getKucoinServerTime(@Url String url);

        @GET
        @Headers("Accept: application/json")
        Observable<KUCLastTradesResponse> getKucoinLastTrades(@Url String url);

        @GET
        @Headers("Accept: application/json")
        Observable<KUCOrderBookResponse> getKucoinPublicOrderBook(@Url String url);

        /**
         * An unsigned POST with no declared body; Retrofit sends an empty body.
         */
        @POST
        @Headers("Accept: application/json")
        Observable<KUCSocketInfoResponse> fetchKucoinSocketInfo(@Url String url);

        @GET
        Observable<KUCMarginBalanceResponse> getKucoinMarginBalance(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        /** Spot, funding or margin balances (KuCoin account list), chosen by the URL's type. */
        @GET
        Observable<KUCBalanceResponse> getAccounts(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        /** The futures account overview of one margin currency (KuCoin shape). */
        @GET
        Observable<KUCFuturesBalanceResponse> fetchAccountOverview(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCOrderBookResponse> getKucoinPrivateOrderBook(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCOpenOrdersResponse> getKucoinOpenOrders(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );



        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGTickerResponse> getBitgetTicker(@Url String url);

        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGHistoryTicksResponse> getBitgetHistoryTicks(@Url String url);

        @GET
        Observable<BTGExchangeInfoResponse> getBitgetExchangeInfo(@Url String url);

        @GET
        Observable<BTGExchangeInfoFuturesResponse> getBitgetFuturesExchangeInfo(@Url String url);

        /**
         * Signed Bitget calls carry the key, signature, timestamp and passphrase computed by the
         * caller. The static locale header is sent alongside them.
         */
        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGFuturesSingleAccountResponse> getBitgetFuturesSingleAccount(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Url String url
        );

        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGFuturesBalanceResponse> getBitgetFuturesBalance(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Url String url
        );

        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGBalanceResponse> getBitgetBalance(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Url String url
        );

        @GET
        Observable<BTGMarketSummariesResponse> getBitgetMarketSummaries(@Url String url);

        @GET
        Observable<BTGMarketFuturesSummariesResponse> getBitgetFuturesMarketSummaries(@Url String url);

        @Headers("Content-Type: application/json")
        @POST
        Observable<KUCAPIResponseBaseObject> postKucoinSignedBody(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url,
                @Body RequestBody requestBody
        );

        @Headers({"Content-Type: application/json", "locale:en-US"})
        @POST
        Observable<BTGAPIResponseBaseObject> postBitgetSignedBody(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Url String url,
                @Body RequestBody requestBody
        );

        @Headers("Accept: application/json")
        @POST
        Observable<KUCSocketInfoResponse> requestKucoinPrivateSocketInfo(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @DELETE
        @Headers("Content-Type: application/json")
        Observable<KUCCancelAllOrdersResponse> cancelAllKucoinOrders(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        /**
         * The same headers as the other signed Bitget posts, plus X-CHANNEL-API-CODE, which the
         * caller supplies on each call.
         */
        @Headers({"Content-Type: application/json", "locale:en-US"})
        @POST
        Observable<BTGCreateOrderResponse> createBitgetOrder(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Header("X-CHANNEL-API-CODE") String channelApiCode,
                @Url String url,
                @Body RequestBody requestBody
        );

        /**
         * Declared the same as createBitgetOrder; the two differ only in the URL and body the
         * caller passes.
         */
        @Headers({"Content-Type: application/json", "locale:en-US"})
        @POST
        Observable<BTGCreateOrderResponse> createBitgetOrderV2(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Header("X-CHANNEL-API-CODE") String channelApiCode,
                @Url String url,
                @Body RequestBody requestBody
        );

        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGMarketSummaryResponse> getBitgetMarketSummary(@Url String url);

        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGMarketFuturesSummaryResponse> getBitgetFuturesMarketSummary(@Url String url);

        @Headers({"Content-Type: application/json", "locale:en-US"})
        @POST
        Observable<BTGAPIResponseBaseObject> postBitgetAccountRequest(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Url String url,
                @Body RequestBody requestBody
        );

        @Headers({"Content-Type: application/json", "locale:en-US"})
        @POST
        Observable<BTGAPIResponseBaseObject> postBitgetSignedBodyAlt(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Url String url,
                @Body RequestBody requestBody
        );

        @GET
        @Headers({"Content-Type: application/json", "locale:en-US"})
        Observable<BTGFuturesPositionsResponse> getBitgetFuturesPositions(
                @Header("ACCESS-KEY") String accessKey,
                @Header("ACCESS-SIGN") String sign,
                @Header("ACCESS-TIMESTAMP") String timestamp,
                @Header("ACCESS-PASSPHRASE") String passPhraseHeader,
                @Url String url
        );

        @GET
        Observable<KUCFuturesOrderDetailResponse> getKucoinFuturesOrderDetail(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCFuturesOrderHistoryResponse> getKucoinFuturesOrderHistory(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCFuturesOpenOrdersResponse> getKucoinFuturesOpenOrders(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCFuturesOrderFillsResponse> getKucoinFuturesOrderFills(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCOrderDetailResponse> getKucoinOrderDetail(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

        @GET
        Observable<KUCOrderHistoryResponse> getKucoinOrderHistory(
                @Header("KC-API-KEY") String apiKey,
                @Header("KC-API-SIGN") String signature,
                @Header("KC-API-TIMESTAMP") String timestamp,
                @Header("KC-API-PASSPHRASE") String passphrase,
                @Url String url
        );

    }

    private static int defaultLimit = 24;
    private static int extendedLimit = 36;
    private static OrdersRepository instance;
    /** Set once the primary exchange-info request failed and the alternate source was tried. */
    private boolean altSourceUsed = false;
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
    private ArrayList pendingOrders;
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
    boolean loading = false;
    private ConcurrentHashMap openOrdersCache;
    private ConcurrentHashMap closedOrdersCache;
    private ConcurrentHashMap spotBalances;
    private ConcurrentHashMap futuresBalances;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap spotTickers;
    private ConcurrentHashMap futuresTickers;
    private long lastUpdateTime = 0;
    private Map spotSymbols;
    private Map futuresSymbols;
    private long lastRefreshTime = 0L;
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
     * This uses the same pattern as timestampFormat but keeps the default time zone. The quoted
     * 'Z' is only a literal, so the zone never comes from the text.
     */
    private SimpleDateFormat isoFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat dateLabelFormat = new SimpleDateFormat("MMM dd");
    /**
     * initialize() sets this to UTC. Because 'Z' is a literal, the offset comes only from that
     * setting.
     */
    private SimpleDateFormat timestampFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String accountId = null;
    private boolean bookReady = false;
    private boolean isConnected = false;
    private FavoriteItem favorite = null;
    private boolean refreshPending = false;
    private SharedPreferences.Editor prefsEditor = null;
    boolean dirty = false;
    boolean connecting = false;
    boolean fundsLoaded = false;
    boolean balancesLoaded = false;
    boolean accountLoaded = false;
    boolean candlesLoaded = false;
    boolean balancesLoaded2 = false;
    private boolean connected = false;
    private Timer refreshTimer;
    private Timer refreshTimer2;
    private Timer pingTimer;
    private List orderHistory;
    private Map askBook;
    private Map bidBook;
    private ConcurrentHashMap orderBookMap;
    private ConcurrentHashMap tradeMap;
    private ConcurrentHashMap futUsdcSymbols;
    private Map balanceMapA;
    private Map accountMap;
    private WebSocket privateSocket;
    private WebSocket privateSocket2;
    private HashMap balanceMap;
    private long lastOrderTime;
    private HashMap cache;
    private String exchangeName;
    private ConcurrentHashMap futuresUsdcItems;
    private HashMap balanceCache2;
    private ArrayList cachedList;
    private ArrayList historyList;
    private boolean fromCache = false;
    private ConcurrentHashMap balanceCache3;
    private HashMap orderMap;
    private ConcurrentHashMap bidCache;
    private Subscription orderSubscription;
    private Subscription tradeSubscription;
    private Subscription balanceSubscription;
    private static int maxRetries = 24;
    private static int daysToKeep = 36;
    private Map balanceCache;
    private Map asks;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private ConcurrentHashMap askCache;
    private ConcurrentHashMap tickerPrices;
    String activeSymbol = "";
    private static final String KUCOIN_ENDPOINT = "https://api.bitget.com/api/v2/bullet-public";
    private String token = null;
    private ExchangeApi api;
    private ExchangeApi bitgetApi;
    private ExchangeApi bitgetFuturesApi;
    private ArrayList<ExchangeInfoItem> exchangeInfoItems;
    private HashMap<String, ExchangeInfoItem> exchangeInfoMap;
    /**
     * ConcurrentHashMap rejects null keys and null values, so prices without a value cannot be
     * stored as null entries.
     */
    private ConcurrentHashMap<String, Double> lastPrices;
    private ConcurrentHashMap<String, Double> tickers;
    private ConcurrentHashMap orderBooks;
    private ConcurrentHashMap marketHistories;
    private ConcurrentHashMap stopPrices;
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private Map stopPriceAlerts;
    private Map<String,String> stopPriceMarkets;
    private Timer fakeOrdersRemoverTimer;
    private Timer watchTimer;
    private HashMap<String,Long> lastUpdateTimes;
    private HashMap<String,Long> lastRequestTimes;
    private ArrayList<MarketSummaryItem> marketSummaries;
    private boolean tradesLoaded = false;
    private long lastCheckTime = 0L;
    private long lastTickersUpdate;
    private long lastOrdersUpdate;
    private HashMap<String, Integer> retryCounts;
    private ArrayList pendingItems;
    private WebSocket webSocket;
    private WebSocket futuresWebSocket;
    private Subscription tickersSubscription;
    private Subscription ordersSubscription;
    private Subscription tradesSubscription;
    private HashMap webSocketChannels;
    private FavoriteItem selectedFavorite = null;
    boolean webSocketConnected = false;
    boolean futuresWebSocketConnected = false;
    private Map closedOrdersMap;
    private ExchangeApi publicApi;
    private ExchangeApi spotApi;
    private ConcurrentHashMap symbolsMap;
    boolean spotLoaded = false;
    boolean futuresLoaded = false;
    private ArrayList tickerCallbacks;
    private boolean spotSocketConnected = false;
    private boolean futuresSocketConnected = false;
    private Map transactionsMap;
    private Map openOrdersMap;
    private HashMap tickersMap;
    private HashMap orderBooksMap;
    private ArrayList marketsList;
    private HashMap pricesMap;
    private long lastPingTime = 0L;
    private ArrayList currenciesList;
    private HashMap balancesMap;
    private Map positionsMap;
    private ConcurrentHashMap usdcFuturesTickers;
    private Timer spotTimer;
    private Timer futuresTimer;
    private boolean reconnecting = false;
    private WebSocket spotWebSocket;
    private Subscription pingSubscription;
    private HashMap leverageMap;
    private ArrayList pendingRequests;
    private long lastFetchTime = 0L;
    private ArrayList eventBuffer = new ArrayList<>();
    private boolean sessionActive = false;
    private ConcurrentHashMap asksCache;
    private ConcurrentHashMap summaryMap;
    private ConcurrentHashMap positionsCache;
    private HashMap symbolCache;
    private boolean isBookSubscribed = false;
    private boolean initialized = false;
    private boolean ready = false;
    private static int MAX_RETRIES = 24;
    private HashMap enabledMarkets;
    // Last client order id generated with a resync index of 0
    private String lastClientOrderId;
    private ArrayList cachedItems;
    private ConcurrentHashMap ordersCache;
    private ArrayList itemList;
    private HashMap itemMap;
    private Subscription subscription;
    private String cachedText;
    private ArrayList entries;
    private HashMap valuesMap;
    private ConcurrentHashMap cacheMap;
    private ConcurrentHashMap lookupMap;
    private ConcurrentHashMap stateMap;
    private ConcurrentHashMap statusMap;
    private ConcurrentHashMap valueMap;
    private ConcurrentHashMap entryMap;
    private ConcurrentHashMap indexMap;
    private boolean enabled = false;
    boolean updating = false;
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    private String cachedValue = null;
    private long lastTimestamp = 0L;
    private ArrayList items = new ArrayList<>();
    private boolean started = false;
    private ExchangeApi secondaryApi;
    private ExchangeApi alternateApi;


    /**
     * Any exception here is recorded and swallowed, so the repository is still built and some
     * ExchangeApi fields may be left null. A failure in the futuresApi setup has its own catch, so
     * exchangeApi and futuresApi2 keep whatever was already assigned.
     */
    private OrdersRepository(Context context) {
        Logger.log("PERFORM-TIME", "OrdersRepository constructor start");

        try {
            Retrofit retrofit = HttpClientFactory.getInstance().getRetrofit();
            boolean usingProxy = AppState.getInstance().isProxyEnabled();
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
                OrdersRepository.this.reloadData();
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
            OkHttpClient client = HttpClientFactory.createClientBuilder().build();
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
                                sendMessage(OrdersRepository.accessSpotOrdersSocket(repository), message);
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
                                    order.setOrderUuid(data.getOrderId());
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
                                        order.setUpdatedDate(String.valueOf(data.getTs() / 1000000L));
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
                                            order.setIsOpen(true);
                                            if (OrdersRepository.accessOrderListeners(OrdersRepository.this) != null) {
                                                for (OrderDetailCallback listener : (ArrayList<OrderDetailCallback>) OrdersRepository.accessOrderListeners(OrdersRepository.this)) {
                                                    listener.onOrderOpened(order);
                                                }
                                            }
                                            return;
                                        }
                                        if (status.equalsIgnoreCase("canceled")) {
                                            order.setIsCanceled(true);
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
                                        order.setIsCanceled(false);
                                        order.setIsOpen(false);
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
            OkHttpClient client = HttpClientFactory.createClientBuilder().build();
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
                                subscribeTradeOrders(OrdersRepository.accessFuturesOrdersSocket(repository));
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
                                        double multiplier = item.getMultiplier();
                                        String quoteCurrency = item.getQuoteCurrency();
                                        String baseCurrency = item.getBaseCurrency();
                                        // The displayed currency is the contract currency derived
                                        // from quote, base and multiplier, not the raw base
                                        // currency.
                                        String contractCurrency = item.getContractCurrency();
                                        if (baseCurrency != null) {
                                            baseCurrency.replace("XBT", "BTC");
                                        }
                                        // "XBT" is shown as "BTC" in both market and currency. A
                                        // null value passes through as null.
                                        String market = quoteCurrency != null ? quoteCurrency.replace("XBT", "BTC") : quoteCurrency;
                                        String currency = contractCurrency != null ? contractCurrency.replace("XBT", "BTC") : contractCurrency;
                                        OrderDetailResponse order = new OrderDetailResponse();
                                        order.setOrderUuid(data.getOrderId());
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
                                                    openedTime = data.getTs() / 1000000L;
                                                }
                                            }
                                            order.setOpenedDate(String.valueOf(openedTime));
                                            order.setUpdatedDate(String.valueOf(data.getTs() / 1000000L));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        // Stop plus price above 0 gives "STOP_LOSS_LIMIT", stop
                                        // alone gives "STOP_LOSS", and the same price test picks
                                        // "LIMIT" or "MARKET" for the rest.
                                        order.setType(isStop ? price > 0.0 ? "STOP_LOSS_LIMIT" : "STOP_LOSS"
                                                : price > 0.0 ? "LIMIT" : "MARKET");
                                        order.updateTotal();
                                        String stopDirection = data.getStop();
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
                                                order.setStopSign(stopCondition);
                                            }
                                        }
                                        if (status != null) {
                                            if (status.equalsIgnoreCase("open")) {
                                                order.setIsOpen(true);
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
                                                order.setIsCanceled(false);
                                                order.setIsOpen(false);
                                                String apiKey = AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiKey();
                                                String apiSecret = AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiSecret();
                                                String passphrase = AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getPassphrase();
                                                // The signature is computed over this exact
                                                // timestamp string followed by method and path, so
                                                // the value sent and the value signed must stay the
                                                // same string.
                                                String timestamp = getServerTimestamp();
                                                String signature = signRequest(timestamp + "GET/api/v1/recentFills",
                                                        apiSecret);
                                                Observable<KUCFuturesOrderFillsResponse> observable = OrdersRepository.this.selectApi(true)
                                                        .getKucoinFuturesOrderFills(apiKey, signature, timestamp, passphrase,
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
                                                                    String executedCurrency = FormatUtils.normalizeSymbolCurrency(order.getCurrency());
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
                                            order.setIsCanceled(true);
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

    /**
     * A cancelled Timer cannot be scheduled again. Setting the field to null means the next ping
     * timer must be a new instance, and a second call does nothing.
     */
    private void stopPingTimer() {
        if(pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * This skips the local reload while a sync or connection attempt is in progress, so the two
     * never run together.
     */
    private void ensureRefreshed() {
        if(!isSyncRunning() && !connecting) {
            loadExchangeInfoLocally();
        }
    }

    /**
     * Merges the stored "|"-separated history with the current account's entry, keyed by account
     * id. The result is written to the database and saved back as the new history. Any exception
     * silently skips the whole publish, and an entry that fails to parse is dropped.
     */
    private void storeCredentials(APICredentials credentials, KTAPIPermissionsItem permission) {
        if(credentials==null || permission==null){ return; }
        if(AppSettings.getInstance(context).isBrokerStatusEnabled()) {
            try {
                DatabaseReference dbReference = AppSettings.getInstance(context).getBrokerStatusReference();
                if(dbReference!=null) {
                    TreeMap<Double, String> treeMap = new TreeMap<>();
                    String brStatValue = AppSettings.getInstance(context).getBrokerStatusHistory();
                    if(brStatValue!=null) {
                        String[] brStatValueArray = brStatValue.split("\\|");
                        if(brStatValueArray!=null) {
                            for (String brStat : brStatValueArray) {
                                try {
                                    // Only digits and dots are kept. "acn12SptFutReb" gives "12",
                                    // and because it contains "Fut" its key becomes 12.5.
                                    String numericPart = brStat.replaceAll("[^\\d.]", "");
                                    if (FormatUtils.isNumeric(numericPart)) {
                                        double iValue = Double.valueOf(numericPart);
                                        // futures entries sort after the spot entry of the same account
                                        if(brStat.contains("Fut")){
                                            iValue += 0.5;
                                        }
                                        treeMap.put(iValue, brStat);
                                    }
                                }catch (Exception ex){}
                            }
                        }
                    }
                    String value = "";
                    // This key is built the same way the parser builds keys, so put() replaces the
                    // stored entry for this account and futures flag. Spot and futures entries of
                    // one account stay separate (12 vs 12.5).
                    double iValue2 = credentials.getExchangeId();
                    String currValue = "";
                    if(permission.isSpotRead()) {
                        currValue = ""+"Spt";
                    }
                    if(permission.isContractRead()) {
                        currValue += "Fut";
                        iValue2 += 0.5;
                    }
                    boolean reBatEnabled = false;
                    if(permission.isRebateEnabled()) {
                        value = "acn"+credentials.getExchangeId()+currValue+"Reb";
                        reBatEnabled = true;
                    }
                    else{
                        value = "acn"+credentials.getExchangeId()+currValue+"NoReb";
                    }
                    if(!value.isEmpty()) {
                        treeMap.put(iValue2, value);
                    }
                    value = "";
                    // TreeMap iterates in ascending key order, so the joined string is sorted by
                    // account id. For example, "acn7SptNoReb|acn12SptReb|acn12SptFutReb".
                    for (Map.Entry<Double, String> entry : treeMap.entrySet()) {
                        if (!value.isEmpty()) {
                            value += "|";
                        }
                        value += entry.getValue();
                    }
                    dbReference.child("brkStatus").setValue(value);
                    AppSettings.getInstance(context).setBrokerStatusHistory(value);
                    dbReference.child("brkIsNew").setValue(false);

                    // This reflects only the current account's rebate permission, not the merged
                    // history.
                    dbReference.child("brkRbWorking").setValue(reBatEnabled);
                    String now = FormatUtils.currentTimeSeconds();
                    dbReference.child("brkLastUpdate").setValue(now);
                }
            } catch (Exception ex){}
        }
    }

    /**
     * EXCHANGE and MARGIN request BTC/USDT. FUTURES uses a normalized BTC symbol against USDT,
     * FUT_USDC does the same against USDC, and any other mode sends empty strings. If building the
     * request throws, lastTicker keeps its old value.
     */
    private void loadTickerSnapshot() {
        try {
            String tradingMode = AppSettings.getInstance(context).getTradingMode();
            String quote = "USDT";
            String base = "BTC";
            if(!tradingMode.equalsIgnoreCase("EXCHANGE") && !tradingMode.equalsIgnoreCase("MARGIN")) {
                if(tradingMode.equalsIgnoreCase("FUTURES")) {
                    base = FormatUtils.normalizeSymbol("BTC");
                }
                else if(tradingMode.equalsIgnoreCase("FUT_USDC")) {
                    quote = "USDC";
                    base = FormatUtils.normalizeSymbol("BTC");
                }
                else {
                    quote = "";
                    base = "";
                }
            }
            fetchTicker(quote, base, true, tradingMode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Pair>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed or empty fetch clears lastTicker, so a stale ticker does
                            // not survive a failed refresh.
                            lastTicker = null;
                        }

                        @Override
                        public void onNext(Pair tickerResponsePair) {
                            if(tickerResponsePair!=null && tickerResponsePair.first!=null){
                                lastTicker = (TickerResponse) tickerResponsePair.first;
                            }
                            else{
                                lastTicker = null;
                            }
                        }
                    });
        }catch(Exception ex){}

    }


    /**
     * Two update shapes are handled. A single "change" string "key,side,value" goes to the book
     * for side "buy" or "sell"; other sides are ignored. Otherwise, the ask and bid lists of [key,
     * value] pairs are applied. Keys are the raw strings, so "100" and "100.0" are different
     * entries. A value of 0 is stored as 0, not removed. A non-numeric value throws
     * NumberFormatException out of this method.
     */
    private void applyOrderBookUpdate(KUCOrderBookUpdateResponse data) {
        if(data!=null && data.getData()!=null) {
            String change = data.getData().getChange();
            if(change!=null) {
                String[] changeData = change.split(",");
                // "30000.5,buy,0.25" puts 0.25 under "30000.5" in bidBook. Fields after the third
                // are ignored.
                if(changeData.length >=3){
                    String priceValue = changeData[0];
                    String side = changeData[1];
                    double upPrice = Double.valueOf(changeData[2]);
                    if(side!=null) {
                        if (side.equalsIgnoreCase("buy")) {
                            if (bidBook != null) {
                                bidBook.put(priceValue, upPrice);
                            }
                        }
                        else if (side.equalsIgnoreCase("sell")) {
                            if (askBook != null) {
                                askBook.put(priceValue, upPrice);
                            }
                        }
                    }
                }
            }
            else {
                if(askBook!=null) {
                    if (data.getData().getChanges().getAsks() != null) {
                        for (ArrayList iCh : (ArrayList<ArrayList>) data.getData().getChanges().getAsks()) {
                            if(iCh.size() >=2) {
                                String value = (String) iCh.get(0);
                                double upPrice = Double.valueOf((String) iCh.get(1));
                                askBook.put(value, upPrice);
                            }
                        }
                    }
                }
                if(bidBook!=null) {
                    if (data.getData().getChanges().getBids() != null) {
                        for (ArrayList iCh : (ArrayList<ArrayList>) data.getData().getChanges().getBids()) {
                            if(iCh.size() >=2) {
                                String value = (String) iCh.get(0);
                                double upPrice = Double.valueOf((String) iCh.get(1));
                                bidBook.put(value, upPrice);
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * The five flags act as a counter that is set strictly in this order. Once all are true,
     * further calls change nothing.
     */
    private void advanceRetryStage() {
        if (!fundsLoaded) fundsLoaded = true;
        else if (!balancesLoaded) balancesLoaded = true;
        else if (!accountLoaded) accountLoaded = true;
        else if (!candlesLoaded) candlesLoaded = true;
        else if (!balancesLoaded2) balancesLoaded2 = true;
    }

    /**
     * Counts the flags set by advanceRetryStage(). After three calls it returns 3. This relies on
     * flags only ever being set in that order.
     */
    private int getRetryStage() {
        return balancesLoaded2 ? 5 : candlesLoaded ? 4 : accountLoaded ? 3 : balancesLoaded ? 2 : fundsLoaded ? 1 : 0;
    }

    /**
     * With useCached, this tries the response cache, then the bundled asset. An empty string
     * counts as missing. A parsed result is emitted once and then completes. Any parse or read
     * failure falls through to the network request.
     */
    private Observable fetchExchangeInfoObservable(String channel, boolean useCached) {
        if(useCached) {
            String cacheJson = null;
            try {
                cacheJson = ResponseCache.getInstance().get("apiExchangeInfo.json");
                if (cacheJson == null || cacheJson.isEmpty()) {
                    cacheJson = FormatUtils.readAssetFile(context, "apiExchangeInfo.json");
                }
                if (cacheJson != null && !cacheJson.isEmpty()) {
                    Type type = new TypeToken<BTGExchangeInfoResponse>() {}.getType();
                    BTGExchangeInfoResponse ktExchangeModel = new Gson().fromJson(cacheJson, type);
                    if (ktExchangeModel != null) {
                        final BTGExchangeInfoResponse response2 = ktExchangeModel;
                        return Observable.create(new Observable.OnSubscribe<BTGExchangeInfoResponse>() {
                            @Override
                            public void call(Subscriber<? super BTGExchangeInfoResponse> subscriber) {
                                subscriber.onNext(response2);
                                subscriber.onCompleted();
                            }
                        });
                    }

                }
            } catch (Exception ex){}
        }
        // The network call goes through the active API while connected, and through the default
        // API otherwise.
        if (connected) {
            return getActiveApi().getBitgetExchangeInfo(channel);
        } else {
            return getApi().getBitgetExchangeInfo(channel);
        }
    }





    /**
     * The number and date formats are configured here, before anything in this class formats with
     * them.
     */
    private void initialize() {
        Logger.log("PERFORM-TIME", "OrdersRepository init Start");
        cachedList = new ArrayList<>();
        historyList = new ArrayList<>();
        balanceCache2 = new HashMap<>();
        bidCache = new ConcurrentHashMap<>();
        exchangeItems = new ConcurrentHashMap<>();
        futuresExchangeInfo = new ConcurrentHashMap<>();
        futuresUsdcItems = new ConcurrentHashMap<>();
        orderBookMap = new ConcurrentHashMap<>();
        tradeMap = new ConcurrentHashMap<>();
        futUsdcSymbols = new ConcurrentHashMap<>();
        balanceCache3 = new ConcurrentHashMap<>();
        pendingOrders = new ArrayList<>();
        orderHistory = new CopyOnWriteArrayList<>();
        askBook = new ConcurrentHashMap<>();
        bidBook = new ConcurrentHashMap<>();
        balanceMapA = new HashMap<>();
        accountMap = new HashMap<>();
        balanceMap = new HashMap<>();
        fromCache = AppSettings.getInstance(context).areApiKeysValid();
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        decimalFormat.applyPattern("########.##########");
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        lastRefreshTime = 0;
        // Starts from the local timezone offset in milliseconds. For example, +3600 s gives
        // 3600000.
        lastOrderTime = (FormatUtils.getTimezoneOffsetSeconds()*1000);
        cache = new HashMap<>();
        orderListeners = new ArrayList<>();
        orderSocketConnected = new HashMap<>();
        orderMap = new HashMap<>();
        loadPreferences();
        resetCaches();
        loadExchangeInfoLocally();
        resetCaches();
        if(!fromCache) {
            // load the account state once API credentials are stored
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Credentials are read when the runnable runs, one second after init. If
                    // either is missing then, this path never loads the account state.
                    String apiKey = AppSettings.getInstance(context).getApiKey();
                    String apiSecret = AppSettings.getInstance(context).getApiSecret();
                    if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
                        loadAccountState();
                    }
                }
            }, 1000L);

        }
        Logger.log("PERFORM-TIME", "OrdersRepository init Finished");
    }

    /**
     * For each of the two types, this signs a request with the same credentials and asks for
     * private socket info. On success it opens the order stream with the token and the first
     * instance server's endpoint. Errors are ignored, and an empty server list does nothing.
     */
    private void connectSockets() {
        ArrayList<String> types = new ArrayList<>();
        types.add("EXCHANGE");
        types.add("FUTURES");

        for (String type : types) {
            type.equalsIgnoreCase("EXCHANGE");

            String apiKey = AppSettings.getInstance(context).getApiKey();
            String apiSecret = AppSettings.getInstance(context).getApiSecret();
            String passphrase = AppSettings.getInstance(context).getPassphrase();
            String passphrase2 = passphrase;
            String timestamp = getServerTimestamp();
            String method = "POST";
            if (!type.equalsIgnoreCase("EXCHANGE")) {
                type.equalsIgnoreCase("MARGIN");
            }

            // signature for private endpoint
            String requestPath = "/api/v1/bullet-private";
            // The signed text is timestamp, method and path concatenated. For example:
            // "1000POST/api/v1/bullet-private".
            String what = timestamp + method + requestPath;
            String signature = hmacSha256Base64(what, apiSecret);
            Observable<KUCSocketInfoResponse> bulletInfoObservable = selectApi(true)
                    .requestKucoinPrivateSocketInfo(apiKey, signature, timestamp, passphrase2, "https://api.bitget.com/api/v2/bullet-private");
            if (bulletInfoObservable != null) {
                bulletInfoObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<KUCSocketInfoResponse>() {

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(KUCSocketInfoResponse kucSocketInfoResponse) {
                                if (kucSocketInfoResponse != null && kucSocketInfoResponse.getData() != null && kucSocketInfoResponse.getData().getInstanceServers() != null && !kucSocketInfoResponse.getData().getInstanceServers().isEmpty()) {
                                    String connectToken = kucSocketInfoResponse.getData().getToken();
                                    KUCSocketInfoResponse.InstanceServersResponseObject iObject = (KUCSocketInfoResponse.InstanceServersResponseObject) kucSocketInfoResponse.getData().getInstanceServers().get(0);
                                    String websocketUrl = iObject.getEndpoint();
                                    connectOrderSocket(websocketUrl, connectToken, type, null);

                                }
                            }
                        });

            }

        }
    }

    /**
     * Returns the Base64 HMAC-SHA256 of what. A null key, an empty key, or any other failure
     * returns "".
     */
    private static String hmacSha256Base64(String what, String key) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] digest = sha256_HMAC.doFinal(what.getBytes());
            String enc = Base64.encodeToString(digest, Base64.DEFAULT);
            // Base64.DEFAULT adds line breaks and a trailing newline. Removing them leaves the
            // single 44-character line for the 32-byte digest.
            return enc.replace("\n","");
        } catch (Exception e) {
            return "";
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

        loadOrderBookSnapshot(baseAsset, quoteAsset, marketType);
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
                                loadTickerSnapshot();
                            }

                            @Override
                            public void onNext(KUCOrderBookResponse response) {
                                if (response != null && response.getData() != null) {
                                    Map asks = getAsks(OrdersRepository.this);
                                    Map bids = getBids(OrdersRepository.this);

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
                                        for (KUCOrderBookUpdateResponse pendingUpdate : (List<KUCOrderBookUpdateResponse>) getPendingUpdates(OrdersRepository.this)) {
                                            // Updates that arrived before the snapshot are applied
                                            // only when their sequence is newer than the
                                            // snapshot's. Anything at or below the snapshot
                                            // sequence is already contained in it and is skipped.
                                            if (pendingUpdate.getData().getSequenceStart() > response.getData().getSequence()) {
                                                applyOrderBookUpdate(pendingUpdate);
                                            }
                                        }
                                    }

                                    // Merging runs after the pending updates are applied. Only
                                    // then is the book marked ready.
                                    publishOrderBook(getAsks(OrdersRepository.this), getBids(OrdersRepository.this));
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
                                    loadTickerSnapshot();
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
                    ExchangeApi api = selectApi(true);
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
                                loadTickerSnapshot();
                            }

                            @Override
                            public void onNext(KUCOrderBookResponse response) {
                                if (response != null && response.getData() != null) {

                                    if (response.getData() != null && response.getData().getAsks() != null) {
                                        for (ArrayList array : (ArrayList<ArrayList<String>>) response.getData().getAsks()) {
                                            if (array.size() > 1) {
                                                String price = (String) array.get(0);
                                                double amount = Double.valueOf((String) array.get(1));
                                                getAsks(OrdersRepository.this).put(price, amount);
                                            }
                                        }
                                    }

                                    if (response.getData() != null && response.getData().getBids() != null) {
                                        for (ArrayList array : (ArrayList<ArrayList<String>>) response.getData().getBids()) {
                                            if (array.size() > 1) {
                                                String price = (String) array.get(0);
                                                double amount = Double.valueOf((String) array.get(1));
                                                getBids(OrdersRepository.this).put(price, amount);
                                            }
                                        }
                                    }

                                    if (getPendingUpdates(OrdersRepository.this) != null) {
                                        for (KUCOrderBookUpdateResponse pendingUpdate : (List<KUCOrderBookUpdateResponse>) getPendingUpdates(OrdersRepository.this)) {
                                            // Only buffered updates with a sequence newer than
                                            // this snapshot are replayed. Older ones are already
                                            // reflected in it.
                                            if (pendingUpdate.getData().getSequenceStart() > response.getData().getSequence()) {
                                                applyOrderBookUpdate(pendingUpdate);
                                            }
                                        }
                                    }

                                    publishOrderBook(getAsks(OrdersRepository.this), getBids(OrdersRepository.this));
                                    // Ready is set last, after the pending updates and the merge.
                                    setBookReady(OrdersRepository.this, true);
                                } else {
                                    final ArrayList listeners = getOrderBookListeners(OrdersRepository.this);
                                    if (listeners != null) {
                                        for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                            listener.onOrderBook(null, new GenericError());
                                        }
                                    }
                                    loadTickerSnapshot();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    static ConcurrentHashMap getFuturesSymbols(OrdersRepository ordersRepository) {
        return ordersRepository.tradeMap;
    }

    static void pingSocket(OrdersRepository ordersRepository) {
        ordersRepository.advanceRetryStage();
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
        this.bidBook.clear();
        this.askBook.clear();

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

    static ConcurrentHashMap getFutUsdcSymbols(OrdersRepository ordersRepository) {
        return ordersRepository.futUsdcSymbols;
    }

    static int getSlotCount() {
        return daysToKeep;
    }

    private Observable loadExchangeInfo(String symbol, boolean useCache, String marketType) {
        if (useCache) {
            try {
                String fileName = "fapiExchangeInfo.json";
                if (marketType.equalsIgnoreCase("FUT_USDC")) {
                    fileName = "fapiUSDCExchangeInfo.json";
                }
                String data = ResponseCache.getInstance().get(fileName);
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
     * Unsubscribes both subscriptions and empties orderSocketConnected. The subscription fields
     * themselves are left in place.
     */
    private void clearSubscriptions() {
        if (spotOrdersSubscription != null) {
            spotOrdersSubscription.unsubscribe();
        }

        if (futuresOrdersSubscription != null) {
            futuresOrdersSubscription.unsubscribe();
        }

        orderSocketConnected.clear();
    }

    static WebSocket getSocket(OrdersRepository ordersRepository) {
        return ordersRepository.futuresOrdersSocket;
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
     * The bid side of the stored book is held in bidBook.
     */
    static Map getBids(OrdersRepository ordersRepository) {
        return ordersRepository.bidBook;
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
     * The ask side of the stored book is held in askBook.
     */
    static Map getAsks(OrdersRepository ordersRepository) {
        return ordersRepository.askBook;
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
    static List getPendingUpdates(OrdersRepository ordersRepository) {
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
            ExchangeInfoStore.save(symbol, info, marketType);
        }
    }

    /**
     * Loads a one-off order book and merges it through publishOrderBook on the main thread. A null or
     * empty marketType falls back to the stored market type. FUTURES uses the unsigned snapshot
     * URL; every other type uses the signed level-2 request.
     */
    private void loadOrderBookSnapshot(String symbol, String market, String marketType) {
        String type = marketType == null || marketType.isEmpty()
                ? AppSettings.getInstance(context).getTradingMode() : marketType;
        String symbolKey = getSymbolKey(symbol, market);
        if (type.equalsIgnoreCase("FUTURES")) {
            String url = String.format("https://api.bitget.com/api/v2/level2/snapshot?symbol=%1$s", symbolKey);
            Observable<KUCOrderBookResponse> snapshotObs = getApi().getKucoinPublicOrderBook(url);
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
                                publishOrderBook(asks, bids);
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
                Observable<KUCOrderBookResponse> bookObs = selectApi(true)
                        .getKucoinPrivateOrderBook(apiKey, signature, timestamp, passphrase, url);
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
                                    publishOrderBook(asks, bids);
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
                                syncServerTime();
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
                        loadTickerSnapshot();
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
                        boolean proxyEnabled = AppState.getInstance().isProxyEnabled();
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
                                            // goes out, because sendMessage is given
                                            // the socket read back through getPrivateSocket.
                                            OrdersRepository.setPrivateSocket(OrdersRepository.this, ((RxEventConnected) event).sender());
                                            sendMessage(OrdersRepository.getPrivateSocket(OrdersRepository.this), subscribeMessage);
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
                                                    applyOrderBookUpdate(update);
                                                    publishOrderBook(OrdersRepository.getAsks(OrdersRepository.this), OrdersRepository.getBids(OrdersRepository.this));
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
        String type = AppSettings.getInstance(context).getTradingMode();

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


    /**
     * Emits a pair whose second element is always null in this method. With usecache and a
     * non-null market, a non-empty cached list is returned without a request. Otherwise the list
     * is fetched from the futures or spot tickers endpoint and stored under market.
     */
    public Observable<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> loadMarketSummaries(String market, final boolean usecache, boolean reset) {



        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> subscriber) {

                // This runs before the cache check, so it runs on every subscription, including
                // ones answered from the cache.
                ensureRefreshed();

                // Serve cached summaries when allowed
                if (usecache && market != null) {
                    ArrayList<MarketSummaryItem> _items = (ArrayList<MarketSummaryItem>) OrdersRepository.getOrderMap(OrdersRepository.this).get(market);
                    // A cached entry is served only when the key exists and its list is non-empty.
                    // An empty cached list falls through to a fresh request instead of returning
                    // zero items.
                    if (OrdersRepository.getOrderMap(OrdersRepository.this).containsKey(market) && !((ArrayList<MarketSummaryItem>) OrdersRepository.getOrderMap(OrdersRepository.this).get(market)).isEmpty()) {
                        subscriber.onNext(new Pair<>((ArrayList<MarketSummaryItem>) OrdersRepository.getOrderMap(OrdersRepository.this).get(market), null));
                        subscriber.onCompleted();
                        return;
                    }
                }



                if (FormatUtils.isFuturesType(market)) {

                    // Only "FUT_USDC" (any case, e.g. "fut_usdc") selects USDC-FUTURES. Every
                    // other futures market type requests USDT-FUTURES.
                    String urlFutures ="https://api.bitget.com/api/v2/mix/market/tickers?productType=" + (market.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES");


                    Observable<BTGMarketFuturesSummariesResponse> responseObservable = getApi().getBitgetFuturesMarketSummaries(urlFutures);

                    if (responseObservable == null) {

                        // The error carries no Throwable, so onError handlers of this observable
                        // must accept null.
                        subscriber.onError(null);
                    }  else {
                        // Completion is signalled from onNext after the list is emitted, so the
                        // inner onCompleted stays empty. A source that completes without calling
                        // onNext leaves the outer subscriber without onNext, onCompleted or
                        // onError.
                        responseObservable.subscribe(new Subscriber<BTGMarketFuturesSummariesResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(BTGMarketFuturesSummariesResponse response) {

                                // A failed response, or one without data, is reported as
                                // onError(null) rather than as an empty list.
                                if (response != null && response.isSuccess() && response.getData() != null) {
                                    ArrayList<MarketSummaryItem> _out = new ArrayList<MarketSummaryItem>();

                                    String thisMarket = market;


                                    for (BTGMarketFuturesSummariesResponse.TickerResponseObject item : response.getData()) {
                                        // Any exception while building one ticker drops only that
                                        // ticker. For example, Double.valueOf on a null field
                                        // throws NullPointerException and a non-numeric string
                                        // throws NumberFormatException. The loop then moves to the
                                        // next ticker and the list comes out shorter.
                                        try {

                                            ExchangeInfoItem infoItem = OrdersRepository.findExchangeInfo(OrdersRepository.this, item.getSymbol(), thisMarket);

                                            // Tickers with no exchange info for this market are
                                            // skipped before any item is built. The output, the
                                            // cache and MarketStatsStore only ever see symbols
                                            // known to exchange info.
                                            if(null == infoItem)
                                                continue;

                                            MarketSummaryItem msItem = new MarketSummaryItem();

                                            String symbol = item.getSymbol();
                                            long ts = infoItem.getExpireDate();
                                            String prettyTradingMarket = infoItem.getTradingMarket();
                                            String label =infoItem.getMarket();

                                            // "(Perp)" is the default tag and is kept when the
                                            // expire date is 0. It is also kept when date
                                            // formatting throws, because the catch leaves the tag
                                            // unchanged.
                                            String expirationTag = "(Perp)";

                                            // futures expiration info, dated contracts show their expiry date
                                            if (ts != 0)
                                            {
                                                try {
                                                    Date d = new Date(ts/1000);
                                                    expirationTag = "(" + OrdersRepository.getDateLabelFormat(OrdersRepository.this).format(d) + ")";
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }


                                            msItem.setInfoItem(infoItem);

                                            // XBT is rewritten to BTC only in the two display
                                            // names. For example, "XBTUSD" is displayed as
                                            // "BTCUSD", while the market name and currency fields
                                            // below keep the raw value from the exchange info.
                                            if (prettyTradingMarket != null)
                                                prettyTradingMarket = prettyTradingMarket.replace("XBT","BTC");

                                            if (label != null)
                                                label = label.replace("XBT","BTC");


                                            msItem.setMarketName(infoItem.getMarket());
                                            msItem.setPrettyTradingMarket(prettyTradingMarket);
                                            msItem.setPrettyMarket(label);
                                            msItem.setMarketTag(expirationTag);


                                            msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                            msItem.setLow(Double.valueOf(item.getLow24h()));
                                            msItem.setVolume(Double.valueOf(item.getQuoteVolume()));
                                            msItem.setLast(Double.valueOf(item.getLastPr()));
                                            msItem.setBaseVolume(Double.valueOf(item.getBaseVolume()));
                                            msItem.setTimestamp("");
                                            msItem.setTradingMarket(infoItem.getTradingMarket());
                                            msItem.setOpenBuyOrders(0);
                                            msItem.setOpenSellOrders(0);
                                            msItem.setPrevDay(FormatUtils.parseDoubleSafe(item.getOpen24h()));
                                            msItem.setCreated("");
                                            msItem.setCurrency(infoItem.getMarket());
                                            msItem.setCurrencyLong(infoItem.getMarket());
                                            msItem.setTradingMarket(infoItem.getTradingMarket());
                                            msItem.setSymbol(symbol);

                                            msItem.setFiatValue(0.0);

                                            // The ratio is scaled to percent: 0.0125 becomes 1.25.
                                            // The futures paths and the filtered spot path read
                                            // changeUtc24h, while the unfiltered spot path below
                                            // reads change24h.
                                            msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);



                                            msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());


                                            _out.add(msItem);
                                            // Stats are pushed per ticker under the symbol and the
                                            // requested market. Only tickers that made it into the
                                            // output list are recorded.
                                            MarketStatsStore.updateLastPrice(msItem.getSymbol(), msItem.getLast(), thisMarket);
                                            MarketStatsStore.updatePriceChange(msItem.getSymbol(), msItem.getPriceIncrement(), thisMarket);

                                        } catch (Exception e) {
                                        }


                                    }
                                    OrdersRepository.getOrderMap(OrdersRepository.this).put(market, _out);

                                    subscriber.onNext(new Pair<>(_out, null));
                                    subscriber.onCompleted();

                                } else {
                                    subscriber.onError(null);
                                }

                            }
                        });
                    }

                    // Futures handling ends here, so the spot request below is never made for a
                    // futures market type.
                    return;
                }



                // The spot branch ignores the market value for the request and always fetches
                // every spot ticker. Filtering happens only through the exchange info lookup
                // below.
                Observable<BTGMarketSummariesResponse> responseObservable = getApi().getBitgetMarketSummaries("https://api.bitget.com/api/v2/spot/market/tickers");

                if (responseObservable == null) {

                    subscriber.onError(null);
                } else {
                    responseObservable.subscribe(new Subscriber<BTGMarketSummariesResponse>() {
                                                     @Override
                                                     public void onCompleted() {

                                                     }

                                                     @Override
                                                     public void onError(Throwable e) {

                                                         subscriber.onError(e);
                                                     }

                                                     @Override
                                                     public void onNext(BTGMarketSummariesResponse response) {

                                                         if (response != null && response.isSuccess() && response.getData() != null) {
                                                             ArrayList<MarketSummaryItem> _out = new ArrayList<MarketSummaryItem>();

                                                             String thisMarket = market;


                                                             for (BTGMarketSummariesResponse.TickerResponseObject item : response.getData()) {
                                                                 try {

                                                                     MarketSummaryItem msItem = new MarketSummaryItem();

                                                                     String symbol = item.getSymbol();
                                                                     String base = "";
                                                                     String quote = "";

                                                                     // Split the symbol into base and quote
                                                                     String[] parts = symbol.split("-");
                                                                     if (parts.length == 2) {
                                                                         base = parts[0];
                                                                         quote = parts[1];
                                                                     }


                                                                     msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                                                     msItem.setLow(Double.valueOf(item.getLow24h()));
                                                                     msItem.setVolume(Double.valueOf(item.getQuoteVolume()));
                                                                     msItem.setLast(Double.valueOf(item.getLastPr()));
                                                                     msItem.setBaseVolume(Double.valueOf(item.getBaseVolume()));
                                                                     msItem.setTimestamp("");
                                                                     // Spot items carry bid and ask. The futures branch
                                                                     // of loadMarketSummaries leaves them unset.
                                                                     msItem.setBid(Double.valueOf(item.getBidPr()));
                                                                     msItem.setAsk(Double.valueOf(item.getAskPr()));
                                                                     msItem.setOpenBuyOrders(0);
                                                                     msItem.setOpenSellOrders(0);
                                                                     msItem.setPrevDay(Double.valueOf(item.getOpen()));
                                                                     msItem.setCreated("");

                                                                     msItem.setSymbol(symbol);
                                                                     msItem.setFiatValue(0.0);
                                                                     // This reads change24h, not changeUtc24h, and uses
                                                                     // Double.valueOf, so a missing value drops the
                                                                     // ticker here.
                                                                     msItem.setPriceIncrement(Double.valueOf(item.getChange24h()) * 100.0);

                                                                     // ---------- Attach ExchangeInfoItem ----------
                                                                     ExchangeInfoItem infoItem = OrdersRepository.findExchangeInfo(
                                                                             OrdersRepository.this,
                                                                             item.getSymbol(),
                                                                             "EXCHANGE"
                                                                     );

                                                                     msItem.setInfoItem(infoItem);

                                                                     if (infoItem != null) {
                                                                         msItem.setTradingMarket(infoItem.getTradingMarket());
                                                                         msItem.setMarketName(infoItem.getMarket());
                                                                         msItem.setCurrency(infoItem.getMarket());
                                                                         msItem.setCurrencyLong(infoItem.getMarket());
                                                                         msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());
                                                                     }


                                                                     // An item is emitted and recorded in
                                                                     // MarketStatsStore only when exchange info was
                                                                     // found. An item whose info is null is built and
                                                                     // then discarded, so the cache never holds one.
                                                                     if (infoItem != null) {
                                                                         _out.add(msItem);


                                                                         MarketStatsStore.updateLastPrice(msItem.getSymbol(), msItem.getLast(), thisMarket);
                                                                         MarketStatsStore.updatePriceChange(msItem.getSymbol(), msItem.getPriceIncrement(), thisMarket);

                                                                     }
                                                                 } catch (Exception e) {
                                                                     // ignore
                                                                 }


                                                             }

                                                             // The cache key is the caller's market value, but
                                                             // the spot list was matched against "EXCHANGE".
                                                             // Every non-futures market value therefore caches
                                                             // the same kind of spot list. A put replaces any
                                                             // earlier list for that key, so tickers dropped by
                                                             // parse errors are missing until the next fetch.
                                                             OrdersRepository.getOrderMap(OrdersRepository.this).put(market, _out);

                                                             subscriber.onNext(new Pair<>(_out, null));
                                                             subscriber.onCompleted();
                                                         } else {
                                                             subscriber.onError(null);
                                                         }

                                                     }
                                                 }
                    );
                }


            }
        });

    }

    /**
     * Unlike loadMarketSummaries, this neither reads nor writes the cache, does not update
     * MarketStatsStore and does not run the connect check. A null or empty target keeps every
     * trading market. Otherwise only tickers whose exchange info trading market equals target
     * (ignoring case) are kept.
     */
    public Observable<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> loadFilteredMarketSummaries(final String target,final String marketType) {



        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> subscriber) {


                // Fall back to the market type stored in the settings
                String market = marketType != null && !marketType.isEmpty()
                        ? marketType
                        : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getTradingMode();


                if (FormatUtils.isFuturesType(market)) {

                    String urlFutures ="https://api.bitget.com/api/v2/mix/market/tickers?productType=" + (market.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES");


                    Observable<BTGMarketFuturesSummariesResponse> responseObservable = getApi().getBitgetFuturesMarketSummaries(urlFutures);

                    if (responseObservable == null) {

                        subscriber.onError(null);
                    }  else {
                        responseObservable.subscribe(new Subscriber<BTGMarketFuturesSummariesResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(BTGMarketFuturesSummariesResponse response) {

                                if (response != null && response.isSuccess() && response.getData() != null) {
                                    ArrayList<MarketSummaryItem> out = new ArrayList<MarketSummaryItem>();


                                    for (BTGMarketFuturesSummariesResponse.TickerResponseObject item : response.getData()) {

                                        ExchangeInfoItem infoItem = OrdersRepository.findExchangeInfo(OrdersRepository.this, item.getSymbol(), market);

                                        if(null == infoItem)
                                            continue;

                                        MarketSummaryItem msItem = new MarketSummaryItem();

                                        String symbol = item.getSymbol();
                                        String marketName = infoItem.getMarket();

                                        try {

                                            // The continue runs inside the try but still advances
                                            // the enclosing for loop, so a filtered ticker is
                                            // skipped without reaching the catch.
                                            if (!FormatUtils.isNullOrEmpty(target) && !target.equalsIgnoreCase(infoItem.getTradingMarket())) {
                                                continue;
                                            }

                                            msItem.setMarketName(marketName);
                                            msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                            msItem.setLow(Double.valueOf(item.getLow24h()));
                                            msItem.setLast(Double.valueOf(item.getLastPr()));
                                            msItem.setBaseVolume(Double.valueOf(item.getQuoteVolume()));
                                            msItem.setTimestamp("");
                                            msItem.setBid(Double.valueOf(item.getBidPr()));
                                            msItem.setAsk(Double.valueOf(item.getAskPr()));
                                            msItem.setOpenBuyOrders(0);
                                            msItem.setOpenSellOrders(0);
                                            msItem.setPrevDay(FormatUtils.parseDoubleSafe(item.getOpen24h()));
                                            msItem.setCreated("");
                                            msItem.setCurrency(marketName);
                                            msItem.setTradingMarket(target);
                                            msItem.setSymbol(symbol);
                                            msItem.setInfoItem(infoItem);

                                            // The long name comes from a CurrenciesRepository
                                            // lookup by market name. loadMarketSummaries stores
                                            // the raw market name in the same field instead.
                                            msItem.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getCurrencyName(marketName));
                                            msItem.setFiatValue(0.0);

                                            msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);
                                            msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());


                                                // Only items with a last price above zero are kept.
                                                // A price of 0 or below is dropped, and so is "NaN":
                                                // Double.valueOf accepts it, but NaN > 0.0 is false.
                                                if (msItem.getLast() > 0.0) {
                                                    out.add(msItem);
                                                }

                                        } catch (Exception e) {
                                            // ignore
                                        }


                                    }


                                    subscriber.onNext(new Pair<>(out, null));
                                    subscriber.onCompleted();

                                } else {
                                    subscriber.onError(null);
                                }

                            }
                        });
                    }

                    return;
                }



                Observable<BTGMarketSummariesResponse> responseObservable = getApi().getBitgetMarketSummaries("https://api.bitget.com/api/v2/spot/market/tickers");

                if (responseObservable == null) {

                    subscriber.onError(null);
                } else {

                    responseObservable.subscribe(new Subscriber<BTGMarketSummariesResponse>() {
                                                     @Override
                                                     public void onCompleted() {

                                                     }

                                                     @Override
                                                     public void onError(Throwable e) {

                                                         subscriber.onError(e);
                                                     }

                                                     @Override
                                                     public void onNext(BTGMarketSummariesResponse response) {

                                                         if (response != null && response.isSuccess() && response.getData() != null) {
                                                             ArrayList<MarketSummaryItem> out = new ArrayList<MarketSummaryItem>();


                                                             for (BTGMarketSummariesResponse.TickerResponseObject item : response.getData()) {

                                                                 ExchangeInfoItem infoItem = getExchangeInfo(item.getSymbol(), "EXCHANGE");


                                                                 if(null == infoItem)
                                                                     continue;


                                                                 MarketSummaryItem msItem = new MarketSummaryItem();

                                                                 String symbol = item.getSymbol();
                                                                 String marketName = infoItem.getMarket();

                                                                 try {

                                                                     // Keep only the requested trading market
                                                                     if (!FormatUtils.isNullOrEmpty(target) && !target.equalsIgnoreCase(infoItem.getTradingMarket())) {
                                                                         continue;
                                                                     }

                                                                     msItem.setMarketName(infoItem.getMarket());
                                                                     msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                                                     msItem.setLow(Double.valueOf(item.getLow24h()));
                                                                     msItem.setLast(Double.valueOf(item.getLastPr()));
                                                                     msItem.setBaseVolume(Double.valueOf(item.getQuoteVolume()));
                                                                     msItem.setTimestamp("");
                                                                     msItem.setBid(Double.valueOf(item.getBidPr()));
                                                                     msItem.setAsk(Double.valueOf(item.getAskPr()));
                                                                     msItem.setOpenBuyOrders(0);
                                                                     msItem.setOpenSellOrders(0);
                                                                     msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);
                                                                     msItem.setCreated("");
                                                                     msItem.setCurrency(marketName);
                                                                     msItem.setTradingMarket(target);
                                                                     msItem.setSymbol(symbol);
                                                                     msItem.setInfoItem(infoItem);

                                                                     msItem.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getCurrencyName(marketName));
                                                                     msItem.setFiatValue(0.0);

                                                                     msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);

                                                                     msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());


                                                                         if (msItem.getLast() > 0.0) {
                                                                             out.add(msItem);
                                                                         }

                                                                 } catch (Exception e) {
                                                                     // ignore
                                                                 }


                                                             }


                                                             // The filtered list is emitted only and never
                                                             // stored, so a later cached loadMarketSummaries call
                                                             // cannot serve it.
                                                             subscriber.onNext(new Pair<>(out, null));
                                                             subscriber.onCompleted();

                                                         } else {
                                                             subscriber.onError(null);
                                                         }

                                                     }
                                                 }
                    );
                }

            }
        });

    }


    public void watchOrderState(final String market, final String currency, final String profileID, OrderStateListener watchListener) {

    }


    /**
     * True only when the map exists and holds at least one entry.
     */
    public boolean hasTickers() {
        return tickers != null && !tickers.isEmpty();
    }


    public ArrayList getMarkets(String market) {
        return getMarketItems(market, "");
    }


    public Observable fetchTradeHistory(final String exchange, final String uuid) {

        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {

            }
        });
    }

    /**
     * For each response or request failure, emits one Pair of MarketSummaryItem and GenericError
     * and then completes. The summary is built from the Bitget spot or futures ticker, depending
     * on the market type.
     */
    public Observable fetchMarketSummary(final String tradingMarket, final String cur, final String marketType)
    {
        return Observable.create(
                new Observable.OnSubscribe() {
                    public void call(Object observer)
                    {
                        subscribeTo((Subscriber)observer);
                    }

                    public void subscribeTo(final Subscriber subscriber) {
                        String type = marketType;
                        // A null or empty market type falls back to the one stored in app
                        // settings. The resolved type then picks the endpoint, the API call and
                        // the response parser.
                        if (type == null || type.isEmpty()) type = AppSettings.getInstance(context).getTradingMode();
                        String marketName = buildSymbol(tradingMarket, cur, type);
                        String pt = "";
                        String productType = "";
                        if (FormatUtils.isFuturesType(type)) {
                            // Only FUT_USDC selects the USDC product type. Every other futures
                            // type is queried as USDT-FUTURES.
                            pt = type.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES";
                            productType = "&productType=" + pt;
                        }

                        // Futures use the single-ticker endpoint with a productType parameter,
                        // while spot uses the tickers endpoint with the symbol alone.
                        String path = FormatUtils.isFuturesType(type) ? String.format("https://api.bitget.com/api/v2/mix/market/ticker?symbol=%1$s%2$s", marketName, productType) :
                                String.format("https://api.bitget.com/api/v2/spot/market/tickers?symbol=%1$s", marketName);

                        Observable observable = null;
                        if (FormatUtils.isFuturesType(type)) observable = getApi().getBitgetFuturesMarketSummary(path);
                        else observable = getApi().getBitgetMarketSummary(path);

                        if (observable != null) {
                            observable.subscribe(
                                    FormatUtils.isFuturesType(type) ? new Subscriber<BTGMarketFuturesSummaryResponse>() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            GenericError error = new GenericError();
                                            if (e instanceof HttpException) {
                                                HttpException httpException = (HttpException) e;
                                                if (httpException.code() != 200) {
                                                    if (httpException.code() == 429) {
                                                        error = new GenericError("ERROR_CODE_0429");
                                                        String errorMessage = context.getString(R.string.too_many_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else if( httpException.code() == 503) {
                                                        error = new GenericError("ERROR_CODE_0503");
                                                        String errorMessage = context.getString(R.string.unavailable_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else {
                                                        error = new GenericError("ERROR_CODE_0000");
                                                    }
                                                }
                                            }
                                            // Failures are never passed on through onError. The
                                            // caller always gets one Pair with a null summary and
                                            // an error, then completion. Only 429 and 503 carry a
                                            // localized message. Other HTTP codes get
                                            // ERROR_CODE_0000, and non-HTTP failures get a default
                                            // GenericError.
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(null, error));
                                            subscriber.onCompleted();

                                        }

                                        @Override
                                        public void onNext(BTGMarketFuturesSummaryResponse btgMarketSummaryResponse) {

                                            MarketSummaryItem marketSummaryItem = null;
                                            GenericError error = null;
                                            // A null response or a response without first data
                                            // gives a null summary with a default error.
                                            if (btgMarketSummaryResponse != null) {
                                                if (btgMarketSummaryResponse.getFirstData() != null) {
                                                    marketSummaryItem = new MarketSummaryItem();
                                                    BTGMarketFuturesSummaryResponse.DataResponseObject marketSummary = btgMarketSummaryResponse.getFirstData();
                                                    // The market name is the currency requested by the
                                                    // caller, while the symbol set below comes from the
                                                    // response.
                                                    marketSummaryItem.setMarketName(cur);
                                                    // Each numeric field goes through Double.valueOf,
                                                    // which throws on a null or non-numeric string. The
                                                    // response must therefore carry all of these as
                                                    // decimal text.
                                                    marketSummaryItem.setHigh(Double.valueOf(marketSummary.getHigh24h()));
                                                    marketSummaryItem.setLow(Double.valueOf(marketSummary.getLow24h()));
                                                    marketSummaryItem.setVolume(Double.valueOf(marketSummary.getQuoteVolume()));
                                                    marketSummaryItem.setLast(Double.valueOf(marketSummary.getLastPr()));
                                                    marketSummaryItem.setBaseVolume(Double.valueOf(marketSummary.getBaseVolume()));
                                                    marketSummaryItem.setTimestamp("");
                                                    marketSummaryItem.setBid(Double.valueOf(marketSummary.getBidPr()));
                                                    marketSummaryItem.setAsk(Double.valueOf(marketSummary.getAskPr()));
                                                    marketSummaryItem.setOpenBuyOrders(0);
                                                    marketSummaryItem.setOpenSellOrders(0);
                                                    marketSummaryItem.setPrevDay(Double.valueOf(marketSummary.getOpen24h()));
                                                    marketSummaryItem.setCreated("");
                                                    marketSummaryItem.setCurrency(cur);
                                                    marketSummaryItem.setSymbol(marketSummary.getSymbol());
                                                    marketSummaryItem.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(cur));
                                                    marketSummaryItem.setFiatValue(0.0);
                                                    marketSummaryItem.setTradingMarket(tradingMarket);
                                                    // The 24h change is scaled by 100, so a value of
                                                    // "0.0153" becomes 1.53.
                                                    marketSummaryItem.setPriceIncrement(FormatUtils.parseDoubleSafe(marketSummary.getChangeUtc24h()) * 100.0);
                                                } else {
                                                    error = new GenericError();
                                                }
                                            } else {
                                                error =new GenericError();
                                            }
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(marketSummaryItem, error));
                                            subscriber.onCompleted();
                                        }
                                    } :
                                    new Subscriber<BTGMarketSummaryResponse>() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            GenericError error = new GenericError();
                                            if (e instanceof HttpException) {
                                                HttpException httpException = (HttpException) e;
                                                if (httpException.code() != 200) {
                                                    if (httpException.code() == 429) {
                                                        error = new GenericError("ERROR_CODE_0429");
                                                        String errorMessage = context.getString(R.string.too_many_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else if( httpException.code() == 503) {
                                                        error = new GenericError("ERROR_CODE_0503");
                                                        String errorMessage = context.getString(R.string.unavailable_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else {
                                                        error = new GenericError("ERROR_CODE_0000");
                                                    }
                                                }
                                            }
                                            // This uses the same error mapping as the futures
                                            // branch: one Pair with a null summary, then
                                            // completion.
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(null, error));
                                            subscriber.onCompleted();

                                        }

                                        @Override
                                        public void onNext(BTGMarketSummaryResponse btgMarketSummaryResponse) {

                                            MarketSummaryItem marketSummaryItem = null;
                                            GenericError error = null;
                                            if (btgMarketSummaryResponse != null) {
                                                if (btgMarketSummaryResponse.getFirstData() != null) {
                                                    marketSummaryItem = new MarketSummaryItem();
                                                    BTGMarketSummaryResponse.DataResponseObject marketSummary = btgMarketSummaryResponse.getFirstData();
                                                    marketSummaryItem.setMarketName(cur);
                                                    marketSummaryItem.setHigh(Double.valueOf(marketSummary.getHigh24h()));
                                                    marketSummaryItem.setLow(Double.valueOf(marketSummary.getLow24h()));
                                                    marketSummaryItem.setVolume(Double.valueOf(marketSummary.getQuoteVolume()));
                                                    marketSummaryItem.setLast(Double.valueOf(marketSummary.getLastPr()));
                                                    marketSummaryItem.setBaseVolume(Double.valueOf(marketSummary.getBaseVolume()));
                                                    marketSummaryItem.setTimestamp("");
                                                    marketSummaryItem.setBid(Double.valueOf(marketSummary.getBidPr()));
                                                    marketSummaryItem.setAsk(Double.valueOf(marketSummary.getAskPr()));
                                                    marketSummaryItem.setOpenBuyOrders(0);
                                                    marketSummaryItem.setOpenSellOrders(0);
                                                    marketSummaryItem.setPrevDay(Double.valueOf(marketSummary.getOpen()));
                                                    marketSummaryItem.setCreated("");
                                                    marketSummaryItem.setCurrency(cur);
                                                    marketSummaryItem.setSymbol(marketSummary.getSymbol());
                                                    marketSummaryItem.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(cur));
                                                    marketSummaryItem.setFiatValue(0.0);
                                                    marketSummaryItem.setTradingMarket(tradingMarket);
                                                    // This uses the same scaling as the futures branch,
                                                    // so "-0.02" gives -2.0.
                                                    marketSummaryItem.setPriceIncrement(FormatUtils.parseDoubleSafe(marketSummary.getChangeUtc24h()) * 100.0);
                                                } else {
                                                    error = new GenericError();
                                                }
                                            } else {
                                                error =new GenericError();
                                            }
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(marketSummaryItem, error));
                                            subscriber.onCompleted();
                                        }
                                    });
                        } else {
                            subscriber.onError(null);
                        }
                    }

                }
        );
    }

    public boolean isExchangeInfoLoaded() {
        // Returns true only when the spot, futures and USDC futures info maps are all present and
        // non-empty. A single empty map makes this false.
        return exchangeItems != null && !exchangeItems.isEmpty() && futuresExchangeInfo != null && !futuresExchangeInfo.isEmpty() && futuresUsdcItems != null && !futuresUsdcItems.isEmpty();
    }

    /**
     * Builds the market list for one quote currency. Futures names include the expiry date and
     * show XBT as BTC. In MARGIN mode, spot markets without margin enabled are dropped. The result
     * is sorted by name.
     */
    public ArrayList getMarketItems(String baseCurrency, String marketType)
    {
        ArrayList marketItems = new ArrayList();

        if (marketType == null || marketType.isEmpty()) marketType = AppSettings.getInstance(context).getTradingMode();
        // Market types are compared case-insensitively. Anything other than FUTURES or FUT_USDC is
        // read from the spot info, MARGIN included.
        boolean isMarginMode = marketType.equalsIgnoreCase("MARGIN");
        boolean isFutures = marketType.equalsIgnoreCase("FUTURES");
        boolean isUsdc = marketType.equalsIgnoreCase("FUT_USDC");
        try {
            if (isFutures || isUsdc) {
                // Market-group aliases are replaced by a quote currency before matching against
                // the futures info.
                if (baseCurrency != null) {
                    if (baseCurrency.equalsIgnoreCase("USDT-M")) baseCurrency = "USDC";
                    else if (baseCurrency.equalsIgnoreCase("COIN-M")) baseCurrency = "USD";
                }
                ConcurrentHashMap marketMap = isUsdc ? futuresUsdcItems : futuresExchangeInfo;
                for (Iterator iterator = marketMap.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ExchangeInfoItem ei = (ExchangeInfoItem)entry.getValue();
                    // Matching is case-insensitive. A null base currency matches nothing, so the
                    // list comes back empty.
                    if (ei.getQuoteCurrency().equalsIgnoreCase(baseCurrency))
                    {
                        MarketItem mi = new MarketItem();
                        long expDate = ei.getExpireDate();
                        String currency = ei.getQuoteCurrency();
                        String name = formatSymbolWithDate(currency, ei.getBaseCurrency(), expDate);
                        if (name != null) name = name.replace("XBT", "BTC");
                        if (currency != null) currency = currency.replace("XBT", "BTC");
                        mi.setName(name);
                        mi.setMarketCurrency(currency);
                        mi.setInfoItem(ei);
                        marketItems.add(mi);
                    }
                }
            } else {
                for (Iterator iterator = exchangeItems.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ExchangeInfoItem ei = (ExchangeInfoItem)entry.getValue();
                    if (ei.getQuoteCurrency().equalsIgnoreCase(baseCurrency))
                    {
                        MarketItem mi = new MarketItem();
                        mi.setName(ei.getBaseCurrency());
                        // The market is set to the caller's base currency exactly as given, not to
                        // the info item's quote currency, so its letter case may differ from the
                        // exchange info.
                        mi.setMarketCurrency(baseCurrency);
                        mi.setInfoItem(ei);
                        if (isMarginMode)
                        {
                            if (ei.isMarginTradingAllowed()) marketItems.add(mi);
                        } else marketItems.add(mi);
                    }
                }
            }
        } catch (ConcurrentModificationException exp) {
            // the maps may be refreshed while iterating; the items collected so far are returned
        }
        // Names are sorted with String.compareTo, so uppercase names come before lowercase ones.
        Collections.sort(marketItems, new MarketItemComparator());
        return marketItems;
    }

    public ArrayList getSymbols(String baseCurrency, String marketType)
    {
        ArrayList symbolsList = new ArrayList();

        if (!symbolsList.isEmpty()) Collections.sort(symbolsList, new StringComparator());
        return symbolsList;
    }

    public Observable fetchConversion(double amount, String fromCurrency, String toCurrency) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            // nothing is requested, the observable never emits
            public void subscribeTo(Subscriber subscriber) {}
        });
    }

    public Observable loadMarketsSnapshot() {
        // Uses the snapshot without forcing a refresh.
        return fetchMarketsSnapshot(false);
    }

    public void stopFuturesTimer() {
        // The field is read once into a local and cleared after cancel. A cancelled Timer cannot
        // schedule tasks again, so later updates need a new Timer.
        Timer timer = futuresTimer;
        if (timer != null) {
            timer.cancel();
            futuresTimer = null;
        }
    }

    /**
     * Returns the step size from the exchange info that matches the market type. It returns an
     * empty string when the symbol is unknown or that info map is null.
     */
    public String getStepSize(String tradingMarket, String currency, String marketType) {
        if (marketType == null || marketType.isEmpty()) marketType = AppSettings.getInstance(context).getTradingMode();
        String symbol = buildSymbol(tradingMarket, currency, marketType);
        String stepSize = "";
        // Spot info is looked up under the "EXCHANGE" type, and every type other than FUTURES and
        // FUT_USDC goes there.
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "FUTURES");
                if (item != null) stepSize = BigDecimal.valueOf(item.getLotSize()).toPlainString();
            }
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_USDC")) {
            if (futuresUsdcItems != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "FUT_USDC");
                if (item != null) stepSize = BigDecimal.valueOf(item.getLotSize()).toPlainString();
            }
        } else if (exchangeItems != null) {
            ExchangeInfoItem item = findExchangeInfo(symbol, "EXCHANGE");
            if (item != null) stepSize = BigDecimal.valueOf(item.getLotSize()).toPlainString();
        }
        return stepSize;
    }

    public void refreshData() {}

    public Observable fetchMarketsSnapshot(boolean forceRefresh) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            public void subscribeTo(Subscriber subscriber) {
                // Emits the snapshot with a null error synchronously, on the subscribing thread,
                // then completes.
                subscriber.onNext(new Pair<>(OrdersRepository.getMarketsSnapshot(OrdersRepository.this), null));
                subscriber.onCompleted();
            }
        });
    }

    public void addEmptyListener(EmptyListener listener) {}

    public void stopSpotTimer() {
        // This works the same way as stopFuturesTimer: cancel once, then clear the field so a new
        // Timer can be created.
        Timer timer = spotTimer;
        if (timer != null) {
            timer.cancel();
            spotTimer = null;
        }
    }

    public boolean isMarketAvailable(String tradingMarket, String currency, String marketType) {
        // Exchange info is requested before the check. A null market, currency or type always
        // gives false.
        ensureRefreshed();
        if (tradingMarket != null && currency != null && marketType != null) {
            String symbol = buildSymbol(tradingMarket, currency, marketType);
            // while the exchange info is not loaded every market is treated as available
            if (marketType.equalsIgnoreCase("FUTURES")) {
                ConcurrentHashMap infoMap = futuresExchangeInfo;
                if (infoMap == null || infoMap.isEmpty() || futuresExchangeInfo.containsKey(symbol)) return true;
            } else if (marketType.equalsIgnoreCase("FUT_USDC")) {
                ConcurrentHashMap infoMap = futuresUsdcItems;
                if (infoMap == null || infoMap.isEmpty() || futuresUsdcItems.containsKey(symbol)) return true;
            } else {
                ConcurrentHashMap infoMap = exchangeItems;
                if (infoMap == null || infoMap.isEmpty() || exchangeItems.containsKey(symbol)) return true;
            }
        }
        return false;
    }

    /**
     * This is the same lookup as getStepSize, returning the tick size or an empty string.
     */
    public String getTickSize(String tradingMarket, String currency, String marketType) {
        if (marketType == null || marketType.isEmpty()) marketType = AppSettings.getInstance(context).getTradingMode();
        String symbol = buildSymbol(tradingMarket, currency, marketType);
        String tickSize = "";
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "FUTURES");
                if (item != null) tickSize = BigDecimal.valueOf(item.getTickSize()).toPlainString();
            }
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_USDC")) {
            if (futuresUsdcItems != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "FUT_USDC");
                if (item != null) tickSize = BigDecimal.valueOf(item.getTickSize()).toPlainString();
            }
        } else if (exchangeItems != null) {
            ExchangeInfoItem item = findExchangeInfo(symbol, "EXCHANGE");
            if (item != null) tickSize = BigDecimal.valueOf(item.getTickSize()).toPlainString();
        }
        return tickSize;
    }

    public Observable placeOrder(String baseCurrency, String quoteCurrency, double price, double size, boolean bBid, String type, String marketType, HashMap options)
    {
        AppSettings.getInstance(context).getTradingMode();
        // Uses the API key, secret and passphrase stored in app settings, with no client order id
        // and an order index of -1.
        return placeOrderWithApiKeys(baseCurrency, quoteCurrency, price, size, bBid, type, marketType, options,
                AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(),
                AppSettings.getInstance(context).getPassphrase(), null, -1);
    }

    public Observable fetchOrders(String tradingMarket, String currency, boolean refresh) {
        return Observable.create(new OpenOrdersOnSubscribe(this, currency, refresh, tradingMarket));
    }

    public void removeOrderBookCallback(OrderBookCallback callback) {
        ArrayList list = pendingOrders;
        if (list != null) {
            list.remove(callback);
            // Order-book updates stop once the last callback is removed. Removing a callback that
            // was never added also triggers the stop when the list is empty.
            if (pendingOrders.size() == 0) resetSnapshot();
        }
    }

    public Observable fetchMarketTrades(String tradingMarket, String currency) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            // nothing is requested, the observable never emits
            public void subscribeTo(Subscriber subscriber) {}
        });
    }

    public double getMinQuantity(ExchangeInfoItem item) {
        // The numeric minimum is used when the item has one; otherwise the string form is parsed.
        // A null item gives 0.0.
        return item != null ? FormatUtils.parseDoubleSafe(item.getMinTrade()) : 0.0;
    }

    public Observable placeOrderWithApiKeys(String baseCurrency, String quoteCurrency, double price, double size, boolean bBid, String type, String marketType, HashMap options,
            String apiKey, String apiSecret, String passphrase, String clientOrderId, int orderIndex) {
        // These flags are shared by every order on this instance and are cleared when the
        // observable is created, not when it is subscribed. Creating a second order observable
        // before an earlier one is subscribed clears them again for both.
        fundsLoaded = false;
        balancesLoaded = false;
        accountLoaded = false;
        candlesLoaded = false;
        balancesLoaded2 = false;
        return Observable.create(new PlaceOrderOnSubscribe(this, size, price, apiKey, apiSecret, passphrase, baseCurrency, quoteCurrency, options, orderIndex, type, String.valueOf(AppSettings.getInstance(context).getLeverage())));
    }

    public Observable placeOrderWithCredentials(String tradingMarket, String cur, boolean bBid, APICredentials lastCredentials, String marketType)
    {
        return placeOrderObservable(tradingMarket, cur, bBid, true, "", "", null, null, lastCredentials, marketType);
    }

    public void resetSpotLoaded() {
        spotLoaded = false;
    }

    public Observable isOrderFilled(final String tradingMarket, final String cur, final String uuid, final boolean isBuyOrder, final String marketType) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            public void subscribeTo(final Subscriber subscriber) {
                Observable observable = fetchOrderDetail(tradingMarket, cur, uuid, isBuyOrder, marketType);
                if (observable != null) {
                    // The detail request is subscribed one second after this observable is, so the
                    // answer reflects the order state at least a second later.
                    observable.delaySubscription(1L, TimeUnit.SECONDS).subscribe(new Subscriber<Pair<OrderDetailResponse, GenericError>>() {
                        public void onCompleted() {}

                        public void onError(Throwable e) {
                            subscriber.onError(e);
                        }

                        public void onNext(Pair<OrderDetailResponse, GenericError> result) {
                            if (result == null) {
                                subscriber.onError((Throwable)null);
                                return;
                            }
                            // The detail's error is passed on unchanged. Without a detail, filled
                            // stays false.
                            GenericError error = (GenericError)result.second;
                            Boolean filled = Boolean.valueOf(false);
                            if (result.first != null) {
                                OrderDetailResponse detail = (OrderDetailResponse)result.first;
                                // Filled here means the detail is marked cancelled and some
                                // quantity was executed. For example, quantity 2.0 with 0.5
                                // remaining gives 1.5 executed, so a cancelled detail yields true.
                                // A detail with nothing executed, or one not marked cancelled,
                                // yields false.
                                boolean isComplete = detail.isCanceled();
                                boolean isPartiallyFilled = (detail.getQuantity() - detail.getQuantityRemaining() > 0.0D);
                                filled = Boolean.valueOf(isComplete && isPartiallyFilled);
                            }
                            subscriber.onNext(new Pair(filled, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError((Throwable)null);
                }
            }
        });
    }

    /**
     * Emits one OrderHistoryResponse built from the order detail, paired with the detail's error.
     * The response is null when the order is cancelled or no detail came back.
     */
    public Observable fetchOrderHistory(final String tradingMarket, final String cur, final String uuid, final boolean isBuyOrder, final String orderType)
    {
        return Observable.create(
                new Observable.OnSubscribe() {
                    public void call(Object observer)
                    {
                        subscribeTo((Subscriber)observer);
                    }

                    public void subscribeTo(final Subscriber subscriber) {

                        Observable observable = fetchOrderDetail(tradingMarket, cur, uuid, isBuyOrder, orderType);
                        if (observable != null) {
                            // This uses the same one-second delay as isOrderFilled before the
                            // detail is requested.
                            observable.delaySubscription(1, TimeUnit.SECONDS).subscribe(
                                    new Subscriber<Pair<OrderDetailResponse, GenericError>>() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            subscriber.onError(e);
                                        }

                                        @Override
                                        public void onNext(Pair<OrderDetailResponse, GenericError> result) {

                                            if (result == null) {
                                                subscriber.onError(null);
                                                return;
                                            }
                                            OrderHistoryResponse historyItem = null;
                                            if (result.first != null) {
                                                OrderDetailResponse detail = result.first;
                                                boolean cancel = detail.isCanceled();
                                                if (!cancel) {
                                                    historyItem = new OrderHistoryResponse();
                                                    historyItem.setOrderUuid(uuid);
                                                    historyItem.setPrice(detail.getPrice());
                                                    historyItem.setQuantity(detail.getQuantity());
                                                    historyItem.setPricePerUnit(detail.getPricePerUnit());
                                                    historyItem.setCommission(detail.getCommission());
                                                }
                                            }
                                            GenericError error = result.second;
                                            subscriber.onNext(new Pair<OrderHistoryResponse, GenericError>(historyItem, error));
                                            subscriber.onCompleted();
                                        }
                                    });
                        } else {
                            subscriber.onError(null);
                        }
                    }
                }
        );
    }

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
                    String symbol = OrdersRepository.this.buildSymbol(pair, quoteCurrency, mode);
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

        return Observable.create(new FuturesPositionsFetch(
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
                new OpenOrdersFetcher(this, baseCurrency, quoteCurrency, includeStops, apiKey, apiSecret,
                        passphrase, symbol));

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

                    // The nonce is the local clock plus the server offset. The same nonce string
                    // is both signed and sent, so the two must stay identical.
                    String nonce = getServerTimestamp();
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

                    Observable<KUCOrderDetailResponse> orderObservable = selectApi(true)
                            .getKucoinOrderDetail(apiKey, signature, nonce, passphrase,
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
                                    orderDetail.setOrderUuid(data.getId());
                                    orderDetail.setSide(data.getSide());
                                    orderDetail.setTradingMarket(exchange);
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
                                    orderDetail.setLimit(priceVal);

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
                                        orderDetail.setIsOpen(true);
                                    } else if (data.isActive()) {
                                        orderDetail.setIsOpen(true);
                                    } else {
                                        orderDetail.setIsOpen(false);
                                    }

                                    if (data.isCancelExist()) {
                                        orderDetail.setIsCanceled(true);
                                    } else {
                                        orderDetail.setIsCanceled(false);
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
                    String nonce2 = getServerTimestamp();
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

                    Observable<KUCFuturesOrderDetailResponse> futureObservable = selectApi(true)
                            .getKucoinFuturesOrderDetail(apiKey, signature2, nonce2, passphrase, relativeUrl2);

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
                                    orderDetail.setOrderUuid(data.getId());
                                    orderDetail.setSide(data.getSide());
                                    orderDetail.setTradingMarket(exchange);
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
                                    orderDetail.setLimit(quantity);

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
                                        orderDetail.setIsOpen(true);
                                    } else {
                                        orderDetail.setIsOpen(false);
                                    }

                                    if (data.isCancelExist()) {
                                        orderDetail.setIsCanceled(true);
                                    } else {
                                        orderDetail.setIsCanceled(false);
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

        return Observable.create(new CancelAllOrdersFetcher(
                this,
                orderId,
                apiSecret,
                apiKey,
                passphrase));
    }

    /**
     * Nothing runs until the observable is subscribed, and each subscription repeats the settings
     * reads and the request. Failures arrive as a Pair with a null list and a GenericError through
     * onNext, followed by onCompleted. Success arrives as a Pair with a list and a null error.
     */
    public Observable loadOrderHistory(final String baseCurrency, final String quoteCurrency, final boolean isManual) {

        Observable<Pair<ArrayList<OrderHistoryResponse>, GenericError>> orderHistoryObservable = Observable.create(new Observable.OnSubscribe<Pair<ArrayList<OrderHistoryResponse>, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<OrderHistoryResponse>, GenericError>> subscription) {
                Observable observable = null;
                // A missing quote currency is not treated as an error: it emits an empty list with
                // no error and skips the credential checks.
                if (quoteCurrency == null || quoteCurrency.isEmpty()) {
                    Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(new ArrayList<>(), null);
                    subscription.onNext(returnData);
                    subscription.onCompleted();
                    return;
                }

                String publicKey = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                String privateKey = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                String passPhrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();

                String symbol = "";
                // Manual loads, or loads missing either currency, leave symbol empty, so the query
                // below carries no symbol filter.
                if (isManual == false && baseCurrency != null && !baseCurrency.isEmpty() && quoteCurrency != null && !quoteCurrency.isEmpty()) {
                    symbol = getSymbolKey(baseCurrency.toUpperCase(), quoteCurrency.toUpperCase());
                }

                String accountType = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getTradingMode();
                // Spot and margin share one request that differs only in tradeType. FUTURES uses
                // its own request below, and any other mode makes no request and emits nothing.
                if (accountType.equalsIgnoreCase("EXCHANGE")
                        || accountType.equalsIgnoreCase("MARGIN")) {

                    // All three credentials are required. If any is missing or empty, an
                    // invalid-keys error is emitted and no request is made.
                    if (publicKey == null || publicKey.isEmpty() || privateKey == null || privateKey.isEmpty() || passPhrase == null || passPhrase.isEmpty()) {
                        GenericError error = new GenericError();
                        error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.settings_invalid_api_keys_error));
                        Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                        subscription.onNext(returnData);
                        subscription.onCompleted();
                        return;
                    }

                    // the local clock plus the server offset
                    String nonce = getServerTimestamp();

                    String endpoint = "?status=active";

                    // tradeType is "TRADE" for spot and "MARGIN_TRADE" for margin
                    if (accountType.equalsIgnoreCase("EXCHANGE")) {
                        endpoint = endpoint + "&tradeType=TRADE";
                    } else {
                        endpoint = endpoint + "&tradeType=MARGIN_TRADE";
                    }

                    Long tsMs = Long.valueOf(System.currentTimeMillis());
                    // 604800000 ms is 7 × 24 × 3600 × 1000, so the query covers the seven days up
                    // to now.
                    String startAt = String.valueOf(tsMs - 604800000L);
                    String endAt = String.valueOf(tsMs);

                    endpoint = endpoint + "&startAt=" + startAt + "&endAt=" + endAt;

                    if (symbol != null && !symbol.isEmpty()) {
                        endpoint = endpoint + "&symbol=" + symbol;
                    }

                    String path = "/api/v1/fills";
                    String method = "GET";
                    // The signed string is timestamp, method, path and query, in that order. The
                    // query must be complete before this line, because anything appended after
                    // signing is not covered by the signature.
                    String stringData = nonce + method + path + endpoint;
                    String signHash = signRequest(stringData, privateKey);
                    // The host and version prefix are added only after signing, so they are not
                    // part of the signed string.
                    endpoint = "https://api.bitget.com" + path.replace("/api/v1", "/api/v2") + endpoint;

                    observable = selectApi(true).getKucoinOrderHistory(publicKey, signHash, nonce, passPhrase, endpoint);

                    if (observable != null) {

                        // This copy exists because the anonymous subscriber below can only capture
                        // an effectively final local, and symbol is reassigned above.
                        String finalSymbol = symbol;

                        observable.subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError error = new GenericError();
                                // An HTTP error body is parsed only while the network is reported
                                // as connected. Offline, the connection error message is used
                                // whatever the exception was.
                                if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected()) {
                                    if (e instanceof HttpException) {
                                        try {
                                            retrofit2.HttpException httpException = (HttpException) e;
                                            String json = httpException.response().errorBody().string();
                                            JSONObject jResponse = new JSONObject(json);
                                            String msg = jResponse.getString("msg");
                                            if (msg != null) {
                                                // A timestamp rejection is reported as a data error
                                                // tagged "(nonce)". Server time is resynced only
                                                // after the subscriber has been completed, so this
                                                // load is not retried and the next load uses the new
                                                // time.
                                                if (msg.contains("KC-API-TIMESTAMP")) {
                                                    error = new GenericError();
                                                    String message = getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.generic_data_error) + " (nonce)";
                                                    error.setMessage(message);
                                                    Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                                                    subscription.onNext(returnData);
                                                    subscription.onCompleted();

                                                    syncServerTime();
                                                    return;
                                                } else if (msg.contains("KC-API-KEY")
                                                        || msg.contains("KC-API-SIGN")
                                                        || msg.contains("KC-API-PASSPHRASE")) {
                                                    error = new GenericError();
                                                    error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.settings_invalid_api_keys_error));
                                                    Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                                                    subscription.onNext(returnData);
                                                    subscription.onCompleted();
                                                    return;
                                                }
                                            }
                                            // Other server messages reach the caller verbatim. If
                                            // the body cannot be read or parsed, the catch leaves
                                            // the error without a message.
                                            error.setMessage(msg);
                                        } catch (Exception e1) {
                                        }
                                    }
                                } else {
                                    error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.connection_error));
                                }

                                // This is reached for errors other than the two handled above,
                                // including non-HTTP failures, which carry an error with no
                                // message.
                                Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                                subscription.onNext(returnData);
                                subscription.onCompleted();
                            }

                            @Override
                            public void onNext(Object obj) {
                                handleKucoinHistory((KUCOrderHistoryResponse) obj);
                            }

                            private void handleKucoinHistory(KUCOrderHistoryResponse kucHistoryResponse) {

                                // A missing response or missing data yields an error with no
                                // message, unlike an empty item list, which yields an empty list
                                // with no error.
                                if (kucHistoryResponse == null || kucHistoryResponse.getData() == null) {
                                    Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, new GenericError());
                                    subscription.onNext(returnData);
                                    subscription.onCompleted();
                                    return;
                                }

                                ArrayList<OrderHistoryResponse> historyList = new ArrayList<>();

                                if (kucHistoryResponse.getData().getItems() != null) {
                                    for (KUCOrderHistoryResponse.OrdersResponseObject item : (ArrayList<KUCOrderHistoryResponse.OrdersResponseObject>) kucHistoryResponse.getData().getItems()) {

                                        OrderHistoryResponse historyItem = new OrderHistoryResponse();

                                        String id = String.valueOf(item.getOrderId());
                                        historyItem.setOrderUuid(id);

                                        double size = Double.valueOf(item.getSize());
                                        historyItem.setQuantity(size);

                                        historyItem.setFilledAmount(0);

                                        String pair = item.getSymbol();

                                        // Both currencies stay empty unless the item symbol splits
                                        // on "-" into exactly two parts. For example, "BTC-USDT"
                                        // gives base BTC and quote USDT, while "BTC" gives
                                        // neither.
                                        String baseCurrency = "";
                                        String quoteCurrency = "";
                                        if (pair != null) {
                                            String[] currencies = pair.split("-");
                                            if (currencies.length == 2) {
                                                baseCurrency = currencies[0];
                                                quoteCurrency = currencies[1];
                                            }
                                        }

                                        // Every item takes the symbol of the request, not its own
                                        // symbol, so a manual load (empty symbol) produces items
                                        // with an empty symbol and an exchange-info lookup on an
                                        // empty key.
                                        String symbolKey = finalSymbol;
                                        historyItem.setSymbol(symbolKey);

                                        ExchangeInfoItem exchangeInfoItem = getExchangeInfo(symbolKey, accountType);
                                        historyItem.setInfoItem(exchangeInfoItem);

                                        String orderTypeProp = item.getType();
                                        // Any type other than "limit", in any case, is reported as
                                        // MARKET.
                                        if (orderTypeProp.equalsIgnoreCase("limit")) {
                                            historyItem.setOrderType("LIMIT");
                                        } else {
                                            historyItem.setOrderType("MARKET");
                                        }

                                        // A missing or empty price becomes 0, and the same value
                                        // fills price, average price and executed price.
                                        double priceProp = 0;
                                        if (item.getPrice() != null && !item.getPrice().isEmpty()) {
                                            priceProp = Double.valueOf(item.getPrice());
                                        }
                                        historyItem.setPrice(priceProp);
                                        historyItem.setPricePerUnit(priceProp);
                                        historyItem.setPricePerUnit(priceProp);

                                        // Fee and filled amount are always reported as 0 for these
                                        // fills.
                                        historyItem.setCommission(0);

                                        // The market name is set to the base currency and the
                                        // market currency to the quote currency.
                                        historyItem.setMarketName(baseCurrency);
                                        historyItem.setMarketCurrency(quoteCurrency);

                                        String sideProp = item.getSide();
                                        String direction = "BUY";
                                        // A null side is reported as BUY, and any non-null value
                                        // other than "buy" as SELL.
                                        if (sideProp != null && !item.getSide().equalsIgnoreCase("buy")) {
                                            direction = "SELL";
                                        }
                                        historyItem.setSide(direction);

                                        try {
                                            // createdAt is parsed as a number of epoch
                                            // milliseconds and truncated to a long. If parsing
                                            // fails, the item is still added but keeps whatever
                                            // date and timestamp OrderHistoryResponse starts with.
                                            double timestaprProp = Double.valueOf(item.getCreatedAt());
                                            Date d = new Date((long) (timestaprProp));
                                            String iso8601 = getIsoFormat(OrdersRepository.this).format(d);
                                            historyItem.setTimeStamp(iso8601);

                                            long timestamp = (long) (timestaprProp);
                                            historyItem.setTimeStamp(String.valueOf(timestamp));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        historyItem.setTradingMode(accountType);

                                        historyList.add(historyItem);
                                    }
                                }

                                // Sorting puts the newest fills first, using
                                // OrderHistoryComparator.
                                if (!historyList.isEmpty()) {
                                    Collections.sort(historyList, new OrderHistoryComparator());
                                }

                                Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(historyList, null);
                                subscription.onNext(returnData);
                                subscription.onCompleted();
                            }
                        });

                    } else {
                        subscription.onError(null);
                    }

                } else if (accountType.equalsIgnoreCase("FUTURES")) {

                    if (publicKey == null || publicKey.isEmpty() || privateKey == null || privateKey.isEmpty() || passPhrase == null || passPhrase.isEmpty()) {
                        GenericError error = new GenericError();
                        error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.settings_invalid_api_keys_error));
                        Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                        subscription.onNext(returnData);
                        subscription.onCompleted();
                        return;
                    }

                    // Futures requests take their timestamp from getServerTimestamp rather than
                    // from the local clock plus poll time used for spot and margin.
                    String nonceString = getServerTimestamp();

                    Long tsMs = Long.valueOf(System.currentTimeMillis());
                    // This uses the same seven-day window as the spot and margin branch.
                    String startAtString = String.valueOf(tsMs - 604800000L);
                    String endAtString = String.valueOf(tsMs);

                    // Futures fills are queried without the status and tradeType filters used for
                    // spot and margin.
                    String endpoint = "?startAt=" + startAtString + "&endAt=" + endAtString;
                    if (symbol != null && !symbol.isEmpty()) {
                        endpoint = endpoint + "&symbol=" + symbol;
                    }
                    String path = "/api/v1/fills";
                    String method = "GET";
                    String stringData = nonceString + method + path + endpoint;
                    String signHash = signRequest(stringData, privateKey);
                    endpoint = "https://api.bitget.com" + path.replace("/api/v1", "/api/v2") + endpoint;

                    observable = selectApi(true).getKucoinFuturesOrderHistory(publicKey, signHash, nonceString, passPhrase, endpoint);

                    if (observable != null) {
                        observable.subscribe(new Subscriber<Object>() {
                            @Override
                            public void onError(Throwable e) {
                                GenericError error = new GenericError();
                                if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected()) {
                                    if (e instanceof HttpException) {
                                        try {
                                            retrofit2.HttpException httpException = (HttpException) e;
                                            String json = httpException.response().errorBody().string();
                                            JSONObject jResponse = new JSONObject(json);
                                            String msg = jResponse.getString("msg");
                                            if (msg != null) {
                                                if (msg.contains("KC-API-TIMESTAMP")) {
                                                    error = new GenericError();
                                                    String message = getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.generic_data_error) + " (nonce)";
                                                    error.setMessage(message);
                                                    Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                                                    subscription.onNext(returnData);
                                                    subscription.onCompleted();

                                                    syncServerTime();
                                                    return;
                                                } else if (msg.contains("KC-API-KEY")
                                                        || msg.contains("KC-API-SIGN")
                                                        || msg.contains("KC-API-PASSPHRASE")) {
                                                    error = new GenericError();
                                                    error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.settings_invalid_api_keys_error));
                                                    Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                                                    subscription.onNext(returnData);
                                                    subscription.onCompleted();
                                                    return;
                                                }
                                            }
                                            error.setMessage(msg);
                                        } catch (Exception e1) {
                                        }
                                    }
                                } else {
                                    error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.connection_error));
                                }

                                Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, error);
                                subscription.onNext(returnData);
                                subscription.onCompleted();
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onNext(Object obj) {
                                handleKucoinFuturesHistory((KUCFuturesOrderHistoryResponse) obj);
                            }

                            private void handleKucoinFuturesHistory(final KUCFuturesOrderHistoryResponse kucFuturesHistoryResponse) {

                                if (kucFuturesHistoryResponse == null || kucFuturesHistoryResponse.getData() == null) {
                                    Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(null, new GenericError());
                                    subscription.onNext(returnData);
                                    subscription.onCompleted();
                                    return;
                                }

                                ArrayList<OrderHistoryResponse> historyList = new ArrayList<>();

                                if (kucFuturesHistoryResponse.getData().getItems() != null) {
                                    for (KUCFuturesOrderHistoryResponse.OrdersResponseObject item : (ArrayList<KUCFuturesOrderHistoryResponse.OrdersResponseObject>) kucFuturesHistoryResponse.getData().getItems()) {

                                        OrderHistoryResponse historyItem = new OrderHistoryResponse();

                                        String id = String.valueOf(item.getOrderId());
                                        historyItem.setOrderUuid(id);

                                        String symbolKey = item.getSymbol();

                                        ExchangeInfoItem exchangeInfo = findExchangeInfo(symbolKey, "FUTURES");

                                        // fills of unknown contracts are skipped
                                        if (exchangeInfo != null) {

                                            long expireDate = exchangeInfo.getExpireDate();
                                            String baseCurrency = exchangeInfo.getBaseCurrency();
                                            String quoteCurrency = exchangeInfo.getQuoteCurrency();

                                            // The display name is built from the raw assets before
                                            // XBT is renamed, so the name itself is renamed
                                            // separately below.
                                            String displayName = formatSymbolWithDate(baseCurrency, quoteCurrency, expireDate);

                                            if (quoteCurrency != null) {
                                                // XBT is shown as BTC in the currencies and in the
                                                // display name.
                                                quoteCurrency = quoteCurrency.replace("XBT", "BTC");
                                            }

                                            if (baseCurrency != null) {
                                                baseCurrency = baseCurrency.replace("XBT", "BTC");
                                            }

                                            if (displayName != null) {
                                                displayName = displayName.replace("XBT", "BTC");
                                            }

                                            historyItem.setMarketName(displayName);
                                            // The market currency is the upper-cased base asset,
                                            // which must be non-null at this point.
                                            historyItem.setMarketCurrency(baseCurrency.toUpperCase());

                                            historyItem.setSymbol(item.getSymbol());

                                            ExchangeInfoItem exchangeInfoItem = getExchangeInfo(symbolKey, accountType);
                                            historyItem.setInfoItem(exchangeInfoItem);

                                            double size = Double.valueOf(item.getSize());
                                            historyItem.setQuantity(size);

                                            double amount = 0;
                                            historyItem.setFilledAmount(0);

                                            String orderTypeProp = item.getOrderType();
                                            if (orderTypeProp != null && orderTypeProp.equalsIgnoreCase("limit")) {
                                                historyItem.setOrderType("LIMIT");
                                            } else {
                                                historyItem.setOrderType("MARKET");
                                            }

                                            double priceProp = 0;
                                            if (item.getPrice() != null && !item.getPrice().isEmpty()) {
                                                priceProp = Double.valueOf(item.getPrice());
                                            }
                                            historyItem.setPrice(priceProp);
                                            historyItem.setPricePerUnit(priceProp);
                                            historyItem.setPricePerUnit(priceProp);

                                            historyItem.setCommission(0);

                                            String displayCurrency = baseCurrency;
                                            // Totals get 6 decimals by default and 2 when shown in
                                            // USDT or USD.
                                            int displayCurrencyDecimalPlaces = 6;
                                            // Inverse contracts divide size by price, and the
                                            // total is shown in the quote currency. For example,
                                            // size 100 at price 50000 gives 0.002. A price of 0
                                            // leaves the total at 0 instead of dividing by zero.
                                            if (exchangeInfo.isInverse()) {
                                                if (priceProp > 0) {
                                                    amount = size / priceProp;
                                                }
                                                displayCurrency = quoteCurrency;
                                            } else {
                                                // Linear contracts multiply size by the price
                                                // converted for this account type, and the total is
                                                // shown in the base currency.
                                                double priceConverted = convertAmount(priceProp, baseCurrency, quoteCurrency, accountType);
                                                amount = size * priceConverted;
                                            }

                                            if (displayCurrency != null
                                                    && (displayCurrency.equalsIgnoreCase("USDT")
                                                    || displayCurrency.equalsIgnoreCase("USD"))) {
                                                displayCurrencyDecimalPlaces = 2;
                                            }

                                            historyItem.setCustomTotal(true);
                                            historyItem.setCustomTotalValue(amount);
                                            historyItem.setCustomTotalMarket(displayCurrency);
                                            historyItem.setCustomTotalMaxDecimals(displayCurrencyDecimalPlaces);

                                            String sideProp = item.getSide();
                                            String direction = "BUY";
                                            if (sideProp != null && !item.getSide().equalsIgnoreCase("buy")) {
                                                direction = "SELL";
                                            }
                                            historyItem.setSide(direction);

                                            try {
                                                double timestaprProp = Double.valueOf(item.getCreatedAt());
                                                Date d = new Date((long) (timestaprProp));
                                                String iso8601 = getIsoFormat(OrdersRepository.this).format(d);
                                                historyItem.setTimeStamp(iso8601);

                                                long timestamp = (long) (timestaprProp);
                                                historyItem.setTimeStamp(String.valueOf(timestamp));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            historyItem.setTradingMode(accountType);

                                            historyList.add(historyItem);
                                        }
                                    }
                                }

                                if (!historyList.isEmpty()) {
                                    Collections.sort(historyList, new OrderHistoryComparator());
                                }

                                Pair<ArrayList<OrderHistoryResponse>, GenericError> returnData = new Pair<>(historyList, null);
                                subscription.onNext(returnData);
                                subscription.onCompleted();
                            }
                        });
                    } else {
                        subscription.onError(null);
                    }
                }

            }
        });

        return orderHistoryObservable;
    }

    /**
     * This does nothing unless both arguments are present. Spot and futures are handled
     * independently, so a key with both permissions gets two separate broker entries, one stored
     * under EXCHANGE and one under FUTURES.
     */
    public void publishBrokerStatus(APICredentials credentials, KTAPIPermissionsItem permissions) {
        if (credentials != null && permissions != null) {
            storeCredentials(credentials, permissions);

            // The key must be at least seven characters long, or the suffix substring below
            // throws.
            String publicKey = credentials.getApiKey();
            int sequence = credentials.getExchangeId();

            // broker entries are labelled with the last seven characters of the API key
            String keySuffix = publicKey.substring(publicKey.length() - 7);

            if (permissions.isSpotRead()) {
                AppSettings.getInstance(context).setApiKey(publicKey, sequence, false);

                BrokerInfoItem item = new BrokerInfoItem();
                item.setApiKeyId(keySuffix);
                item.setAccountIndex(sequence);

                // The trade and orders flags are only set when the key can trade. Otherwise they
                // keep the BrokerInfoItem defaults while the item is still marked enabled.
                if (permissions.hasTradePermission()) {
                    item.setSpotTradeEnabled(true);
                    item.setSpotOrdersEnabled(true);
                }

                item.setSpotEnabled(true);

                BrokerInfoStore.getInstance(context).save(item, "EXCHANGE");

                AppSettings.getInstance(context).saveBrokerInfo(item, keySuffix, "EXCHANGE");
            }

            if (permissions.isContractRead()) {
                AppSettings.getInstance(context).setApiKey(publicKey, sequence, true);

                BrokerInfoItem item = new BrokerInfoItem();
                item.setApiKeyId(keySuffix);
                item.setAccountIndex(sequence);

                // Same rule as the spot entry: the trade and orders flags depend on trade
                // permission.
                if (permissions.hasTradePermission()) {
                    item.setFuturesTradeEnabled(true);
                    item.setFuturesOrdersEnabled(true);
                }

                item.setFuturesEnabled(true);

                BrokerInfoStore.getInstance(context).save(item, "FUTURES");

                AppSettings.getInstance(context).saveBrokerInfo(item, keySuffix, "FUTURES");
            }
        }
    }

    /**
     * The type is matched ignoring case. A null argument or an unrecognised type returns false.
     */
    public boolean hasItem(String itemId, String itemType) {
        if (itemId != null && itemType != null) {
            if (itemType.equalsIgnoreCase("EXCHANGE")) {
                return exchangeItems.containsKey(itemId);
            }
            // MARGIN shares the exchange item map with EXCHANGE.
            if (itemType.equalsIgnoreCase("MARGIN")) {
                return exchangeItems.containsKey(itemId);
            }
            // FUTURES and FUT_USDC are kept in separate maps, so the same id can exist in one and
            // not the other.
            if (itemType.equalsIgnoreCase("FUTURES")) {
                return futuresExchangeInfo.containsKey(itemId);
            }
            if (itemType.equalsIgnoreCase("FUT_USDC")) {
                return futuresUsdcItems.containsKey(itemId);
            }
        }
        return false;
    }

    /**
     * Returns 0 when no matching item is found, so callers cannot tell an unknown pair from a zero
     * price.
     */
    public double getPrice(String baseItem, String quoteItem, String accountType) {

        // A null or empty account type falls back to the current trading mode from settings before
        // the symbol is built.
        if (accountType == null || accountType.isEmpty()) {
            accountType = AppSettings.getInstance(context).getTradingMode();
        }

        String itemKey = buildSymbol(baseItem, quoteItem, accountType);

        double price = 0;

        if (accountType != null && accountType.equalsIgnoreCase("FUTURES") && futuresExchangeInfo != null) {
            ExchangeInfoItem item = findExchangeInfo(itemKey, "FUTURES");
            if (item != null) {
                price = item.getLastPrice();
            }
        }

        // FUT_USDC reads only from its own items. Every other mode ends in the exchange lookup
        // below, whose result replaces any price set above.
        if (accountType != null && accountType.equalsIgnoreCase("FUT_USDC")) {
            if (futuresUsdcItems != null) {
                ExchangeInfoItem item = findExchangeInfo(itemKey, "FUT_USDC");
                if (item != null) {
                    price = item.getLastPrice();
                }
            }
        } else if (exchangeItems != null) {
            ExchangeInfoItem item = findExchangeInfo(itemKey, "EXCHANGE");
            if (item != null) {
                price = item.getLastPrice();
            }
        }

        return price;
    }

    public Observable cancelOrderWithStoredKeys(String baseCurrency, String quoteCurrency, String orderId, boolean isExchange, String orderType) {
        if (orderType == null || orderType.isEmpty()) {
            AppSettings.getInstance(context).getTradingMode();
        }
        Observable observable = cancelOrder(baseCurrency, quoteCurrency, orderId, isExchange, orderType, AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase(), null);
        return observable;
    }

    public Observable fetchOrderHistory(String baseCurrency, String quoteCurrency, boolean pair3) {
        AppSettings.getInstance(context).getTradingMode();
        // The credentials are read from settings on every call, so a change of keys takes effect
        // on the next fetch.
        Observable observable = queryOrders(baseCurrency, quoteCurrency, pair3, AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase());
        return observable;
    }

    public Observable loginFromCredentialsJson(String credsJson) {
        String apiKey = "";
        String secretKey = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            // contains() only tests the raw text. If "comment" appears somewhere other than as a
            // key, getString throws JSONException and the credentials are treated as invalid.
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                     isQr = true;
            }

            // Both names must appear in the raw text. If they are present but not as keys,
            // getString throws and validToken becomes false.
            if( credsJson.contains("apiKey") && credsJson.contains("secretKey"))
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");
                if(isQr)
                {
                    // QR credentials arrive rotated and reversed
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    // Example for a 10-character key "ABCDEFGHIJ": rotating gives "EFGHIJABCD" and
                    // reversing gives "DCBAJIHGFE". The secret works the same way with 8
                    // characters. Keys shorter than 6 or secrets shorter than 8 make substring
                    // throw StringIndexOutOfBoundsException, which the JSONException handler does
                    // not catch.
                    StringBuffer buffer = new StringBuffer(apiKey);
                    String reverseKey = buffer.reverse().toString();

                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(secretKey);
                    String reverseSecret = buffer2.reverse().toString();

                    apiKey = reverseKey;
                    secretKey = reverseSecret;
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e) {
            validToken = false;
            e.printStackTrace();
        }

        if( validToken == false )
        {
            // Emits a single (false, error) pair and never completes or errors, so callers must
            // react to onNext.
            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {

                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(false), genericError));
                }
            });
        }
        else {
            return createEmptyObservable(apiKey, secretKey);
        }
    }

    /**
     * The futures API takes precedence whenever it is set.
     */
    public ExchangeApi getActiveApi() {
        return this.futuresApi != null ? this.futuresApi : this.exchangeApi;
    }

    public Observable cancelOrder(final String cur1Id, final String cur2Id, final String orderId, final boolean isExchange, final String orderType, final String apiKey, final String apiSecret, final String passphrase, final String symbolForced) {

        return Observable.create(new Observable.OnSubscribe<CancelOrderResponse>() {

            public void call(Subscriber<? super CancelOrderResponse> subscriber) {

                // In restricted countries the caller receives null and completion, and no exchange
                // call is made.
                if( AppSettings.getInstance().isCountryRestricted() ) {
                    GenericError genericError = new GenericError();
                    genericError.setMessage(OrdersRepository.this.context.getString(R.string.trading_country_not_allowed));
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;

                }
                String credMode = orderType;
                // A null or empty orderType falls back to the stored credential mode.
                if( credMode == null || credMode.isEmpty()) credMode = AppSettings.getInstance(OrdersRepository.this.context).getTradingMode();

                String cleanOrderId = orderId;
                // A "STOP" marker selects the plan-order endpoints. replace removes every
                // occurrence, so "STOP123" becomes "123".
                boolean cancelStop = cleanOrderId.startsWith("STOP");
                if( cancelStop )  cleanOrderId = cleanOrderId.replace("STOP", "");

                // endp is the path that gets signed and strUrl is the URL that is posted to. The
                // signature only verifies when both name the same path.
                String endp = "/api/v2/spot/trade/cancel-order";

                String strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-order";
                if(FormatUtils.containsBrk(orderId) ) {

                    if( credMode.equalsIgnoreCase("EXCHANGE") || credMode.equalsIgnoreCase("MARGIN") ) {
                        if( cancelStop ) {
                            endp = "/api/v2/spot/trade/cancel-plan-order";
                        }
                    } else {

                        // broker ids end in "_<slot>": look up the order id stored for that slot
                        String brokerId = cleanOrderId.replace("_PTA", "");
                        // Example: "ABC_3_PTA" becomes "ABC_3", the separator is at index 3, the
                        // prefix is "ABC" and the slot is 3. Slot text that is not numeric leaves
                        // the slot at 0.
                        int separator = brokerId.lastIndexOf("_");
                        if (separator != -1) {
                            String brokerPrefix = brokerId.substring(0, separator);
                            String slotText = brokerId.replace(brokerPrefix, "").replace("_", "");
                            int slot = 0;
                            try {
                                slot = Integer.valueOf(slotText);
                            } catch (Exception e) {
                            }
                            // The lookup is keyed by the full original orderId, while the mapping
                            // is saved under the prefix only.
                            cleanOrderId = AppSettings.getInstance(OrdersRepository.this.context).getStoredOrderId(orderId, slot);
                            AppSettings.getInstance(OrdersRepository.this.context).saveOrderIdMapping(brokerPrefix, cleanOrderId, slot);
                        }
                        // An empty resolved id emits null without onCompleted and sends no
                        // request.
                        if (cleanOrderId.isEmpty()) {
                            subscriber.onNext(null);
                            return;
                        }

                        endp = "/api/v2/mix/order/cancel-order";
                        if( cancelStop ) {
                            endp = "/api/v2/mix/order/cancel-plan-order";
                        }
                    }

                    // In this branch the URL follows orderType while endp follows credMode. Any
                    // change to one condition has to keep the two paths in step.
                    if (FormatUtils.isFuturesType(orderType) ) {
                        strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-order";
                        if (cancelStop) {
                            strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-plan-order";
                        }
                    } else {
                        strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-order";
                        if( cancelStop ) {
                            strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-plan-order";
                        }
                    }

                } else {

                    if (credMode.equalsIgnoreCase("EXCHANGE") || credMode.equalsIgnoreCase("MARGIN")) {
                        if( cancelStop ) {
                            endp = "/api/v2/spot/trade/cancel-plan-order";
                        }
                    } else {
                        endp = "/api/v2/mix/order/cancel-order";
                        if( cancelStop ) {
                            endp = "/api/v2/mix/order/cancel-plan-order";
                        }
                    }

                    if (credMode.equalsIgnoreCase("EXCHANGE") || credMode.equalsIgnoreCase("MARGIN") ) {
                        strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-order";
                        if (cancelStop) {
                            strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-plan-order";
                        }
                    } else {
                        strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-order";
                        if (cancelStop) {
                            strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-plan-order";
                        }
                    }
                }

                String symbol = buildSymbol(cur1Id, cur2Id, orderType );

                JSONObject params = new JSONObject();
                try {
                    params.put("symbol", symbol);
                    params.put("orderId", cleanOrderId);

                    // "FUT_USDC" maps to USDC-FUTURES and every other futures type maps to
                    // USDT-FUTURES; the initial value is always overwritten.
                    if( FormatUtils.isFuturesType(orderType) )
                    {
                        String productType = "USDC-FUTURES";
                        if(orderType.equalsIgnoreCase("FUT_USDC")) productType = "USDC-FUTURES";
                        else  productType = "USDT-FUTURES";

                        params.put("productType", productType);
                    }
                }
                catch (Exception e) {
                }
                String timestamp = OrdersRepository.this.getServerTimestamp();

                // The signed text is timestamp + "POST" + endp + body, e.g. "1250" + "POST" +
                // "/api/v2/spot/trade/cancel-order" + "{...}". The body part must match the body
                // sent below byte for byte, which is why both strip newlines the same way.
                String sig = params.toString().replace("\n", "");
                sig = timestamp + "POST" + endp + sig;
                sig = OrdersRepository.signRequest(sig, apiSecret);

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString().replace("\n", ""));

                // This is an effectively final copy so the inner subscriber can read the resolved
                // id.
                String finalCleanOrderId = cleanOrderId;
                Observable observable = selectApi(true).postBitgetSignedBody(apiKey, sig, timestamp, passphrase, strUrl, body );

                if (observable != null) {
                    // The returned Subscription is not kept, so unsubscribing from the outer
                    // observable does not stop this request.
                    observable.subscribe(new Subscriber<BTGAPIResponseBaseObject>() {

                        public void onCompleted() {
                        }

                        // Transport failures reach the caller as a null value without onCompleted.
                        public void onError(Throwable e) {
                            subscriber.onNext(null);
                        }

                        public void onNext(BTGAPIResponseBaseObject btgapiResponseBaseObject) {
                            // A null or unsuccessful response is emitted as null, not as an error.
                            if (btgapiResponseBaseObject == null || !btgapiResponseBaseObject.isSuccess() ) {

                                subscriber.onNext(null);
                                return;
                            }
                            CancelOrderResponse cancelOrderResponse = new CancelOrderResponse();
                            subscriber.onNext(cancelOrderResponse);
                            subscriber.onCompleted();
                            // Runs only after the caller has already received completion, and only
                            // when both auto-close and close-on-cancel are enabled. It passes the
                            // resolved id (stripped or mapped), not the raw orderId.
                            if (AppSettings.getInstance(OrdersRepository.this.context).isAutoCloseEnabled()) {
                                AppSettings appSettings = AppSettings.getInstance(OrdersRepository.this.context);
                                if (appSettings.isCloseOnCancelEnabled()) {
                                    OrderTrackingRepository.getInstance(OrdersRepository.this.context).onOrderCancelled(finalCleanOrderId);
                                }
                            }
                        }
                    });
                    return;
                }
                // Reached only when no observable was returned; it signals onError with a null
                // throwable.
                subscriber.onError(null);
            }
        });
    }

    /**
     * The open positions of the account with these keys (fetchOrderHistory passes the stored ones),
     * as Pair(list, error), through the same signed all-positions request as placeOrderWithCredentials.
     */
    public Observable queryOrders(String baseCurrency, String quoteCurrency, boolean loadAllAccounts, String apiKey, String apiSecret, String passphrase) {
        return Observable.create(new FuturesPositionsFetch(this, null, null, apiKey, apiSecret, passphrase, baseCurrency, quoteCurrency));
    }

    /**
     * Same parsing as loginFromCredentialsJson, but the passphrase is read only for QR
     * credentials; otherwise it stays "".
     */
    public Observable connectWithCredentials( String credsJson, int pos )
    {

        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                    isQr = true;
            }

            if( credsJson.contains("apiKey") && credsJson.contains("secretKey"))
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");
                if(isQr)
                {
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer buffer = new StringBuffer(apiKey);
                    String reverseKey = buffer.reverse().toString();

                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(secretKey);
                    String reverseSecret = buffer2.reverse().toString();
                    passphrase = objTicker.getString("passphrase");

                    apiKey = reverseKey;
                    secretKey = reverseSecret;
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            validToken = false;
        }

        if( !validToken )
        {
            // Emits a single (null, error) pair and never completes.
            return Observable.create(new Observable.OnSubscribe<Pair<Object, GenericError>>() {

                public void call(Subscriber<? super Pair<Object, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Object, GenericError>(null, genericError));
                }
            });
        }

        // Reached only after parsing succeeded. Values are stored under slot pos before the
        // follow-up request.
        AppSettings.getInstance(this.context).setApiKey(apiKey,pos, false);
        AppSettings.getInstance(this.context).setApiSecret(secretKey,pos, false);
        AppSettings.getInstance(this.context).setPassphrase(passphrase,pos, false);
        return getRecentPrices(apiKey, secretKey, passphrase,pos);
    }

    public String getOrderSide(String orderId) {
        return generateClientOrderId("", orderId, -1);
    }

    /**
     * Uses the stored key, secret and passphrase, not ones supplied by the caller.
     */
    public Observable closeAllPositions(ArrayList<ClosePositionRequest> positions, String orderType)
    {
        String credMode = orderType;
        if( credMode == null || credMode.isEmpty()) credMode = AppSettings.getInstance(context).getTradingMode();

        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();
        return requestCloseAllPositions(positions, orderType, apiKey, apiSecret, passphrase);
    }

    public Observable updateStopPrice(final double newStop, final String currId, final String currPegType) {
        return Observable.create(new Observable.OnSubscribe<Object>() {

            public void call(final Subscriber<? super Object> subscriber) {
            }
        });
    }

    /**
     * Same as connectWithCredentials, except the values are stored through the Alt setters for
     * slot pos.
     */
    public Observable connectFuturesWithCredentials( String credsJson, int pos )
    {

        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                    isQr = true;
            }

            if( credsJson.contains("apiKey") && credsJson.contains("secretKey"))
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");
                if(isQr)
                {
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer buffer = new StringBuffer(apiKey);
                    String reverseKey = buffer.reverse().toString();

                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(secretKey);
                    String reverseSecret = buffer2.reverse().toString();
                    passphrase = objTicker.getString("passphrase");

                    apiKey = reverseKey;
                    secretKey = reverseSecret;
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            validToken = false;
        }

        if( !validToken )
        {
            return Observable.create(new Observable.OnSubscribe<Pair<Object, GenericError>>() {

                public void call(Subscriber<? super Pair<Object, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Object, GenericError>(null, genericError));
                }
            });
        }

        AppSettings.getInstance(this.context).setApiKey(apiKey,pos, true);
        AppSettings.getInstance(this.context).setApiSecret(secretKey,pos, true);
        AppSettings.getInstance(this.context).setPassphrase(passphrase,pos, true);
        return  fetchRecentData(apiKey, secretKey, passphrase,pos);

    }

    /**
     * lastRefreshTime is added to the local clock as a millisecond offset. For example, local 1000
     * plus offset 250 gives "1250". The same string is used both in the signature and in the
     * request.
     */
    public String getServerTimestamp() {
        return FormatUtils.formatLongPlainValue(System.currentTimeMillis() + lastRefreshTime);
    }

    public Observable requestCloseAllPositions(final ArrayList<ClosePositionRequest> closePositionRequests, String orderType, final String apiKey, final String apiSecret, final String passphrase) {

        return Observable.create(new Observable.OnSubscribe<CloseAllPositionsResponse>() {

            public void call(final Subscriber<? super CloseAllPositionsResponse> subscriber) {

                try
                {
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions");

                    final CompositeSubscription compositeSubscription = new CompositeSubscription();
                    ArrayList observables = new ArrayList();

                    Iterator<ClosePositionRequest> it = closePositionRequests.iterator();
                    for( int i4 = 0; it.hasNext(); i4++) {

                        final ClosePositionRequest closePositionRequest = it.next();

                        // With the delay below, the third position (i4 = 2) is subscribed 2000 ms
                        // after the first.
                        Observable currObservable = closePosition(closePositionRequest);
                        // one request per second
                        observables.add( currObservable.delaySubscription( i4*1000, TimeUnit.MILLISECONDS) );
                    }
                    // zip emits only after every close observable has emitted once. With an empty
                    // request list it completes without onNext, and onCompleted below forwards
                    // nothing.
                    Observable zipParajolas = Observable.zip(observables, new FuncN<ArrayList>()
                    {
                        public ArrayList call(Object... args) {
                            ArrayList arrayList = new ArrayList();
                            for (Object arg : args) {
                                // Each result is cast to Pair. A ClassCastException raised here
                                // ends up in onError.
                                Pair<?, ?> pair = (Pair<?, ?>) arg;

                                arrayList.add(pair);
                            }
                            return arrayList;
                        }
                    });

                    // The work runs on the io scheduler and results arrive on the main thread.
                    compositeSubscription.add(zipParajolas.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Pair<GenericError, CancelOrderResponse>>>() {

                        public void onCompleted() {
                        }

                        // Any error, including an HttpException, is reported as null followed by
                        // onCompleted, and all tracked subscriptions are released.
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();
                            boolean isNetError = e instanceof HttpException;
                            subscriber.onNext( null);
                            subscriber.onCompleted();
                            compositeSubscription.unsubscribe();
                        }

                        public void onNext(ArrayList<Pair<GenericError, CancelOrderResponse>> arrayList) {
                            if (arrayList != null) {
                                Iterator<Pair<GenericError, CancelOrderResponse>> it = arrayList.iterator();
                                while (it.hasNext()) {
                                    Pair<GenericError, CancelOrderResponse> next = it.next();
                                    if (next.second != null) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    }
                                }
                                subscriber.onNext(new CloseAllPositionsResponse());
                                subscriber.onCompleted();
                                return;
                            }
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }));
                }
                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions Exception");
                    FirebaseCrashlytics.getInstance().recordException(e);

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }

            }
        });

    }

    /**
     * Uses the stored credentials, with no forced symbol and slot -1.
     */
    public Observable placeOpenOrder(OpenOrderResponse orderResponse, double d, double d2, double d3, double d4, double d5, double d6, double d7, String orderType) {

        String credMode = orderType;
        if( credMode == null || credMode.isEmpty()) credMode = AppSettings.getInstance(context).getTradingMode();

        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();

        return this.buildOpenOrder(orderResponse, d, d2, d3, d4, d5, d6, d7, orderType, apiKey, apiSecret, passphrase, null, -1);
    }

    /**
     * Adds a futures account's totals to the response: its equity, the part without the unrealized PnL, the
     * unrealized PnL and the margin held (positions, and with the frozen amount); the coin's row keeps its own.
     */
    private static void addAccountTotals(FuturesBalanceResponse response, BTGFuturesBalanceResponse.AccountInfoResponseObject account, CurrencyBalanceItem item) {
        double equity = FormatUtils.parseDoubleSafe(account.getAccountEquity());
        double unrealized = FormatUtils.parseDoubleSafe(account.getUnrealizedPL());
        double positionMargin = FormatUtils.parseDoubleSafe(account.getCrossedMargin()) + FormatUtils.parseDoubleSafe(account.getIsolatedMargin());
        response.setTotalMarginBalance(response.getTotalMarginBalance() + equity);
        response.setTotalWalletBalance(response.getTotalWalletBalance() + equity - unrealized);
        response.setTotalUnrealizedProfit(response.getTotalUnrealizedProfit() + unrealized);
        response.setTotalPositionInitialMargin(response.getTotalPositionInitialMargin() + positionMargin);
        double usedMargin = positionMargin + FormatUtils.parseDoubleSafe(account.getLocked());
        response.setTotalInitialMargin(response.getTotalInitialMargin() + usedMargin);
        item.setUnrealizedPnl(unrealized);
        item.setWalletBalance(equity - unrealized);
        item.setUsedMargin(usedMargin);
    }

    /**
     * Requires a "passphrase" name in the text as well, unlike the other credential parsers. The
     * key is checked against the exchange (checkApiKey), which stores it once accepted.
     */
    public Observable validateCredentials(String credsJson) {
        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                    isQr = true;
            }

            if (credsJson.contains("apiKey") && credsJson.contains("secretKey") && credsJson.contains("passphrase") )
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");
                // Plain credentials (typed into the key form) carry their passphrase as it is.
                passphrase = objTicker.getString("passphrase");

                if(isQr)
                {
                    // If the secret is too short, the key has already been decoded by the time the
                    // exception is thrown, so a decoded key can be paired with a raw secret.
                    try {
                        apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                        StringBuffer buffer = new StringBuffer(apiKey);
                        apiKey = buffer.reverse().toString();

                        secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                        StringBuffer buffer2 = new StringBuffer(secretKey);
                        secretKey = buffer2.reverse().toString();
                        passphrase = objTicker.getString("passphrase");
                    } catch (Exception e) {
                        // keep the values read so far
                    }
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            validToken = false;
        }

        if( !validToken )
        {
            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {

                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(false), genericError));
                }
            });
        }
        else {
            return checkApiKey(apiKey, secretKey,passphrase);
        }
    }

    /**
     * Uses the stored credentials, with no forced symbol and slot -1.
     */
    public Observable closePosition(ClosePositionRequest closePositionRequest) {
        String credMode = AppSettings.getInstance(context).getTradingMode();

        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();

        return closePosition(closePositionRequest, apiKey, apiSecret, passphrase, null, -1);
    }

    /**
     * Modifies an open order: the exchange has no modify route for it, so the order is cancelled
     * and placed again with its side and kind, the new quantity (inversePrice), price (openPrice)
     * and stop price (stopPrice); a value of 0 or less keeps the order's own. Emits the error, or
     * null once the replacement is placed.
     */
    public Observable buildOpenOrder(final OpenOrderResponse orderResponse, final double inversePrice, final double openPrice, final double sizeUsdt, final double tp, final double pegPrice, final double stopLimitPrice, final double stopPrice, final String orderType, final String apiKey, final String apiSecret, final String passphrase, final String symbolForced, final int pos) {

        return Observable.create(new Observable.OnSubscribe<Object>() {

            public void call(final Subscriber<? super Object> subscriber) {
                String credMode = orderType;
                if (credMode == null || credMode.isEmpty()) credMode = AppSettings.getInstance(context).getTradingMode();
                final String mode = credMode;
                // The list names the pair as base-quote; a symbol without a dash is named by its market rules.
                ExchangeInfoItem info = orderResponse.getInfoItem();
                final String base = !FormatUtils.isNullOrEmpty(orderResponse.getExchange()) ? orderResponse.getExchange()
                        : info != null ? info.getBaseCurrency() : "";
                final String quote = !FormatUtils.isNullOrEmpty(orderResponse.getTradingMarket()) ? orderResponse.getTradingMarket()
                        : info != null ? info.getQuoteCurrency() : "";
                final String orderId = orderResponse.getOrderUuid();

                // The side and kind of the order as the exchange holds it.
                createOrderDetailObservable(base, quote, orderId, false, mode, apiKey, apiSecret, passphrase, null)
                        .subscribe(new Subscriber<Pair<OrderDetailResponse, GenericError>>() {
                            public void onCompleted() {
                            }

                            public void onError(Throwable e) {
                                subscriber.onNext(new GenericError());
                                subscriber.onCompleted();
                            }

                            public void onNext(Pair<OrderDetailResponse, GenericError> detailPair) {
                                final OrderDetailResponse detail = detailPair == null ? null : detailPair.first;
                                if (detail == null) {
                                    subscriber.onNext(detailPair != null && detailPair.second != null ? detailPair.second : new GenericError());
                                    subscriber.onCompleted();
                                    return;
                                }
                                cancelOrder(base, quote, orderId, detail.isBuy(), mode, apiKey, apiSecret, passphrase, symbolForced)
                                        .subscribe(new Subscriber<CancelOrderResponse>() {
                                            public void onCompleted() {
                                            }

                                            public void onError(Throwable e) {
                                                subscriber.onNext(new GenericError());
                                                subscriber.onCompleted();
                                            }

                                            public void onNext(CancelOrderResponse cancelled) {
                                                if (cancelled == null) {
                                                    subscriber.onNext(new GenericError());
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                                placeReplacement(detail, base, quote, mode, subscriber);
                                            }
                                        });
                            }
                        });
            }

            private void placeReplacement(OrderDetailResponse detail, String base, String quote, String mode, final Subscriber<? super Object> subscriber) {
                double size = inversePrice > 0 ? inversePrice : orderResponse.getQuantityRemaining();
                double price = openPrice > 0 ? openPrice : orderResponse.getLimit();
                double stop = stopPrice > 0 ? stopPrice : orderResponse.getStopPrice();
                boolean limit = !"market".equalsIgnoreCase(detail.getType());
                String type = limit ? "LIMIT" : "MARKET";
                HashMap<String, String> options = new HashMap<>();
                if (stop > 0) {
                    type = limit ? "STOP_LOSS_LIMIT" : "STOP_LOSS";
                    options.put("STOP_PRICE", BigDecimal.valueOf(stop).toPlainString());
                }
                Observable placed = detail.isBuy()
                        ? placeOrderWithApiKeys(base, quote, price, size, true, type, mode, options, apiKey, apiSecret, passphrase, null, pos)
                        : placeOrderRequest(base, quote, size, price, false, type, mode, options, apiKey, apiSecret, passphrase, null, pos);
                placed.subscribe(new Subscriber<Pair<Object, GenericError>>() {
                    public void onCompleted() {
                    }

                    public void onError(Throwable e) {
                        subscriber.onNext(new GenericError());
                        subscriber.onCompleted();
                    }

                    public void onNext(Pair<Object, GenericError> result) {
                        GenericError error = result == null ? new GenericError() : result.second;
                        if (error == null && result.first == null) error = new GenericError();
                        subscriber.onNext(error);
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    public Observable parseCredentialsLogin(String credentialsJSON) {
        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        JSONObject jsonRootObject = null;
        boolean credentialsLoaded = false;
        boolean inputData = false;

        try {
            jsonRootObject = new JSONObject(credentialsJSON);
            // The "comment" key is checked in the raw text first, so getString cannot throw for a
            // missing key. Only the value "qr_web" (any case) selects the QR path.
            if (credentialsJSON.contains("comment")) {
                String comment = jsonRootObject.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")) {
                    inputData = true;
                }
            }

            // Get the apiKey
            if (credentialsJSON.contains("apiKey") && credentialsJSON.contains("secretKey")) {
                apiKey = jsonRootObject.getString("apiKey");
                secretKey = jsonRootObject.getString("secretKey");

                if (inputData) {
                    // keys from the web QR code come rotated and reversed
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer buffer1 = new StringBuffer(apiKey);
                    buffer1.reverse();
                    apiKey = buffer1.toString();

                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(secretKey);
                    buffer2.reverse();
                    secretKey = buffer2.toString();

                    // The passphrase is read only on the QR path. On the stored path it stays ""
                    // and is saved as "".
                    passphrase = jsonRootObject.getString("passphrase");
                }
                credentialsLoaded = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both keys must be present and parse for this to be true. A malformed JSON text lands
        // here as well, because the exception is only printed.
        if (!credentialsLoaded) {
            // Emits (false, blank error) and never calls onCompleted.
            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {

                @Override
                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {
                    subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(false), new GenericError()));
                }
            });
        } else {
            // QR credentials are passed straight to observeOrders and are never written to
            // AppSettings. Only the plain JSON path persists them.
            if (inputData) {
                return observeOrders(apiKey, secretKey, passphrase);
            } else {
                AppSettings.getInstance(context).setApiKey(apiKey);
                AppSettings.getInstance(context).setApiSecret(secretKey);
                AppSettings.getInstance(context).setPassphrase(passphrase);

                AppSettings.getInstance(context).setCredentialsValid(true);
            }

            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {

                @Override
                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {
                    subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(true), null));

                    // Runs after the success value is emitted, on every subscription.
                    OrdersRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).onStateChanged(false);
                }
            });
        }
    }

    public double calculateRequiredMargin(String accountType, String item, String tradingType, double quantity, double bestBidPrice, double bestAskPrice, double balance, double maxAllocationPercent, String marketKey) {
        double allocationAmount = 0.0;
        if (quantity > 0) {
            // This is 1% above the larger of quantity and ask price. When quantity is 0 or
            // negative, only the ask is used. The result only feeds convertAmount.
            allocationAmount = Math.max(quantity, bestAskPrice) * 1.01;
        } else {
            allocationAmount = bestAskPrice * 1.01;
        }

        double tradingFee = getTradingFee(accountType, item, tradingType);
        double conversionRate = convertAmount(allocationAmount, accountType, item, tradingType);

        // margin plus fees for opening and closing, both converted at the same rate
        double totalCost = (balance / maxAllocationPercent) * conversionRate + 2 * balance * tradingFee * conversionRate;
        return totalCost;
    }

    public Observable closePosition(ClosePositionRequest item, String type, String account, String symbol, String marketKey, int balance) {
        fundsLoaded = false;
        balancesLoaded = false;
        accountLoaded = false;
        candlesLoaded = false;
        balancesLoaded2 = false;
        return Observable.create(new ClosePositionOnSubscribe(this, item, type, balance, account, symbol));
    }

    public Observable filterMarketSummaries(String item, String mode, String keyword) {
        // Emits one (filtered list, null) pair for the first order-book result and then completes.
        // Errors from the inner source are passed on through onError.
        return Observable.create(new Observable.OnSubscribe<Pair>() {

            @Override
            public void call(Subscriber<? super Pair> subscriber) {

                observeOrderBook(item, true).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(Object o) {
                                ArrayList results = new ArrayList();

                                Pair p = (Pair) o;

                                if (p != null && p.first != null) {
                                    ArrayList marketSummaries = (ArrayList) p.first;
                                    String tradingModeValue = mode;

                                    if (marketSummaries != null) {
                                        // "USDT-M" and "COIN-M" are rewritten to market names
                                        // here. Those names are then matched against getMarket()
                                        // in the final else branch.
                                        if (tradingModeValue != null) {
                                            if (tradingModeValue.equalsIgnoreCase("USDT-M")) {
                                                tradingModeValue = "USDC";
                                            } else if (tradingModeValue.equalsIgnoreCase("COIN-M")) {
                                                tradingModeValue = "USD";
                                            }
                                        }

                                        // A non-empty keyword takes precedence over every mode.
                                        if (keyword != null && !keyword.isEmpty()) {
                                            String normalized = keyword.toLowerCase();
                                            Iterator iterator = marketSummaries.iterator();

                                            while (iterator.hasNext()) {
                                                MarketSummaryItem marketSummary = (MarketSummaryItem) iterator.next();

                                                // Matching is case-insensitive. The checks are tried
                                                // in order: market, then currency, then symbol with
                                                // "-" and "/" removed. An item is added at most once
                                                // because the checks are chained with else-if.
                                                // Example: symbol "BTC/USDT" becomes "btcusdt" and
                                                // matches the keyword "btcusdt".
                                                if (marketSummary.getMarketName().toLowerCase().contains(normalized)) {
                                                    results.add(marketSummary);
                                                } else if (marketSummary.getCurrency().toLowerCase().contains(normalized)) {
                                                    results.add(marketSummary);
                                                } else {
                                                    String marketSymbol = marketSummary.getSymbol();
                                                    if (marketSymbol != null) {
                                                        marketSymbol = marketSymbol.replace("-", "");
                                                        marketSymbol = marketSymbol.replace("/", "");
                                                        if (marketSymbol.toLowerCase().contains(normalized)) {
                                                            results.add(marketSummary);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (tradingModeValue != null && tradingModeValue.equalsIgnoreCase("\u2611\ufe0f")) {
                                            Iterator iterator = marketSummaries.iterator();

                                            while (iterator.hasNext()) {
                                                MarketSummaryItem marketSummary = (MarketSummaryItem) iterator.next();
                                                results.add(marketSummary);
                                            }
                                        } else if (tradingModeValue != null && tradingModeValue.equalsIgnoreCase("\u2b50")) {
                                            ArrayList favorites = FavoritesManager.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getFavorites(item);
                                            if (favorites != null) {
                                                Iterator favoritesIterator = favorites.iterator();

                                                while (favoritesIterator.hasNext()) {
                                                    FavoriteItem favorite = (FavoriteItem) favoritesIterator.next();

                                                    Iterator marketIterator = marketSummaries.iterator();

                                                    while (marketIterator.hasNext()) {
                                                        MarketSummaryItem marketSummary = (MarketSummaryItem) marketIterator.next();
                                                        if (marketSummary.getMarketName().equalsIgnoreCase(favorite.getMarket())
                                                                && marketSummary.getCurrency().equalsIgnoreCase(favorite.getCurrency())) {
                                                            results.add(marketSummary);
                                                        } else if (marketSummary.getSymbol() != null && favorite.getSymbol() != null) {
                                                            if (!favorite.getSymbol().isEmpty()
                                                                    && marketSummary.getSymbol().equalsIgnoreCase(favorite.getSymbol())) {
                                                                results.add(marketSummary);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (tradingModeValue != null && tradingModeValue.equalsIgnoreCase("\ud83d\udd52")) {
                                            ArrayList recentMarkets = AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getRecentMarkets(item);
                                            if (recentMarkets != null) {
                                                // This reverses the list returned by
                                                // getRecentMarkets in place, so results come out in
                                                // reverse of the stored order.
                                                Collections.reverse(recentMarkets);

                                                Iterator recentIterator = recentMarkets.iterator();

                                                while (recentIterator.hasNext()) {
                                                    MarketItem recentMarket = (MarketItem) recentIterator.next();

                                                    Iterator marketIterator2 = marketSummaries.iterator();

                                                    while (marketIterator2.hasNext()) {
                                                        MarketSummaryItem marketSummary = (MarketSummaryItem) marketIterator2.next();

                                                        if (marketSummary.getSymbol().equalsIgnoreCase(recentMarket.getSymbol())) {
                                                            results.add(marketSummary);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (tradingModeValue != null && tradingModeValue.equalsIgnoreCase("USDT-PERP")) {
                                            Iterator iterator = marketSummaries.iterator();

                                            while (iterator.hasNext()) {
                                                MarketSummaryItem marketSummary = (MarketSummaryItem) iterator.next();
                                                if (marketSummary.isUSDTPerpetual()) {
                                                    results.add(marketSummary);
                                                }
                                            }
                                        } else if (tradingModeValue != null && tradingModeValue.equalsIgnoreCase("INV-PERP")) {
                                            Iterator iterator = marketSummaries.iterator();

                                            while (iterator.hasNext()) {
                                                MarketSummaryItem marketSummary = (MarketSummaryItem) iterator.next();

                                                if (marketSummary.isInversePerpetual()) {
                                                    results.add(marketSummary);
                                                }
                                            }
                                        } else if (tradingModeValue != null && tradingModeValue.equalsIgnoreCase("INV-FUT")) {
                                            Iterator iterator = marketSummaries.iterator();

                                            while (iterator.hasNext()) {
                                                MarketSummaryItem marketSummary = (MarketSummaryItem) iterator.next();
                                                if (marketSummary.isInverseFutures()) {
                                                    results.add(marketSummary);
                                                }
                                            }
                                        } else {
                                            Iterator iterator = marketSummaries.iterator();

                                            while (iterator.hasNext()) {
                                                MarketSummaryItem marketSummary = (MarketSummaryItem) iterator.next();
                                                if (marketSummary.getMarketName().equalsIgnoreCase(tradingModeValue)) {
                                                    results.add(marketSummary);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Applies after any branch above, keyword searches included.
                                if (AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).isHideInverseEnabled()) {
                                    // Removal is collected first and applied after the loop.
                                    // Removing during iteration would throw
                                    // ConcurrentModificationException.
                                    ArrayList summariesToRemove = new ArrayList();
                                    Iterator iterator = results.iterator();

                                    while (iterator.hasNext()) {
                                        MarketSummaryItem marketSummary = (MarketSummaryItem) iterator.next();

                                        if (marketSummary.getInfoItem() != null && marketSummary.getInfoItem().isInverse()) {
                                            summariesToRemove.add(marketSummary);
                                        }
                                    }

                                    results.removeAll(summariesToRemove);
                                }

                                subscriber.onNext(new Pair(results, null));
                                subscriber.onCompleted();
                            }
                        });
            }
        });
    }

    public void onSessionEnd() {
    }

    /**
     * Worked example: balance 1000, ask 50 and maxAllocationPercent 0.5 give 1000/50 = 20, then 20
     * * 0.5 = 10. An ask of 0 or less returns 0. A non-positive maxAllocationPercent leaves the
     * value unscaled.
     */
    public double calculateContractValue(String accountType, String item, String tradingType, double quantity, double bestBidPrice, double bestAskPrice, double balance, double maxAllocationPercent, String marketKey) {
        double contractValue = 0.0;
        if (bestAskPrice > 0) {
            contractValue = balance / bestAskPrice;

            if (maxAllocationPercent > 0) {
                contractValue = contractValue * maxAllocationPercent;
            }
        }

        return contractValue;
    }

    public Observable createEmptyObservable(String item, String market) {
        // Emits nothing and never completes or errors.
        Observable<MarketSummaryItem> getOrderBook = Observable.create(new Observable.OnSubscribe<MarketSummaryItem>() {
            @Override
            public void call(Subscriber<? super MarketSummaryItem> subscriber) {
            }
        });

        return getOrderBook;
    }

    public Observable placeOrderDefault(String side, String item, double price, double amount, boolean isPostOnly, String tradingMode, String market, HashMap parameters) {
        String tradingType = AppSettings.getInstance(context).getTradingMode();
        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String extra = AppSettings.getInstance(context).getPassphrase();
        String accountType = null;
        // accountType is always null on this path, and stopLoss is always -1.
        return placeOrderRequest(side, item, price, amount, isPostOnly, tradingMode, market, parameters, apiKey, apiSecret, extra, accountType, -1);
    }

    public String getDefaultValue(String item, String symbol, String tradingType, boolean enabled) {
        return "";
    }

    /**
     * The returned observable does not run the order until it is subscribed. The flags are cleared
     * right away, even if no one subscribes.
     */
    public Observable placeOrderRequest(String item, String symbol, double quantity, double price, boolean isClosePosition, String side, String type, HashMap parameters, String apiKey, String apiSecret, String passPhrase, String accountType, int stopLoss) {
        fundsLoaded = false;
        balancesLoaded = false;
        accountLoaded = false;
        candlesLoaded = false;
        balancesLoaded2 = false;
        return Observable.create(new OrderPlacement(this, quantity, price, apiKey, apiSecret, passPhrase, item, symbol, parameters, stopLoss, side, type));
    }

    public void syncServerTime() {
        // Any error is ignored, so a failed call stores nothing.
        Observable<KUCServerTimeResponse> serverTimeRequest = getApi().getKucoinServerTime("https://api.bitget.com/api/v2/timestamp")
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());

        if (serverTimeRequest != null) {
            updating = true;
            serverTimeRequest.subscribe(new Subscriber<KUCServerTimeResponse>() {
                @Override
                public void onCompleted() {
                    updating = false;
                }

                @Override
                public void onError(Throwable e) {
                    updating = false;
                }

                @Override
                public void onNext(KUCServerTimeResponse accountResponse) {
                    if (accountResponse != null) {
                        // offset between the server clock and the local clock
                        long timeStamp = FormatUtils.parseLongSafe(accountResponse.getData());
                        long currentTimeStamp = System.currentTimeMillis();
                        // A positive value means the server clock is ahead. Example: server
                        // 1000500, local 1000000 gives +500 ms.
                        long timeDiff = timeStamp - currentTimeStamp;

                        OrdersRepository.setServerTimeOffset(OrdersRepository.this, timeDiff);
                        OrdersRepository.setClockSynced(OrdersRepository.this, true);
                    }

                }
            });
        }
    }

    public Observable getCurrencyBalance(String item, String quantity, String marketKey) {
        String tradingType = "";

        // A non-empty marketKey overrides the stored trading type.
        if (marketKey != null && !marketKey.isEmpty()) {
            tradingType = marketKey;
        } else {
            tradingType = AppSettings.getInstance(context).getTradingMode();
        }

        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String extra = AppSettings.getInstance(context).getPassphrase();
        String accountType = null;
        int leverage = 0;

        // The alternate leverage replaces the normal leverage whenever it is enabled.
        if (AppSettings.getInstance(context).useAlternateLeverage()) {
            leverage = AppSettings.getInstance(context).getAlternateLeverage();
        } else {
            leverage = AppSettings.getInstance(context).getLeverage();
        }

        return fetchCurrencyBalance(item, quantity, marketKey, apiKey, apiSecret, extra, accountType, leverage);
    }

    public Observable fetchCurrencyBalance(String item, String amount, String marketKey, String apiKey, String apiSecret, String extra, String accountType, int leverage) {
        return Observable.create(new Observable.OnSubscribe<Pair<CurrencyBalanceResponse, GenericError>>() {

            @Override
            public void call(Subscriber<? super Pair<CurrencyBalanceResponse, GenericError>> subscriber) {
                // The trading type is resolved again at subscription time, so a settings change
                // between creating and subscribing is picked up.
                String tradingType = null;

                if (marketKey == null || marketKey.isEmpty()) {
                    tradingType = AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getTradingMode();
                } else {
                    tradingType = marketKey;
                }

                // Only "EXCHANGE", "MARGIN" and "FUTURES" are handled (any case). Any other value
                // emits nothing and never terminates.
                if (tradingType.equalsIgnoreCase("EXCHANGE") || tradingType.equalsIgnoreCase("MARGIN")) {
                    String tsInMillisString = getServerTimestamp();

                    String queryParams = "?currency=" + item;
                    // The signed text is timestamp + method + path + query, joined with no
                    // separators, for example "<ts>GET/api/v2/spot/account/assets?currency=USDT".
                    // Changing the order or any part changes the signature.
                    String datatoEncrypt = tsInMillisString + "GET/api/v2/spot/account/assets" + queryParams;
                    String signature = OrdersRepository.signRequest(datatoEncrypt, apiSecret);
                    String fullURL = "https://api.bitget.com/api/v2/spot/account/assets" + queryParams;

                    // Private requests go through selectApi(true). A null observable is reported
                    // as onError(null).
                    Observable<BTGBalanceResponse> balanceRequest = selectApi(true).getBitgetBalance(apiKey, signature, tsInMillisString, extra, fullURL);
                    if (balanceRequest != null) {

                        balanceRequest.subscribe(new Subscriber<BTGBalanceResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError error = new GenericError();

                                try {
                                    if (e instanceof HttpException) {
                                        // We had non-2XX http error
                                        HttpException httpException = (HttpException) e;

                                        // HTTP 429 gets its own error code and a localized
                                        // message. Other HTTP errors take "msg" from the JSON
                                        // body.
                                        if (httpException.code() == 429) {
                                            error = new GenericError("ERROR_CODE_0429");
                                            error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text));
                                        } else {
                                            String errorBody = httpException.response().errorBody().string();
                                            JSONObject jsonObject = new JSONObject(errorBody);

                                            //Check error
                                            String messageError = jsonObject.getString("msg");

                                            // This body text is swapped for a localized message.
                                            if (messageError.contains("To activate trading")) {
                                                messageError = OrdersRepository.getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error);
                                            }

                                            error.setMessage(messageError);
                                        }
                                    }
                                } catch (Exception exc) {
                                }

                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BTGBalanceResponse accountResponse) {
                                CurrencyBalanceResponse balanceResponse = null;
                                GenericError error = null;

                                if (accountResponse != null && accountResponse.getData() != null) {

                                    Iterator iterator = accountResponse.getData().iterator();
                                    while (iterator.hasNext()) {
                                        BTGBalanceResponse.AccountInfoResponseObject balanceInfo = (BTGBalanceResponse.AccountInfoResponseObject) iterator.next();

                                        // The first coin matching item, ignoring case, wins. No
                                        // match emits (null, null), which is different from the
                                        // (null, error) sent when data is missing.
                                        if (balanceInfo.getCoin().equalsIgnoreCase(item)) {
                                            double balance = Double.valueOf(balanceInfo.getAvailable());
                                            double balanceTotal = Double.valueOf(balanceInfo.getTotal());

                                            balanceResponse = new CurrencyBalanceResponse();
                                            balanceResponse.setCurrency(balanceInfo.getCoin());
                                            balanceResponse.setAvailable(Double.valueOf(balance));
                                            balanceResponse.setTotal(Double.valueOf(balanceTotal));

                                            break;
                                        }
                                    }
                                } else {
                                    error = new GenericError();
                                }

                                subscriber.onNext(new Pair<>(balanceResponse, error));
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                    }
                } else if (tradingType.equalsIgnoreCase("FUTURES")) {

                    String currencyBoard = item;

                    // "BTC" is renamed "XBT" and parentheses are stripped before building the
                    // query.
                    currencyBoard = currencyBoard.replace("BTC", "XBT");
                    currencyBoard = FormatUtils.stripParentheses(currencyBoard);

                    String tsInMillisString = getServerTimestamp();

                    String queryParams = "?currency=" + currencyBoard;
                    String datatoEncrypt = tsInMillisString + "GET/api/v1/account-overview" + queryParams;
                    String signature = OrdersRepository.signRequest(datatoEncrypt, apiSecret);
                    String fullURL = "https://api.bitget.com/api/v2/account-overview" + queryParams;

                    Observable<KUCFuturesBalanceResponse> balanceRequest = selectApi(true).fetchAccountOverview(apiKey, signature, tsInMillisString, extra, fullURL);
                    if (balanceRequest != null) {

                        balanceRequest.subscribe(new Subscriber<KUCFuturesBalanceResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError error = new GenericError();

                                try {
                                    if (e instanceof HttpException) {
                                        // We had non-2XX http error
                                        HttpException httpException = (HttpException) e;

                                        if (httpException.code() == 429) {
                                            error = new GenericError("ERROR_CODE_0429");
                                            error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text));
                                        } else {
                                            String errorBody = httpException.response().errorBody().string();
                                            JSONObject jsonObject = new JSONObject(errorBody);

                                            //Check error
                                            String messageError = jsonObject.getString("msg");

                                            if (messageError.contains("To activate trading")) {
                                                messageError = OrdersRepository.getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error);
                                            }

                                            error.setMessage(messageError);
                                        }
                                    }
                                } catch (Exception exc) {
                                }

                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCFuturesBalanceResponse accountResponse) {
                                CurrencyBalanceResponse balanceResponse = null;
                                GenericError error = null;

                                if (accountResponse != null && accountResponse.getData() != null) {
                                    // The futures response holds one account object, so there is
                                    // no per-coin search. The currency is taken from the response.
                                    KUCFuturesBalanceResponse.AccountInfoResponseObject balanceInfo = accountResponse.getData();

                                    double balance = Double.valueOf(balanceInfo.getAvailableBalance());
                                    double balanceTotal = Double.valueOf(balanceInfo.getAccountEquity());

                                    balanceResponse = new CurrencyBalanceResponse();
                                    balanceResponse.setCurrency(balanceInfo.getCurrency());
                                    balanceResponse.setAvailable(Double.valueOf(balance));
                                    balanceResponse.setTotal(Double.valueOf(balanceTotal));
                                } else {
                                    error = new GenericError();
                                }

                                subscriber.onNext(new Pair<>(balanceResponse, error));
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

    public void fillItemDetails(ExchangeInfoItem item) {
        if (item != null) {
            // Order types are filled first, then the allowed amount lot, then the fiat symbols. A
            // null item is ignored.
            fillOrderTypes(item);
            fillAllowedAmountLot(item);
            fillFiatSymbols(item);
        }
    }

    public void fillAllowedAmountLot(ExchangeInfoItem item) {
        if (item != null) {
            // The mark price is read through the default instance, not this one.
            OrdersRepository repository = OrdersRepository.getDefaultInstance();
            double markPrice = repository.getMarkPrice(item);
            item.setAllowedAmountLot(markPrice);
        }
    }

    public ExchangeApi getApi() {
        return exchangeApi;
    }

    /**
     * Returns null when the adapter yields no Retrofit instance.
     */
    public ExchangeApi createApiClient(APICredentials AppCredentials) {
        ArrayList sources = AppState.getInstance().getSources();

        BitgetProxyAdapterV2 builder = new BitgetProxyAdapterV2(sources, AppCredentials, 3);

        Retrofit retrofit = builder.getRetrofit();

        ExchangeApi newApi = null;

        if (retrofit != null) {
            newApi = retrofit.create(ExchangeApi.class);
        }

        return newApi;
    }

    public Observable fetchLeverage(String orderType, String marginMode, String direction) {
        String exchangeItem = orderType;
        String apiKey = "";
        String apiSecret = "";
        String extra = "";
        String currencyBoard = null;
        String tradingType = null;

        // A non-empty direction overrides the stored trading type. This path passes marginMode
        // second and currencyBoard as null.
        if (direction == null || direction.isEmpty()) {
            tradingType = AppSettings.getInstance(context).getTradingMode();
        } else {
            tradingType = direction;
        }

        apiKey = AppSettings.getInstance(context).getApiKey();
        apiSecret = AppSettings.getInstance(context).getApiSecret();
        extra = AppSettings.getInstance(context).getPassphrase();

        return fetchAccountLeverage(exchangeItem, marginMode, apiKey, apiSecret, extra, currencyBoard, tradingType);
    }

    public Observable fetchTicker(String item, String symbol, boolean showSuccess, String event) {
        return Observable.create(new TickerSubscribe(this, event, item, symbol, showSuccess));
    }

    public void fillFiatSymbols(ExchangeInfoItem item) {
        if (item != null) {
            String fiatCurrency = FormatUtils.getQuoteCurrency(item.getTradingMode());

            // All three symbols are reset to "" first, so a failed lookup leaves "" rather than an
            // earlier value.
            item.setFiatExchangeSymbol("");
            item.setFiatBaseSymbol("");
            item.setFiatQuoteSymbol("");

            ExchangeInfoItem exchangeSymbolItem = findExchangeInfoItem(fiatCurrency, "BGB", item.getTradingMode(), false, false);

            if (exchangeSymbolItem != null) {
                item.setFiatExchangeSymbol(exchangeSymbolItem.getSymbol());
            }

            //Fiat Base Symbol
            if (!FormatUtils.isFiatCurrency(item.getQuoteCurrency())) {
                exchangeSymbolItem = findExchangeInfoItem(fiatCurrency, item.getBaseCurrency(), item.getTradingMode(), false, false);

                if (exchangeSymbolItem != null) {
                    item.setFiatBaseSymbol(exchangeSymbolItem.getSymbol());
                }
            }

            //Fiat Quote Symbol
            if (!FormatUtils.isFiatCurrency(item.getBaseCurrency())) {
                exchangeSymbolItem = findExchangeInfoItem(fiatCurrency, item.getQuoteCurrency(), item.getTradingMode(), false, false);

                if (exchangeSymbolItem != null && !FormatUtils.isFiatCurrency(item.getQuoteCurrency())) {
                    item.setFiatQuoteSymbol(exchangeSymbolItem.getSymbol());
                }
            }
        }
    }

    /**
     * Uses the credentials passed in rather than the stored ones, but always the stored trading
     * type.
     */
    public Observable fetchLeverageForSymbol(String item, String symbol, String key, String secret, String passphrase, String mode) {
        String exchangeItem = item;
        String apiKey = key;
        String apiSecret = secret;
        String extra = passphrase;
        String currencyBoard = symbol;
        String tradingType = null;

        tradingType = AppSettings.getInstance(context).getTradingMode();

        return fetchAccountLeverage(exchangeItem, currencyBoard, apiKey, apiSecret, extra, mode, tradingType);
    }

    /**
     * Private calls use getActiveApi() and public calls use getApi(). Either may be null, and
     * callers here check for that.
     */
    public ExchangeApi selectApi(boolean isPrivate) {
        ExchangeApi selectedApi;

        if (isPrivate) {
            selectedApi = getActiveApi();
        } else {
            selectedApi = getApi();
        }
        return selectedApi;
    }



    // -------------------------------------------------------------------------
    // Transferencia entre cuentas Spot y Futuros
    // -------------------------------------------------------------------------
    /**
     * Transfiere fondos entre cuentas Spot y Futuros
     * @param amount importe a transferir
     * @param symbol símbolo del activo base (ej. "BTC")
     * @param fromAccount cuenta de origen
     * @param toAccount cuenta de destino
     * @return Observable con respuesta genérica
     */
    public Observable transferFunds(double amount, String symbol, String fromAccount, String toAccount) {
        // Observable.create runs this block on every subscribe, so each subscription reads the
        // settings again and sends a new transfer request.
        Observable observable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber subscriber) {
                String key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                String secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                String passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();
                String symbol2 = symbol;
                // The sign is dropped, so the direction comes only from fromAccount and toAccount.
                // For example, -0.5 is sent as "0.5". The value is scaled to 10 decimals with
                // HALF_DOWN before formatting.
                String amount2 = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));

                String from = "";
                String to = "";
                // Only EXCHANGE, FUTURES and FUT_USDC are mapped, compared case-insensitively. Any
                // other name leaves the type as an empty string in the body.
                if (fromAccount.equalsIgnoreCase("EXCHANGE")) {
                    from = "spot";
                } else if (fromAccount.equalsIgnoreCase("FUTURES")) {
                    from = "usdt_futures";
                } else if (fromAccount.equalsIgnoreCase("FUT_USDC")) {
                    from = "usdc_futures";
                }
                if (toAccount.equalsIgnoreCase("EXCHANGE")) {
                    to= "spot";
                } else if (toAccount.equalsIgnoreCase("FUTURES")) {
                    to = "usdt_futures";
                } else if (toAccount.equalsIgnoreCase("FUT_USDC")) {
                    to = "usdc_futures";
                }

                JSONObject body = new JSONObject();
                try {
                    body.put("fromType", from);
                    body.put("toType", to);
                    body.put("coin", symbol2);
                    body.put("amount", amount2);
                } catch (Exception e) {
                }

                // The signed text and the request body must be the same bytes. That is why params
                // feeds both signRequest and RequestBody, and why newlines are stripped before
                // signing.
                String params = body.toString().replace("\n", "");
                String requestSign = "";
                String timeUTC = getServerTimestamp();
                // The signature covers timestamp + method + path + body. The same timeUTC is then
                // sent with the request, so it must be read once and reused, not fetched again.
                String msg_for_sign = timeUTC + "POST/api/v2/spot/wallet/transfer" + params;
                requestSign = signRequest(msg_for_sign, secret);
                RequestBody rb = RequestBody.create(MediaType.parse("application/json"), params);

                String _endpoint = "https://api.bitget.com/api/v2/spot/wallet/transfer";
                _endpoint = _endpoint + "";
                Observable o = selectApi(true).postBitgetSignedBodyAlt(key, requestSign, timeUTC, passphrase, _endpoint, rb);
                if (o != null) {

                    o.subscribe(new Subscriber<BTGAPIResponseBaseObject>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable error) {

                            // The connectivity check comes first, so an offline device always gets
                            // the connection_error text instead of the server message.
                            if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected()) {

                                GenericError paramObject1 = new GenericError();
                                if (error instanceof HttpException) {
                                    try {
                                        HttpException httpException = (HttpException) error;
                                        // The server message from the JSON "msg" field is
                                        // translated from English into the account language. If
                                        // the body cannot be read or parsed, an error with no
                                        // message is emitted.
                                        String string = new JSONObject(httpException.response().errorBody().string()).getString("msg");

                                        String language = AccountManager.getInstance(getAppContext(OrdersRepository.this)).getLanguageCode();
                                        Observable<String> o = Translator.getInstance(getAppContext(OrdersRepository.this)).translate(string, "en", language);
                                        if (o != null) {
                                            o.subscribe(new Subscriber<String>() {
                                                @Override
                                                public void onCompleted() {

                                                }

                                                @Override
                                                public void onError(Throwable e) {

                                                    // If translation fails, the raw server message is
                                                    // still delivered, and the stream completes.
                                                    GenericError paramObject2 = new GenericError();
                                                    paramObject2.setMessage(string);
                                                    subscriber.onNext(paramObject2);
                                                    subscriber.onCompleted();
                                                }

                                                @Override
                                                public void onNext(String response) {
                                                    // An empty or null translation falls back to the
                                                    // untranslated server message.
                                                    if (response == null || response.isEmpty()) {
                                                        response = string;
                                                    }
                                                    GenericError paramObject2 = new GenericError();
                                                    paramObject2.setMessage(response);
                                                    subscriber.onNext(paramObject2);
                                                    subscriber.onCompleted();
                                                }
                                            });
                                        }
                                    } catch (Exception exception) {
                                        subscriber.onNext(paramObject1);
                                        subscriber.onCompleted();
                                    }
                                } else {

                                    subscriber.onNext(paramObject1);
                                    subscriber.onCompleted();
                                }
                            } else {

                                GenericError paramObject2 = new GenericError();
                                paramObject2.setMessage(getAppContext(OrdersRepository.this).getString(R.string.connection_error));
                                subscriber.onNext(paramObject2);
                                subscriber.onCompleted();
                            }
                        }

                        @Override
                        public void onNext(BTGAPIResponseBaseObject baseObject) {

                            GenericError paramObject = null;
                            // A null GenericError tells the caller the transfer succeeded. A
                            // non-null one, even with no message, means it failed.
                            if (baseObject == null || !baseObject.isSuccess()) {

                                paramObject = new GenericError();
                            }
                            subscriber.onNext(paramObject);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // When no API observable is available, the caller still gets one error and
                    // completion instead of a stream that never ends.
                    subscriber.onNext(new GenericError());
                    subscriber.onCompleted();
                }
            }
        });
        return observable;
    }

    /**
     * Rellena los tipos de órdenes soportados
     * @param info información del símbolo
     */
    public void fillOrderTypes(ExchangeInfoItem info) {
        // A null info is ignored. Otherwise both the order types and the sub-type params on info
        // are replaced.
        if (info != null) {
            ArrayList<KTOrderType> newflagOne = new ArrayList();
            ArrayList<String> allowedOrderTypes = getAllowedOrderTypes(info);

            // The order types keep the order returned by getAllowedOrderTypes.
            for (String orderType: allowedOrderTypes) {
                KTOrderType nType = new KTOrderType(AppConstants.OrderTypeValue.valueOf(FormatUtils.parseOrderType(orderType).name()));
                newflagOne.add(nType);
            }
            info.setNewOrderTypes(newflagOne);
            // The sub-type params are rebuilt as empty params for the new type list.
            info.setNewOrderSubTypes(getDefaultInstance().createEmptyParams(info));
        }
    }

    /**
     * Devuelve una lista sin repetidos de los mercados de negociación disponibles
     * @return lista de mercados
     */
    public ArrayList listSymbols() {
        // Duplicates are removed with a linear contains check, and the first occurrence is kept.
        // The order follows map iteration, which ConcurrentHashMap does not define.
        ArrayList<String> list = new ArrayList();
        ConcurrentHashMap items = this.exchangeItems;
        // If exchangeItems has not been loaded, an empty list is returned.
        if (items != null) {
            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                String symbol = item.getTradingMarket();
                // Items with an empty trading market are skipped.
                if (FormatUtils.isNotEmpty(symbol) && !list.contains(symbol)) {
                    list.add(symbol);
                }
            }
        }
        return list;
    }

    /**
     * Obtiene la información de apalancamiento de la cuenta de futuros
     * @param tradeCoin moneda base del símbolo
     * @param quoteCoin moneda de cotización del símbolo
     * @param from tipo de mercado; si está vacío se usa el de la configuración
     * @return Observable con el par (apalancamiento, error)
     */
    public Observable fetchAccountLeverage(String tradeCoin, String quoteCoin, String tradeCombine, String marginCoin, String account, String futures, String from) {
        // Emits a single Pair in which exactly one side is non-null: the leverage on success, the
        // error otherwise. Only a missing exchange info item or API observable ends the stream
        // through onError(null) instead.
        return Observable
                .create(new Observable.OnSubscribe<Pair<LeverageItem, GenericError>>() {

                    @Override
                    public void call(Subscriber<? super Pair<LeverageItem, GenericError>> subscriber) {
                        // USDC mode decides both which profile index is read and which set of
                        // stored credentials goes with it.
                        boolean targetAccount = AppSettings.getInstance(getAppContext(OrdersRepository.this)).isUsdcMode();
                        int profile = 0;

                        if (targetAccount) {
                            profile = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountIndex();
                        } else {
                            profile = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountIndex();
                        }

                        String key = "";
                        String secret = "";
                        String passphrase = "";

                        if (targetAccount) {
                            key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(profile, true);
                            secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(profile, true);
                            passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(profile, true);
                        } else {
                            key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(profile, true);
                            secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(profile, true);
                            passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(profile, true);
                        }

                        // Missing credentials are reported as a normal Pair value, not onError, so
                        // subscribers only need to handle onNext for this case.
                        if (key == null || key.isEmpty() || secret == null || secret.isEmpty() || passphrase == null || passphrase.isEmpty()) {
                            GenericError paramObject = new GenericError();
                            paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                            subscriber.onNext(new Pair<>(null, paramObject));
                            subscriber.onCompleted();
                            return;
                        }

                        String symbol2 = from;
                        // An empty from falls back to the configured default quote coin. The
                        // result is used both for building the symbol and for choosing the product
                        // type below.
                        if (symbol2 == null || symbol2.isEmpty()) {
                            symbol2 = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getDefaultQuoteCoin();
                        }

                        String flagOneSymbol = buildSymbol(tradeCoin, quoteCoin, symbol2);

                        ExchangeInfoItem info = OrdersRepository.findExchangeInfo(OrdersRepository.this, flagOneSymbol, symbol2);
                        if (info != null) {
                            String timeUTC = getServerTimestamp();

                            // The query, including its leading "?", is part of the signed text.
                            // The same string is appended to the endpoint, so any change to it
                            // must be made in both places.
                            String query = "?symbol=" + flagOneSymbol + "&marginCoin=" +
                                    info.getTradingMarket().toUpperCase() + "&productType=" +
                                    (symbol2.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES");

                            String msg_for_sign = timeUTC + "GET/api/v2/mix/account/account" + query;
                            String requestSign = signRequest(msg_for_sign, secret);

                            String _endpoint = "https://api.bitget.com/api/v2/mix/account/account" + query;

                            Observable o = selectApi(true).getBitgetFuturesSingleAccount(key, requestSign, timeUTC, passphrase, _endpoint);

                            if (o != null) {
                                o.subscribe(new Subscriber<BTGFuturesSingleAccountResponse>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable error) {

                                        GenericError paramObject = new GenericError();
                                        try {

                                            if (error instanceof HttpException) {
                                                HttpException httpException = (HttpException) error;

                                                // HTTP 429 is mapped to the ERROR_CODE_0429 code, so
                                                // callers can tell rate limiting apart from other
                                                // failures.
                                                if (httpException.code() == 429) {
                                                    GenericError paramObject2 = new GenericError("ERROR_CODE_0429");
                                                    paramObject2.setMessage(getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                                    subscriber.onNext(new Pair<>(null, paramObject2));
                                                    subscriber.onCompleted();

                                                } else {
                                                    String errorMessage = httpException.response().errorBody().string();
                                                    errorMessage = new JSONObject(errorMessage).getString("msg");

                                                    // A timestamp rejection is reported first and then
                                                    // triggers syncServerTime(), so the caller gets its error
                                                    // before the reconnection starts.
                                                    if (errorMessage !=null && errorMessage.contains("KC-API-TIMESTAMP")) {

                                                        paramObject = new GenericError();
                                                        paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                                        subscriber.onNext(new Pair<>(null, paramObject));
                                                        subscriber.onCompleted();
                                                        syncServerTime();

                                                    } else if (errorMessage != null && (errorMessage.contains("KC-API-KEY") || errorMessage.contains("KC-API-SIGN") || errorMessage.contains("KC-API-PASSPHRASE"))) {

                                                        paramObject = new GenericError();
                                                        paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                                        subscriber.onNext(new Pair<>(null, paramObject));
                                                        subscriber.onCompleted();

                                                    } else if (errorMessage != null && errorMessage.contains("To activate trading")) {

                                                        paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                                        subscriber.onNext(new Pair<>(null, paramObject));
                                                        subscriber.onCompleted();

                                                    } else {

                                                        paramObject.setMessage(errorMessage);
                                                        subscriber.onNext(new Pair<>(null, paramObject));
                                                        subscriber.onCompleted();
                                                    }
                                                }
                                            } else {
                                                subscriber.onNext(new Pair<>(null, paramObject));
                                                subscriber.onCompleted();
                                            }
                                        } catch (Exception e) {
                                            // Any failure while reading the error body still emits
                                            // an error Pair, so the stream always completes.
                                            subscriber.onNext(new Pair<>(null, paramObject));
                                            subscriber.onCompleted();
                                        }
                                    }

                                    @Override
                                    public void onNext(BTGFuturesSingleAccountResponse responseObject) {

                                        final String symbol = from;

                                        if (symbol == null || symbol.isEmpty()) {
                                            String quote = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getDefaultQuoteCoin();
                                        }

                                        LeverageItem paramObject = new LeverageItem();
                                        // Stays 0.0 when no leverage field applies.
                                        // parseDoubleSafe is expected to return a number for
                                        // unparsable text.
                                        double paramDouble = 0.0;

                                        BTGFuturesSingleAccountResponse.DataResponseObject accountResponseObject = responseObject.getData();

                                        // The exchange reports "isolated" or "crossed". These are
                                        // stored as ISOLATED and CROSS, and the value is also kept
                                        // in activeSymbol.
                                        String _margin = accountResponseObject.getMarginMode();
                                        if (_margin !=null && _margin.equalsIgnoreCase("isolated")) {
                                            paramObject.setMarginType("ISOLATED");
                                            activeSymbol = "ISOLATED";

                                        } else if (_margin !=null && _margin.equalsIgnoreCase("crossed")) {
                                            paramObject.setMarginType("CROSS");
                                            activeSymbol = "CROSS";
                                        } else {
                                            paramObject.setMarginType("");
                                        }

                                        // Cross mode reads the crossed leverage, and isolated mode
                                        // reads the long-side isolated leverage.
                                        if (FormatUtils.isNotEmpty(activeSymbol)) {
                                            if (activeSymbol.equalsIgnoreCase("CROSS")) {
                                                paramDouble = FormatUtils.parseDoubleSafe(accountResponseObject.getCrossedMarginLeverage());
                                            } else if (activeSymbol.equalsIgnoreCase("ISOLATED")) {
                                                paramDouble = FormatUtils.parseDoubleSafe(accountResponseObject.getIsolatedLongLever());
                                            }
                                        }

                                        String posMode = accountResponseObject.getPosMode();
                                        // In hedge mode the long-side isolated leverage is used
                                        // whatever the margin mode, overriding the value read
                                        // above.
                                        if (posMode !=null && posMode.equalsIgnoreCase("hedge_mode")) {
                                            paramDouble = FormatUtils.parseDoubleSafe(accountResponseObject.getIsolatedLongLever());
                                        }

                                        paramObject.setLeverage(paramDouble);

                                        subscriber.onNext(new Pair<>(paramObject, null));
                                        subscriber.onCompleted();
                                    }
                                });
                            } else {
                                subscriber.onError(null);
                            }
                        } else {
                            subscriber.onError(null);
                        }
                    }
                });
    }

    /**
     * Deposita margen en una posición
     * @param margin cantidad a depositar
     * @param symbol símbolo completo
     * @return Observable con resultado genérico
     */
    public Observable depositMargin(double margin, boolean coin, String symbol, boolean type) {
        return Observable
            .create(new Observable.OnSubscribe<Object>() {

                @Override
                public void call(Subscriber subscriber) {
                    String key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                    String secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                    String passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();
                    // Unlike transferFunds, the margin keeps its sign. It is scaled to 10 decimals
                    // with HALF_DOWN.
                    String symbol2 = decimalFormat.format(new BigDecimal(margin).setScale(10, RoundingMode.HALF_DOWN));
                    // A new 8 character bizNo is generated for every subscription, so each call
                    // sends a different client id.
                    String randomClientId = FormatUtils.randomAlphanumeric(8);

                    JSONObject body = new JSONObject();
                    try {
                        body.put("symbol", symbol);
                        body.put("margin", symbol2);
                        body.put("bizNo", randomClientId);
                    } catch (Exception e) {
                    }

                    String params = body.toString().replace("\n", "");
                    String requestSign = "";
                    String timeUTC = getServerTimestamp();
                    String msg_for_sign = timeUTC + "POST/api/v1/position/margin/deposit-margin" + params;
                    requestSign = signRequest(msg_for_sign, secret);
                    RequestBody rb = RequestBody.create(MediaType.parse("application/json"), params);

                    String _endpoint = "https://api.bitget.com/api/v2/position/margin/deposit-margin";
                    _endpoint = _endpoint + "";
                    Observable o = selectApi(true).postBitgetSignedBodyAlt(key, requestSign, timeUTC, passphrase, _endpoint, rb);
                    if (o != null) {

                        o.subscribe(new Subscriber<BTGAPIResponseBaseObject>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable error) {

                                // Same error path as in transferFunds: the offline message, then
                                // the translated server message, then the raw message as fallback.
                                if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected()) {

                                    GenericError paramObject1 = new GenericError();
                                    if (error instanceof HttpException) {
                                        try {
                                            HttpException httpException = (HttpException) error;
                                            String string = new JSONObject(httpException.response().errorBody().string()).getString("msg");

                                            String language = AccountManager.getInstance(getAppContext(OrdersRepository.this)).getLanguageCode();
                                            Observable<String> o = Translator.getInstance(getAppContext(OrdersRepository.this)).translate(string, "en", language);
                                            if (o != null) {
                                                o.subscribe(new Subscriber<String>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {

                                                        GenericError paramObject2 = new GenericError();
                                                        paramObject2.setMessage(string);
                                                        subscriber.onNext(paramObject2);
                                                        subscriber.onCompleted();
                                                    }

                                                    @Override
                                                    public void onNext(String response) {
                                                        if (response == null || response.isEmpty()) {
                                                            response = string;
                                                        }
                                                        GenericError paramObject2 = new GenericError();
                                                        paramObject2.setMessage(response);
                                                        subscriber.onNext(paramObject2);
                                                        subscriber.onCompleted();
                                                    }
                                                });
                                            }
                                        } catch (Exception exception) {
                                            subscriber.onNext(paramObject1);
                                            subscriber.onCompleted();
                                        }
                                    } else {

                                        subscriber.onNext(paramObject1);
                                        subscriber.onCompleted();
                                    }
                                } else {

                                    GenericError paramObject2 = new GenericError();
                                    paramObject2.setMessage(getAppContext(OrdersRepository.this).getString(R.string.connection_error));
                                    subscriber.onNext(paramObject2);
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onNext(BTGAPIResponseBaseObject baseObject) {

                                // Null means success. When the server answers but reports failure,
                                // its message is passed on. A null response gives an error with no
                                // message.
                                GenericError paramObject = null;
                                if (baseObject == null) {
                                    paramObject = new GenericError();
                                } else if (!baseObject.isSuccess()) {
                                     paramObject = new GenericError();
                                     paramObject.setMessage(baseObject.getMsg());
                                }
                                subscriber.onNext(paramObject);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onNext(new GenericError());
                        subscriber.onCompleted();
                    }
                }
            });

    }

    /**
     * Parses scanned key content as JSON. Returns null on malformed JSON, on missing "apiKey" or
     * "secretKey", or on empty values.
     */
    public APICredentials parseCredentials(String content) {

        APICredentials response = null;
        boolean webApiQR = Boolean.FALSE;
        String apiKey = "";
        String apiSecret = "";
        String passphrase = "";
        try {
            JSONObject jsonKeys = new JSONObject(content);
            // las claves del QR web vienen desordenadas y traen la passphrase
            if (content.contains("comment")) {
                String comment = jsonKeys.getString("comment");
                if (comment !=null && comment.equalsIgnoreCase("qr_web")) {
                    webApiQR = Boolean.TRUE;
                } else {
                    webApiQR = Boolean.FALSE;
                }
            }
            if (content.contains("apiKey") && content.contains("secretKey")) {
                apiKey = new String(jsonKeys.getString("apiKey"));
                apiSecret = new String(jsonKeys.getString("secretKey"));

                if (webApiQR) {
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    // Web QR keys are stored rotated and reversed. The last 6 characters move to
                    // the front and the result is reversed, so "abcdefghij" becomes "efghij" +
                    // "abcd" = "efghijabcd", then "dcbajihgfe". A key shorter than 6 characters
                    // throws StringIndexOutOfBoundsException, which the JSONException catch below
                    // does not handle.
                    StringBuffer sb = new StringBuffer(apiKey);
                    sb = sb.reverse();
                    apiKey = sb.toString();

                    // Same transform for the secret with an 8 character rotation. A secret shorter
                    // than 8 characters throws here.
                    apiSecret = apiSecret.substring(apiSecret.length() - 8) + apiSecret.substring(0, apiSecret.length() - 8);
                    StringBuffer sb2 = new StringBuffer(apiSecret);
                    sb2 = sb2.reverse();
                    apiSecret = sb2.toString();

                    // The passphrase is read only from web QR payloads. Any other payload yields
                    // credentials with an empty passphrase.
                    passphrase = jsonKeys.getString("passphrase");
                }
            }
        } catch (JSONException e) {
            // no se registra: el mensaje de la excepción puede contener las claves
        }

        // Null is returned unless both key and secret are non-empty. The passphrase may be empty.
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            response = new APICredentials();
            response.setApiKey(apiKey);
            response.setApiSecret(apiSecret);
            response.setPassphrase(passphrase);
        }
        return response;
    }

    public String resolveSymbol(String from, String to, String key) {
        // Returns an empty string, never null, when no exchange info item matches.
        String response = "";
        ExchangeInfoItem exchangeInfoItem = findExchangeInfoItem(from, to, key, false, false);
        if( exchangeInfoItem != null) {
            response = exchangeInfoItem.getSymbol();
        }
        return response;
    }

    public Observable fetchOrders(int offset, boolean reset, boolean fetchAll, String type) {
        // Null credentials mean the balances are fetched with the stored credentials.
        return fetchAssetBalances(offset, reset, fetchAll, type, null);
    }

    public Observable fetchOrdersForCredentials(int offset, boolean reset, boolean fetchAll, String type, APICredentials credentials) {

        Observable observable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber subscriber) {

            }
        });
        return observable;
    }

    /**
     * Returns the last price for the asset and quote pair, or null when balanceMap is unset,
     * either argument is null, or neither spelling is a key. Both symbols are uppercased, so "btc"
     * and "usdt" try "USDTBTC" first, then "BTCUSDT". The Boolean is false when the quote-first
     * key matched and true when the asset-first key matched.
     */
    public Pair findMarketPrice(String asset, String quoteAsset) {
        Pair pair = null;
        if (this.balanceMap != null && asset != null && quoteAsset != null) {
            String symbol1 = quoteAsset.toUpperCase() + asset.toUpperCase();
            String symbol2 = asset.toUpperCase() + quoteAsset.toUpperCase();
            // Once the quote-first key exists, the asset-first key is never tried, even if the
            // stored value is null.
            if (this.balanceMap.containsKey(symbol1)) {
                MarketSummaryItem result = (MarketSummaryItem) this.balanceMap.get(symbol1);
                if (result != null) {
                    double lastPrice = result.getLast();
                    pair = new Pair(lastPrice, false);
                }
            } else if (this.balanceMap.containsKey(symbol2)) {
                MarketSummaryItem result = (MarketSummaryItem) this.balanceMap.get(symbol2);
                if (result != null) {
                    double lastPrice = result.getLast();
                    pair = new Pair(lastPrice, true);
                }
            }
        }
        return pair;
    }

    /**
     * The argument is ignored. Each call returns a new empty map, so callers can fill it without
     * affecting other callers.
     */
    public HashMap createEmptyParams(final ExchangeInfoItem exchangeInfoItem) {
        return new HashMap();
    }

    /**
     * Every API outcome, success or failure, emits exactly one Pair(ExchangeBalanceResponse or
     * null, GenericError or null) and then completes. Explicit credentials take precedence over
     * the keys stored for accountId.
     */
    public Observable fetchAssetBalances(final int accountId, final boolean margin, final boolean showZeroBalances, final String market, final APICredentials apiCredentials) {

        Observable result = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriberObject) {
                final Subscriber subscriber = (Subscriber) subscriberObject;

                String secret;
                String signature;
                String apiKey;

                ExchangeApi api;

                if (apiCredentials != null) {
                    secret = apiCredentials.getApiSecret();
                    signature = apiCredentials.getPassphrase();
                    apiKey = apiCredentials.getApiKey();
                    api = createApiClient(apiCredentials);

                    // No request is sent when no client can be built for the given credentials.
                    // The subscriber gets a blank error.
                    if (api == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // Stored keys are per account. The margin flag selects the futures key set
                    // instead of the spot key set.
                    secret = margin ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(accountId, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(accountId, false);
                    signature = margin ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(accountId, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(accountId, false);
                    apiKey = margin ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(accountId, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(accountId, false);
                    api = selectApi(true);
                }

                // Fails before any network call when no secret is available, using the
                // ERROR_CODE_1002 code.
                if (FormatUtils.isNullOrEmpty(secret)) {
                    subscriber.onNext(new Pair(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                // One timestamp value is used for both the signed string and the request header.
                // The two must be identical, so it is read only once.
                String timestamp = getServerTimestamp();

                // The signed string is the timestamp, then the method, then the request path. That
                // path must stay in step with the URL passed alongside it.
                final Observable responseResult = api.getBitgetBalance(apiKey, signRequest(timestamp + "GET/api/v2/spot/account/assets", secret), timestamp, signature, "https://api.bitget.com/api/v2/spot/account/assets" + "");
                if (responseResult != null) {
                    responseResult.subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }
                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            try {
                                if (e instanceof HttpException) {
                                    HttpException httpException = (HttpException) e;
                                    // A 429 status is reported as a rate-limit error with
                                    // localized text, and the error body is not read.
                                    if (httpException.code() == 429) {
                                        error = new GenericError("ERROR_CODE_0429");
                                        error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                    } else {
                                        // Other HTTP errors must carry a JSON body with a "msg"
                                        // field. If the body is missing or cannot be parsed, the
                                        // catch below emits the blank error.
                                        JSONObject json = new JSONObject(httpException.response().errorBody().string());
                                        String msg = json.getString("msg");
                                        if (msg != null &&
                                                (msg.contains("KC-API-TIMESTAMP"))) {
                                            error = new GenericError();
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                            subscriber.onNext(new Pair(null, error));
                                            subscriber.onCompleted();
                                            syncServerTime();
                                            return;
                                        } else if (msg != null &&
                                                (msg.contains("KC-API-KEY") || msg.contains("KC-API-SIGN") || msg.contains("KC-API-PASSPHRASE"))) {
                                            error = new GenericError();
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                            subscriber.onNext(new Pair(null, error));
                                            subscriber.onCompleted();
                                            return;
                                        }
                                        // Any message not matched above is shown to the user
                                        // exactly as the exchange sent it.
                                        if (msg != null && msg.contains("To activate trading")) {
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                        } else {
                                            error.setMessage(msg);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Even an exception while reading the error body ends in one
                                // emitted Pair, so subscribers always get a terminal value.
                                subscriber.onNext(new Pair(null, error));
                                subscriber.onCompleted();
                                return;
                            }
                            subscriber.onNext(new Pair(null, error));
                            subscriber.onCompleted();
                        }
                        @Override
                        public void onNext(Object response) {

                            handleBalanceResponse((BTGBalanceResponse) response);
                        }

                        private void handleBalanceResponse(final BTGBalanceResponse balanceResponse) {
                            ExchangeBalanceResponse result = null;
                            GenericError error = null;
                            // An empty reply, or a reply without data, counts as an error even
                            // though the HTTP call succeeded.
                            if (balanceResponse == null || balanceResponse.getData() == null) {
                                error = new GenericError();
                                subscriber.onNext(new Pair(result, error));
                                subscriber.onCompleted();
                                return;
                            }
                            result = new ExchangeBalanceResponse();
                            ArrayList balanceItems = new ArrayList();

                            // data is assumed to be an ArrayList. A different list type throws a
                            // ClassCastException.
                            ArrayList<BTGBalanceResponse.AccountInfoResponseObject> data = (ArrayList<BTGBalanceResponse.AccountInfoResponseObject>) balanceResponse.getData();
                            for (BTGBalanceResponse.AccountInfoResponseObject item : data) {

                                try {
                                    // throws for an unparsable amount, which skips the entry
                                    Double.valueOf(item.getAvailable()).doubleValue();
                                    // An entry is kept when its total is above zero or when
                                    // showZeroBalances is false. A total that cannot be parsed
                                    // also skips the entry.
                                    if (Double.valueOf(item.getTotal()) > 0.00 || !showZeroBalances) {
                                        CurrencyBalanceItem itemObj = new CurrencyBalanceItem();
                                        // The display name comes from CurrenciesRepository. The
                                        // raw coin code is kept as the currency key.
                                        itemObj.setCurrencyLong(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this)).getCurrencyName(item.getCoin()));
                                        itemObj.setCurrency(item.getCoin());
                                        itemObj.setAvailable(Double.valueOf(item.getAvailable()));
                                        itemObj.setBalance(Double.valueOf(item.getTotal()));
                                        balanceItems.add(itemObj);
                                    }
                                } catch(Exception ex) {}
                            }
                            result.setBalances(balanceItems);
                            // The account type name and id are read from settings, not from the
                            // accountId argument.
                            result.setAccountTypeName(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getWalletName("EXCHANGE"));
                            result.setAccountId(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountIndex());
                            result.setWalletTotalCurrency(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getWalletTotalCurrency("EXCHANGE"));
                            result.setFiatSymbol(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getFiatSymbol());
                            subscriber.onNext(new Pair(result, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                }
            }
        });
        return result;
    }

    /**
     * Whether futures is enabled decides both the account type and the margin flag passed on.
     */
    public Observable fetchOrdersForCredentials(final boolean showZeroBalances, final APICredentials apiCredentials) {
        boolean futuresEnabled = AppSettings.getInstance(context).isFuturesSelected();
        return fetchAssetBalances(futuresEnabled ? AppSettings.getInstance(context).getAccountIndex() : AppSettings.getInstance(context).getAccountIndex(), futuresEnabled, showZeroBalances, null,  apiCredentials);
    }


    /**
     * Only the FUTURES market type produces options. Any other type, missing exchange info, or a
     * maximum leverage other than 100, 50, 33.33 or 20 gives an empty list.
     */
    public ArrayList getLeverageOptions(final String coinType, final String priceType, String marketType) {

        ArrayList result = new ArrayList();
        if (marketType == null || marketType.isEmpty()) {
            marketType = AppSettings.getInstance(context).getTradingMode();
        }
        if (marketType.equalsIgnoreCase("FUTURES")) {

                double maxLeverage = 0.0;
                ExchangeInfoItem exchangeInfoItemData = findExchangeInfo(buildSymbol(coinType, priceType, marketType), "FUTURES");
                if (exchangeInfoItemData != null) {
                    maxLeverage = Double.valueOf(exchangeInfoItemData.getMaxLeverage());
                }
                if (maxLeverage == 100.0) {
                    result.add("1x");
                    result.add("2x");
                    result.add("3x");
                    result.add("5x");
                    result.add("10x");
                    result.add("25x");
                    result.add("50x");
                    result.add("100x");
                } else if (maxLeverage == 50.0) {
                    result.add("1x");
                    result.add("2x");
                    result.add("3x");
                    result.add("5x");
                    result.add("10x");
                    result.add("25x");
                    result.add("35x");
                    result.add("50x");
                } else if (maxLeverage == 33.33) {
                    result.add("1x");
                    result.add("2x");
                    result.add("3x");
                    result.add("5x");
                    result.add("10x");
                    result.add("25x");
                    result.add("33.3x");
                } else if (maxLeverage == 20.0) {
                    result.add("1x");
                    result.add("2x");
                    result.add("3x");
                    result.add("4x");
                    result.add("5x");
                    result.add("10x");
                    result.add("15x");
                    result.add("20x");
                }
            }
            return result;
    }

    /**
     * Returns the intersection of OrderConstants.orderTypes and the item's order types, in
     * ORDER_TYPES order. Each entry keeps the spelling the exchange used.
     */
    public ArrayList getAllowedOrderTypes(final ExchangeInfoItem exchangeInfoItem) {
        ArrayList result = new ArrayList();
        boolean featureEnabled = AppSettings.getInstance().isFeatureEnabled();
        boolean canOco = false;
        if (featureEnabled) {
            canOco = exchangeInfoItem.isOcoSupported();
        }

        if (exchangeInfoItem != null) {
            String marketType = exchangeInfoItem.getTradingMode();
            if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
                if (exchangeInfoItem.getOrderTypes() != null) {
                    // The break stops a type from being added twice when the exchange lists it
                    // more than once.
                    for (String type : OrderConstants.orderTypes) {
                        for (String allowedType : (ArrayList<String>) exchangeInfoItem.getOrderTypes()) {
                            if (type.equalsIgnoreCase(allowedType)) {
                                result.add(allowedType);
                                break;
                            }
                        }
                    }
                }
            } else if (marketType != null && marketType.equalsIgnoreCase("MARGIN")) {
                // The margin branch leaves out TAKE_PROFIT, TAKE_PROFIT_LIMIT and OCO, even when
                // the exchange lists them.
                if (exchangeInfoItem.getOrderTypes() != null) {
                    for (String type : OrderConstants.orderTypes) {
                        for (String allowedType : (ArrayList<String>) exchangeInfoItem.getOrderTypes()) {
                            if (type.equalsIgnoreCase(allowedType) &&
                                    !type.equalsIgnoreCase("TAKE_PROFIT") &&
                                    !type.equalsIgnoreCase("TAKE_PROFIT_LIMIT") &&
                                    !type.equalsIgnoreCase("OCO")) {
                                result.add(allowedType);
                                break;
                            }
                        }
                    }
                }
            } else {
                if (exchangeInfoItem.getOrderTypes() != null) {
                    for (String type : OrderConstants.orderTypes) {
                        for (String allowedType : (ArrayList<String>) exchangeInfoItem.getOrderTypes()) {
                            if (type.equalsIgnoreCase(allowedType)) {
                                result.add(allowedType);
                                break;
                            }
                        }
                    }
                }
            }
            // When nothing matched, every known type is offered instead. In the margin branch,
            // this includes the types excluded above.
            if (result.isEmpty()) {
                for (String type : OrderConstants.orderTypes) {
                    result.add(type);
                }
            }
        }

        // OCO is offered only when the feature flag is on and the item reports OCO support.
        if (!canOco) {
            result.remove("OCO");
        }

        return result;
    }
    /**
     * Uses the futures account type and margin=true when futures is enabled, and spot otherwise.
     * No market filter is applied.
     */
    public Observable fetchAssetBalancesFor(final boolean showZeroBalances, final APICredentials apiCredentials) {
        boolean futuresEnabled = AppSettings.getInstance(context).isFuturesSelected();
        return fetchAssetBalances(futuresEnabled ? AppSettings.getInstance(context).getAccountIndex() : AppSettings.getInstance(context).getAccountIndex(), futuresEnabled, showZeroBalances, null, apiCredentials);
    }

    public Observable setLeverage(final String leverage, final String coinType, final String priceType, final String marginMode, final String positionMode, final String marketType) {
        return applyLeverage(leverage, coinType, priceType, marginMode, positionMode, AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase(), AppSettings.getInstance(context).getPositionMode(), marketType);
    }


    /**
     * The request's exchange info must not be null, because isFutures() is called on it for every
     * request. Each flag is offered only when it is not already set on the request, and never for
     * stop orders, except the two futures-only flags.
     */
    public ArrayList getOrderFlags(final KTOrderRequest orderRequest) {
        ArrayList result = new ArrayList();

        ExchangeInfoItem exchangeInfoItemFlags = orderRequest.getInfoItem();
        if (!orderRequest.isStopOrder() && !orderRequest.isPostOnly()) {
            result.add(AppConstants.OrderParameterValue.POST_ONLY);
        }
        if (!orderRequest.isStopOrder() && !orderRequest.isIocOrFok()) {
            result.add(AppConstants.OrderParameterValue.TIME_IN_FORCE);
        }
        if (exchangeInfoItemFlags.isFutures() && !orderRequest.isReduceOnlyFlag()) {
            result.add(AppConstants.OrderParameterValue.REDUCE_ONLY);
        }
        if (exchangeInfoItemFlags.isFutures() && orderRequest.isStopOrder()) {
            result.add(AppConstants.OrderParameterValue.STOP_TRIGGER_TYPE);
        }
        return result;
    }
    /**
     * Returns every known type when the pair is found. Unknown FUTURES or FUT_USDC pairs give an
     * empty list, while MARGIN and spot fall back to the full list.
     */
    public ArrayList getOrderTypes(final String coinType, final String priceType, String marketType) {

        ArrayList result = new ArrayList();
        if (marketType == null || marketType.isEmpty()) {
            marketType = AppSettings.getInstance(context).getTradingMode();
        }
        String pair = buildSymbol(coinType, priceType, marketType);

        boolean featureEnabled = AppSettings.getInstance().isFeatureEnabled();
        boolean canOco = false;
        if (featureEnabled) {
            // OCO is possible only for the EXCHANGE market type with the feature flag on.
            if ("EXCHANGE".equalsIgnoreCase(marketType)) {
                canOco = true;
            }
        }
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
                if (futuresExchangeInfo != null) {
                    ExchangeInfoItem exchangeInfoItem = findExchangeInfo(pair, "FUTURES");
                    if (exchangeInfoItem != null) {
                        for (String type : OrderConstants.orderTypes) {
                            result.add(type);
                        }
                    }
                }
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_USDC")) {
            // The FUT_USDC branch checks futuresExchangeInfo, not futuresUsdcItems, before its
            // lookup.
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(pair, "FUT_USDC");
                if (exchangeInfoItem != null) {
                    for (String type : OrderConstants.orderTypes) {
                        result.add(type);
                    }
                }
            }
        } else if (marketType != null && marketType.equalsIgnoreCase("MARGIN")) {
                if (exchangeItems != null) {
                    // Margin pairs are looked up in the EXCHANGE table.
                    ExchangeInfoItem item = findExchangeInfo(pair, "EXCHANGE");
                    if (item != null) {
                        for (String type : OrderConstants.orderTypes) {
                            result.add(type);
                        }
                    }
                }
                if (result.isEmpty()) {
                    for (String type : OrderConstants.orderTypes) {
                        result.add(type);
                    }
                }
        } else {
                if (exchangeItems != null) {
                    ExchangeInfoItem item = findExchangeInfo(pair, "EXCHANGE");
                    if (item != null) {
                        for (String type : OrderConstants.orderTypes) {
                            result.add(type);
                        }
                    }
                }
                if (result.isEmpty()) {
                    for (String type : OrderConstants.orderTypes) {
                        result.add(type);
                    }
                }
        }
        if (!canOco && result.contains("OCO")) {
            result.remove("OCO");
        }
        return result;
    }
    public Observable getOrdersObservable() {
        return createOrdersObservable(true);
    }


    /**
     * Uses the given credentials, with the default market type from settings.
     */
    public Observable setLeverageForSymbol(final String leverage, final String coinType, final String priceType, final String marginMode, final String positionMode, final String apiKey, final String secret, final String passphrase, String hedgeMode) {
        String defaultMarketType = AppSettings.getInstance(context).getTradingMode();
        return applyLeverage(leverage, coinType, priceType, marginMode, positionMode, apiKey, secret, passphrase, hedgeMode, defaultMarketType);
    }


    /**
     * Always returns GTC, IOC and FOK, whatever the arguments.
     */
    public ArrayList getTimeInForceOptions(final ExchangeInfoItem exchangeInfoItemFlags, final KTOrderRequest orderRequest) {
        ArrayList result = new ArrayList();
        result.add(AppConstants.TimeInForceValue.GTC);
        result.add(AppConstants.TimeInForceValue.IOC);
        result.add(AppConstants.TimeInForceValue.FOK);
        return result;
    }

    /**
     * Returns the distinct margin coins for the market type, sorted. An unknown type gives an
     * empty list. marketType must not be null, and the map for that type must already be loaded.
     */
    public ArrayList listSymbolsByType(final String marketType) {

        ArrayList symbolsList = new ArrayList();

        String primarySymbol = null;

        if (marketType.equalsIgnoreCase("EXCHANGE")) {
            for (Map.Entry pair : (Set<Map.Entry>) exchangeItems.entrySet()) {
                ExchangeInfoItem exchangeInfoItem = (ExchangeInfoItem) pair.getValue();
                if (exchangeInfoItem != null) {
                    primarySymbol = exchangeInfoItem.getSettleCurrency();
                    if (!symbolsList.contains(primarySymbol)) {
                        symbolsList.add(primarySymbol);
                    }
                }
            }
        } else
        if (marketType.equalsIgnoreCase("MARGIN")) {
            for (Map.Entry pair : (Set<Map.Entry>) exchangeItems.entrySet()) {
                ExchangeInfoItem exchangeInfoItem = (ExchangeInfoItem) pair.getValue();
                // For MARGIN, only items with margin enabled count.
                if (exchangeInfoItem != null && exchangeInfoItem.isMarginTradingAllowed()) {
                    primarySymbol = exchangeInfoItem.getSettleCurrency();
                    if (!symbolsList.contains(primarySymbol)) {
                        symbolsList.add(primarySymbol);
                    }
                }
            }
        } else
        if (marketType.equalsIgnoreCase("FUTURES")) {
            for (Map.Entry pair : (Set<Map.Entry>) futuresExchangeInfo.entrySet()) {
                ExchangeInfoItem exchangeInfoItem = (ExchangeInfoItem) pair.getValue();
                if (exchangeInfoItem != null) {
                    primarySymbol = exchangeInfoItem.getSettleCurrency();
                    if (!symbolsList.contains(primarySymbol)) {
                        symbolsList.add(primarySymbol);
                    }
                }
            }
        } else
        if (marketType.equalsIgnoreCase("FUT_USDC")) {
            for (Map.Entry pair : (Set<Map.Entry>) futuresUsdcItems.entrySet()) {
                ExchangeInfoItem exchangeInfoItem = (ExchangeInfoItem) pair.getValue();
                if (exchangeInfoItem != null) {
                    primarySymbol = exchangeInfoItem.getSettleCurrency();
                    if (!symbolsList.contains(primarySymbol)) {
                        symbolsList.add(primarySymbol);
                    }
                }
            }
        }
        Collections.sort(symbolsList);
        return symbolsList;
    }

    /**
     * Each subscription runs a new ExchangeInfoOnSubscribe bound to this repository.
     */
    public Observable createOrdersObservable(final boolean showZeroBalances) {

        Observable result = Observable.create(new ExchangeInfoOnSubscribe(OrdersRepository.this, showZeroBalances));
        return result;
    }

    /**
     * Sends symbol, marginCoin, productType and leverage as JSON. FUT_USDC maps to "USDC-FUTURES",
     * and every other type maps to "USDT-FUTURES".
     */
    public Observable applyLeverage(final String leverage, final String coinType, final String priceType, final String marginMode, final String positionMode, final String apiKey, final String secret, final String passphrase, final String hedgeMode, final String marketType) {

        Observable result = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriberObject) {
                final Subscriber subscriber = (Subscriber) subscriberObject;

                GenericError result = new GenericError();
                try {
                    String sd = marketType;
                    // A null or empty market type falls back to the default from settings. This
                    // fallback happens when the request is subscribed, not when the Observable is
                    // created.
                    if (sd == null || sd.isEmpty()) {
                        sd = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getTradingMode();
                    }

                    String pair = buildSymbol(coinType, priceType, sd);
                    String sNewLeverage = leverage;

                    ExchangeInfoItem exchangeInfoItem = findExchangeInfo(pair, sd);
                    if (exchangeInfoItem != null) {
                        // The margin coin is sent in uppercase.
                        String baseSymbol = exchangeInfoItem.getSettleCurrency().toUpperCase();
                        String accType = sd.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES";
                        JSONObject jsonParams = new JSONObject();
                        try {
                            jsonParams.put("symbol", pair);
                            jsonParams.put("marginCoin", baseSymbol);
                            jsonParams.put("productType", accType);
                            jsonParams.put("leverage", sNewLeverage);

                        } catch (Exception e) {
                            // empty
                        }
                        // The signature covers exactly this string, so the body sent below must be
                        // the same string, byte for byte.
                        String bodyString = jsonParams.toString();
                        bodyString = bodyString.replace("\n", "");

                        String timestamp = getServerTimestamp();

                        // The signed string is the timestamp, then "POST", then the path, then the
                        // JSON body, with no separators.
                        String signature = signRequest(timestamp + "POST/api/v2/mix/account/set-leverage" + bodyString, secret);
                        RequestBody bodyRequest = RequestBody.create(MediaType.parse("application/json"), bodyString);
                        final Observable responseResult = selectApi(true).postBitgetAccountRequest(apiKey, signature, timestamp, passphrase, "https://api.bitget.com/api/v2/mix/account/set-leverage" + "", bodyRequest);
                        if (responseResult != null) {
                            responseResult.subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {

                                }
                                @Override
                                public void onError(Throwable e) {
                                    GenericError error = new GenericError();
                                    try {
                                        if (e instanceof HttpException) {
                                            HttpException httpException = (HttpException) e;
                                            // For HTTP errors, the exchange's "msg" text is passed
                                            // through. Any other failure emits a blank
                                            // GenericError.
                                            JSONObject json = new JSONObject(httpException.response().errorBody().string());
                                            String errorMessage = json.getString("msg");
                                            error.setMessage(errorMessage);
                                        }
                                    } catch (Exception ex) {}
                                    subscriber.onNext(error);
                                    subscriber.onCompleted();
                                }
                                @Override
                                public void onNext(Object response) {
                                    handleResponse((BTGAPIResponseBaseObject) response);
                                }
                                private void handleResponse(final BTGAPIResponseBaseObject responseObj) {

                                    // A non-null reply emits null, which means success.
                                    // Subscribers must accept a null item as the success signal.
                                    GenericError result = null;
                                    if (responseObj == null) {
                                        result = new GenericError();
                                    }
                                    subscriber.onNext(result);
                                    subscriber.onCompleted();
                                }
                            });
                            return;
                        } else {
                            subscriber.onError(null);
                            subscriber.onCompleted();
                        }
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } catch(Exception ex) {}
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
        return result;
    }

    /**
     * Always returns the last and mark price types, whatever the arguments.
     */
    public ArrayList getPriceTypes(final ExchangeInfoItem exchangeInfoItemFlags, final KTOrderRequest orderRequest) {
        ArrayList result = new ArrayList();
        result.add(AppConstants.TriggerTypeValue.LAST);
        result.add(AppConstants.TriggerTypeValue.MARK);
        return result;
    }

    /**
     * Calculates the trading fee for a given pair and market type.
     * @param baseAsset Base asset.
     * @param quoteAsset Quote asset.
     * @param marketType Market type (Futures / USDC Futures); other types have no fee here.
     * @return The trading fee rate as a double.
     */
    public double getTradingFee(String baseAsset, String quoteAsset, String marketType) {

        // Fall back to the selected market type
        if (marketType == null || marketType.isEmpty()) {
            // A null or empty argument means the market type selected in settings is used. The
            // comparisons below ignore case.
            marketType = AppSettings.getInstance(context).getTradingMode();
        }
        boolean isFutures = marketType.equalsIgnoreCase("FUTURES");

        // Stays 0 when the market type is neither "FUTURES" nor "FUT_USDC", when the matching
        // exchange-info map is null, or when the symbol isn't found.
        double tradingFeeRate = 0;

        if (isFutures) {
            String symbol = buildSymbol(baseAsset, quoteAsset, marketType);
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUTURES");
                if (exchangeInfoItem != null) {

                    // Return commission
                    tradingFeeRate = exchangeInfoItem.getTakerFee();
                }
            }
        } else if (marketType.equalsIgnoreCase("FUT_USDC")) {
            String symbol = buildSymbol(baseAsset, quoteAsset, marketType);
            if (futuresUsdcItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUT_USDC");
                if (exchangeInfoItem != null) {

                    // Return commission
                    tradingFeeRate = exchangeInfoItem.getTakerFee();
                }
            }
        }

        return tradingFeeRate;
    }

    /**
     * Triggers local loading of exchange information.
     */
    public void loadExchangeInfoLocally() {
        createOrdersObservable(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("PERFORM-TIME", "requestExchangeInfoLocally Finished Error");
                        FirebaseCrashlytics.getInstance().log("requestExchangeInfoLocally Finished Error");
                        FirebaseCrashlytics.getInstance().recordException(e);

                        String errorMessage = "";
                        try {
                            // getLocalizedMessage may return null, which is then logged as "null".
                            errorMessage = e.getLocalizedMessage();
                        } catch (Exception ignored) {
                        }

                        Logger.log("PERFORM-TIME", "requestExchangeInfoLocally error: " + errorMessage);
                        FirebaseCrashlytics.getInstance().recordException(new Exception("requestExchangeInfoError"));
                    }

                    @Override
                    public void onNext(Object nextObject) {
                        // Cast from Object to Pair for handleResult
                        Pair pair = (Pair) nextObject;
                        handleResult(pair);
                    }

                    protected void handleResult(Pair result) {
                    }

                });
    }

    /**
     * Changes the margin mode for a futures position.
     * @param marginMode New margin mode ("CROSS" or any other value for "ISOLATED").
     * @param baseAsset Base asset.
     * @param quoteAsset Quote asset.
     * @return An observable emitting null on success or a GenericError.
     */
    public Observable changeMarginMode(final String marginMode, final String baseAsset, final String quoteAsset) {
        AppSettings.getInstance(context).getTradingMode();
        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String apiPassphrase = AppSettings.getInstance(context).getPassphrase();

        return requestMarginModeChange(marginMode, baseAsset, quoteAsset, apiKey, apiSecret, apiPassphrase);
    }

    /**
     * Calculates the final order cost and commission.
     * @param baseAsset Base asset.
     * @param quoteAsset Quote asset.
     * @param marketType Market type.
     * @param tradingFee Unused; the fee is looked up by pair and market type.
     * @param price Target price.
     * @param orderSize Calculated order size.
     * @param leverage Margin leverage.
     * @param orderType Order type (unused).
     * @return Cost of the order.
     */
    public double calculateOrderCost(String baseAsset, String quoteAsset, String marketType, double tradingFee, double price, double orderSize, double leverage, String orderType) {
        // A pair without exchange info, or a market type other than the two futures kinds, gets a
        // zero fee, so only the margin part counts.
        double commission = getTradingFee(baseAsset, quoteAsset, marketType);
        double orderCost;

        double askPrice = 1 * price;
        // Cost and size both use the converted price, which keeps the two methods inverse to each
        // other.
        askPrice = convertAmount(askPrice, baseAsset, quoteAsset, marketType);

        // Commission is counted for both the opening and the closing side
        double mult = 2;

        // Margin is size over leverage times price, plus the fee on both sides. Example: size 2,
        // leverage 10, price 100, commission 0.0004 gives 2 / 10 * 100 = 20 margin plus 2 * 2 *
        // 0.0004 * 100 = 0.16 fees, a cost of 20.16.
        orderCost = (orderSize / leverage) * askPrice + ((mult * orderSize) * (commission * askPrice));

        return orderCost;
    }

    /**
     * Calculates the order size affordable with a given cost.
     * @param baseAsset Base asset.
     * @param quoteAsset Quote asset.
     * @param marketType Market type.
     * @param tradingFee Unused; the fee is looked up by pair and market type.
     * @param price Target price.
     * @param orderCost Required cost.
     * @param leverage Margin leverage.
     * @param orderType Order type (unused).
     * @return Size of the order.
     */
    public double calculateOrderSize(String baseAsset, String quoteAsset, String marketType, double tradingFee, double price, double orderCost, double leverage, String orderType) {
        double commission = getTradingFee(baseAsset, quoteAsset, marketType);
        double orderSize;

        double askPrice = 1 * price;
        askPrice = convertAmount(askPrice, baseAsset, quoteAsset, marketType);

        // Commission is counted for both the opening and the closing side
        double mult = 2;

        // This inverts calculateOrderCost. Example: cost 20.16, price 100, leverage 10, commission
        // 0.0004 gives 20.16 / (10 + 0.08) = 2. With leverage 0 and a positive price the first
        // term is infinite and the size comes out 0.
        orderSize = orderCost / (((askPrice / leverage)) + mult * (askPrice * (commission)));

        return orderSize;
    }

    /**
     * Builds market-specific pair symbol (e.g. BTCUSDT).
     * @param baseAsset Base asset.
     * @param quoteAsset Quote asset.
     * @param marketType Market type.
     * @return Resolved pair.
     */
    public String buildMarketSymbol(String baseAsset, String quoteAsset, String marketType) {
        String symbol = "";

        if(marketType != null && baseAsset != null && quoteAsset != null) {
            // The symbol is the upper-cased quote followed by the upper-cased base, so base "eth"
            // and quote "btc" give "BTCETH". Any null argument yields an empty string.
            symbol = quoteAsset.toUpperCase() + baseAsset.toUpperCase();
        }

        return symbol;
    }

    /**
     * Fetches account spot/funding balance.
     */
    public Observable fetchFundingBalance(final int accountType, final boolean useDefaultAccount, final boolean hideZeros, String quoteAsset, APICredentials credentials) {
        Observable spotBalanceObservable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {

                final String KEY;
                final String SECRET;
                final String PASSPHRASE;

                KEY = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(accountType, false);
                SECRET = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(accountType, false);
                PASSPHRASE = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(accountType, false);

                final String timeStampCurrentTime;
                timeStampCurrentTime = getServerTimestamp();

                String params = "?type=main";
                String signature = signRequest(timeStampCurrentTime + "GET" + "/api/v1/accounts" + params, SECRET);

                final String requestString = "https://api.bitget.com/api/v2/accounts" + params;

                Observable<KUCBalanceResponse> tickerObservable = selectApi(true).getAccounts(KEY, signature, timeStampCurrentTime, PASSPHRASE, requestString);
                if(tickerObservable != null) {
                    tickerObservable.subscribe(new Subscriber<KUCBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable exception) {


                            GenericError error = new GenericError();

                            try {
                                if ( exception instanceof HttpException ) {
                                    HttpException errorResponse = (HttpException)exception;

                                    // HTTP 429 gets code ERROR_CODE_0429 and the localized
                                    // rate-limit text; other HTTP errors carry the server's "msg".
                                    // If the body can't be parsed, the GenericError stays without
                                    // a message.
                                    if(errorResponse.code() == 429) {

                                        // Too Many Requests IP BAN
                                        error = new GenericError("ERROR_CODE_0429");
                                        try {
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                        }
                                        catch (Exception exception2) {
                                            // Nothing to do
                                        }
                                    } else {

                                        JSONObject json = new JSONObject(errorResponse.response().errorBody().string());
                                        String errorMessage = json.getString("msg");
                                        if ( errorMessage.contains("To activate trading") ) {
                                            // Custom Error
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                        }
                                        else {
                                            error.setMessage(json.getString("msg"));
                                        }
                                    }
                                }
                            }
                            catch (Exception exception2) {
                                // Ignore parsing errors
                            }

                            // Errors go out through onNext as Pair(null, error) followed by
                            // onCompleted, so subscribers see failures as data, never as onError.
                            subscriber.onNext(new Pair<FundingBalanceResponse, GenericError>(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(KUCBalanceResponse balance) {

                            FundingBalanceResponse balanceResponse = null;
                            GenericError error = null;

                            // A null response or null data gives Pair(null, GenericError); an
                            // empty data list is a success with no balances.
                            if(balance != null && balance.getData() != null) {

                                balanceResponse = new FundingBalanceResponse();
                                ArrayList<CurrencyBalanceItem> balances = new ArrayList<>();

                                for (KUCBalanceResponse.AccountInfoResponseObject currentObject : (ArrayList<KUCBalanceResponse.AccountInfoResponseObject>) balance.getData()) {

                                    try {
                                        // With hideZeros, an entry is kept only if balance plus
                                        // holds is above zero: balance "0" with holds "0.5" is
                                        // kept, "0" with "0" is dropped. An entry whose numbers
                                        // don't parse is skipped.
                                        if ((Double.valueOf(currentObject.getBalance()) + Double.valueOf(currentObject.getHolds())) > 0 || !hideZeros) {
                                            CurrencyBalanceItem balanceItem = new CurrencyBalanceItem();
                                            balanceItem.setCurrencyLong(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this)).getCurrencyName(currentObject.getCurrency()));
                                            balanceItem.setCurrency(currentObject.getCurrency());
                                            balanceItem.setAvailable(Double.valueOf(currentObject.getAvailable()));
                                            balanceItem.setBalance(Double.valueOf(currentObject.getBalance()));

                                            balances.add(balanceItem);
                                        }
                                    } catch (Exception exception2) {

                                    }
                                }
                                balanceResponse.setBalances(balances);
                            }
                            else {
                                error = new GenericError();
                            }

                            subscriber.onNext(new Pair<FundingBalanceResponse, GenericError>(balanceResponse, error));
                            subscriber.onCompleted();
                        }

                    });
                }
                else {
                    subscriber.onError(null);
                }

            }
        });

        return spotBalanceObservable;
    }

    /**
     * Requests change of margin mode (cross / isolated).
     */
    public Observable requestMarginModeChange(final String newMode, final String baseAsset, final String quoteAsset, String apiKey, String apiSecret, String apiPassphrase) {

        Observable spotBalanceObservable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {

                final String timeStampCurrentTime;
                final String requestString;
                final String doubleValueString;

                // Keys are read from settings here, at subscribe time, so the request is signed
                // with whatever account is selected when the observable is subscribed.
                String apiKeyP = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                String apiSecretP = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                String apiPassphraseP = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();
                String symbol = buildSymbol(baseAsset, quoteAsset, "FUTURES");

                // Any mode other than "CROSS", compared case-insensitively, becomes "ISOLATED".
                String changeType = "CROSS";
                if (!newMode.equalsIgnoreCase("CROSS")) {
                     changeType = "ISOLATED";
                }

                // Request body with symbol and margin mode
                JSONObject obj = new JSONObject();
                try {
                    obj.put("symbol", symbol);
                    obj.put("marginMode", changeType);

                } catch (Exception e) {

                }
                doubleValueString = obj.toString();
                // Stripping newlines keeps the signed text identical to the single-line body
                // handed to RequestBody below.
                final String string = doubleValueString.replace("\n", "");
                timeStampCurrentTime = getServerTimestamp();
                // The signature covers timestamp, method, path and the exact body text, so the
                // same string must be both signed and sent. Changing the body after signing makes
                // the server reject the request.
                String signature2 = signRequest(timeStampCurrentTime + "POST" + "/api/v2/position/changeMarginMode" + string, apiSecretP);
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), string);

                requestString = "https://api.bitget.com/api/v2/position/changeMarginMode" + "";
                Observable<KUCAPIResponseBaseObject> tickerObservable = selectApi(true).postKucoinSignedBody(apiKeyP, signature2, timeStampCurrentTime, apiPassphraseP, requestString, body);

                if (tickerObservable != null) {
                    tickerObservable.subscribe(new Subscriber<KUCAPIResponseBaseObject>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable exception) {

                            GenericError error = new GenericError();

                            try {
                                if (exception instanceof HttpException) {
                                    HttpException errorResponse = (HttpException) exception;
                                    JSONObject json = new JSONObject(errorResponse.response().errorBody().string());

                                    // A "No need to change" reply means the position already has
                                    // the requested mode, so it is reported as success (a null
                                    // emission) rather than as an error.
                                    if (json.getString("msg").contains("No need to change")) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                        return;
                                    } else {
                                        error.setMessage(json.getString("msg"));
                                    }
                                }
                            } catch (Exception exception2) {
                                // Ignore
                            }

                            // Failures are emitted as a GenericError through onNext, not onError,
                            // so callers tell success from failure by whether the emitted value is
                            // null. Non-HTTP errors or unparsable bodies give a GenericError with
                            // no message.
                            subscriber.onNext(error);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(KUCAPIResponseBaseObject response) {

                            GenericError error = null;

                            // A null response body counts as failure; any non-null body counts as
                            // success.
                            if (response == null) {
                                error = new GenericError();
                            }

                            subscriber.onNext(error);
                            subscriber.onCompleted();
                        }

                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }

            }

        });

        return spotBalanceObservable;
    }

    /**
     * Returns the open orders list.
     * @param marketType Market type.
     * @return An empty list.
     */
    public ArrayList getOpenOrdersList(String marketType) {
        ArrayList items = new ArrayList();

        return items;
    }

    /**
     * Fetches user account balance, choosing the account from the settings.
     */
    public Observable fetchBalance(final boolean hideZeros, APICredentials credentials) {

        final boolean useDefaultAccount = AppSettings.getInstance(context).isDefaultAccountEnabled();
        final int accountType;

        final AppSettings appSettings = AppSettings.getInstance(context);
        // The default-account toggle decides whether the default account index or the current
        // account index selects the keys.
        if (useDefaultAccount) {
            accountType = appSettings.getDefaultAccountIndex();
        } else {
            accountType = appSettings.getAccountIndex();
        }

        return fetchFundingBalance(accountType, useDefaultAccount, hideZeros, null, credentials);
    }

    /**
     * Fetches items shown in active orders UI list.
     * @param accountType Active account type.
     * @return Observable that emits nothing.
     */
    public Observable fetchOpenOrders(String accountType) {

        Observable balanceObservable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {

            }

        });

        return balanceObservable;
    }

    /**
     * Generates a custom client order ID.
     * @param apiKey API key; the selected one is used when empty.
     * @param pairName Traded pair symbol.
     * @param resync 0 creates a new ID, a positive value suffixes the last created ID, a negative value builds one from the settings.
     * @return An order ID string.
     */
    public String generateClientOrderId(String apiKey, String pairName, int resync) {

        String clientOrderId = "";
        // An empty key falls back to the key selected in settings.
        if(FormatUtils.isNullOrEmpty(apiKey)) {
            apiKey = AppSettings.getInstance(context).getApiKey();
        }

        // A resync of 0 stores the new base ID without its "_0" suffix, so later positive resyncs
        // extend that base. For base B, resync 0 returns "B_0_PTA" and a later resync 2 returns
        // "B_2_PTA".
        if(resync == 0) {
            String client_suffix = "";
            String brkStr = AppSettings.getInstance(context).getBrokerId();

            try {
                // Only keys longer than 7 characters contribute, and only their last 7 characters;
                // shorter keys add nothing.
                if (FormatUtils.isNotEmpty(apiKey) && apiKey.length() > 7) {
                    client_suffix = apiKey.substring(apiKey.length() - 7);
                }
            } catch (Exception exception) {
            }


            // A random 4-character tail keeps IDs built from the same broker and key apart.
            String anti_messieds = "" + FormatUtils.randomAlphanumeric(4);
            clientOrderId = "brk" + brkStr + client_suffix + anti_messieds;
            this.lastClientOrderId = clientOrderId;
            clientOrderId += "_" + resync;
        }
        else if(resync > 0) {
            // Before any resync-0 call lastClientOrderId is null, and string concatenation turns
            // it into the text "null".
            clientOrderId = lastClientOrderId + "_" + resync;
        }
        else {

            // A negative resync builds the ID from account label, account suffix and 5 random
            // characters, and leaves lastClientOrderId untouched.
            String anti_messieds = AppSettings.getInstance(context).getAccountLabel(apiKey) + AppSettings.getInstance(context).getAccountSuffix(apiKey) + FormatUtils.randomAlphanumeric(5);

            clientOrderId =  AppSettings.getInstance(context).getClientIdPrefix() + anti_messieds;
        }

        // Every generated ID ends with "_PTA", whichever branch built it.
        clientOrderId+="_PTA";

        return clientOrderId;
    }

    /**
     * Fetches user futures account balance (USDT margined).
     */
    public Observable fetchFuturesBalance(final int accountType, final boolean useDefaultAccount, final boolean displayCeros, String quoteAsset) {

        return fetchFuturesBalanceWithCredentials(accountType, useDefaultAccount, displayCeros, quoteAsset, null);
    }

    /**
     * Order placement with the given leverage and the stored keys (PlaceOrderOnSubscribe).
     * @param price Order price.
     * @param amount Execution amount.
     * @param leverage Applicable leverage.
     * @param baseAsset Base asset.
     * @param quoteAsset Quote asset.
     * @param orderType Order type.
     * @param marketType Market type (the placement reads the trading mode from settings).
     * @return Observable that emits the placement's error, null on success.
     */
    public Observable placeOrder(double price, double amount, double leverage, String baseAsset, String quoteAsset, String orderType, String marketType) {

        Observable balanceObservable = Observable.create(new PlaceOrderOnSubscribe(this, amount, price, AppSettings.getInstance(context).getApiKey(),
                AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase(), baseAsset, quoteAsset,
                new HashMap(), -1, orderType, String.valueOf(leverage)));

        return balanceObservable.map(result -> result == null ? new GenericError() : ((Pair) result).second);
    }

    /**
     * Retrieves all currencies available for the given market type.
     * @param marketType Market type ("EXCHANGE", "MARGIN", "FUTURES", "FUT_USDC").
     * @return Arraylist of available currencies.
     */
    public ArrayList getSymbolsByType(String marketType) {
        ArrayList items = new ArrayList();

        // The result holds each currency code once, in first-seen order. bidCache maps a source
        // currency to a list of MarketItem, and ConcurrentHashMap gives no fixed iteration order,
        // so the order can differ between calls.
        if (marketType.equalsIgnoreCase("EXCHANGE")) {

            // Exchange
            Iterator iterator = this.bidCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                String source = (String)pair.getKey();
                if (!items.contains(source)) {
                    items.add(source);
                }

                ArrayList symbols = (ArrayList) pair.getValue();

                for (int i = 0; i < symbols.size(); i++) {

                    MarketItem mItem = (MarketItem) symbols.get(i);

                    String destination = mItem.getMarketCurrency();

                    if (!items.contains(destination)) {
                        items.add(destination);
                    }
                }
            }

        }
        else if (marketType.equalsIgnoreCase("MARGIN")) {

            // Margin
            Iterator iterator = this.bidCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                // In margin mode every source key is still added; only destinations are filtered.
                String source = (String)pair.getKey();
                if (!items.contains(source)) {
                    items.add(source);
                }

                ArrayList symbols = (ArrayList) pair.getValue();

                for (int i = 0; i < symbols.size(); i++) {

                    MarketItem mItem = (MarketItem) symbols.get(i);

                    // Check if margin
                    if (exchangeItems.containsKey(mItem.getSymbol())) {

                        ExchangeInfoItem exchangeInfoItem = findExchangeInfo(mItem.getSymbol(), "EXCHANGE");
                        if (exchangeInfoItem != null && exchangeInfoItem.isMarginTradingAllowed()) {
                            // Margin
                        }
                        else {
                            continue;
                        }

                        String destination = mItem.getMarketCurrency();

                        if (!items.contains(destination)) {
                            items.add(destination);
                        }
                    }
                }
            }

        }
        else if (marketType.equalsIgnoreCase("FUTURES")) {

            // In Futures trades, it can be traded either USDT or BNB base asset
            items.add("USDT");
            items.add("BNB");
        }
        else if (marketType.equalsIgnoreCase("FUT_USDC")) {

            // USDC Futures are traded in USDC
            items.add("USDC");
        }

        // An unknown market type returns an empty list.
        return items;
    }

    /**
     * Fetches futures balance specifying specific API credentials.
     * @param accountType Target account type.
     * @param useDefaultAccount True to use the default account's API keys.
     * @param displayCeros Unused.
     * @param quoteAsset "USD" for the COIN-M account (productType COIN-FUTURES); anything else gives USDT-M (USDT-FUTURES).
     * @param credentials Custom API credential object.
     * @return Observable response wrapping core balance response object.
     */
    public Observable fetchFuturesBalanceWithCredentials(final int accountType, final boolean useDefaultAccount, final boolean displayCeros, String quoteAsset, final APICredentials credentials) {

        Observable spotBalanceObservable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {

                final String KEY;
                final String SECRET;
                final String PASSPHRASE;
                ExchangeApi apiToUse;

                boolean useProvidedCredentials = (credentials != null);
                // When a credentials object is given, its keys and an API built from them are used
                // instead of the settings. If no API can be built, a failure Pair is emitted and
                // no request is made.
                if (useProvidedCredentials) {
                    KEY = credentials.getApiKey();
                    SECRET = credentials.getApiSecret();
                    PASSPHRASE = credentials.getPassphrase();
                    apiToUse = createApiClient(credentials);
                    if (apiToUse == null) {
                        // Can't create API with provided credentials
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    KEY = useDefaultAccount ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(accountType, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(accountType, true);
                    SECRET = useDefaultAccount ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(accountType, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(accountType, true);
                    PASSPHRASE = useDefaultAccount ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(accountType, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(accountType, true);
                    apiToUse = selectApi(true);
                }

                // An empty key short-circuits with ERROR_CODE_1002 before any timestamp, signing
                // or network call.
                if (FormatUtils.isNullOrEmpty(KEY)) {
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                String timeStampCurrentTime = getServerTimestamp();

                String params = "?productType=" + ("USD".equalsIgnoreCase(quoteAsset) ? "COIN-FUTURES" : "USDT-FUTURES");
                String signature = signRequest(timeStampCurrentTime + "GET" + "/api/v2/mix/account/accounts" + params, SECRET);

                final String requestString = "https://api.bitget.com/api/v2/mix/account/accounts" + params;

                Observable<BTGFuturesBalanceResponse> tickerObservable = apiToUse.getBitgetFuturesBalance(KEY, signature, timeStampCurrentTime, PASSPHRASE, requestString);
                if (tickerObservable != null) {
                    tickerObservable.subscribe(new Subscriber<BTGFuturesBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable exception) {

                            GenericError error = new GenericError();

                            try {
                                if (exception instanceof HttpException) {
                                    HttpException errorResponse = (HttpException) exception;

                                    if (errorResponse.code() == 429) {

                                        // Too Many Requests IP BAN
                                        error = new GenericError("ERROR_CODE_0429");
                                        try {
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                        } catch (Exception exception2) {

                                        }
                                    } else {

                                        JSONObject json = new JSONObject(errorResponse.response().errorBody().string());
                                        String errorMessage = json.getString("msg");
                                        // Timestamp, key/sign/passphrase and "To activate trading"
                                        // cases are matched by substring of the server's "msg"
                                        // text; any other text is shown as is.
                                        if (errorMessage != null && errorMessage.contains("KC-API-TIMESTAMP")) {
                                            error = new GenericError();
                                            // If the string lookup throws, control falls through
                                            // to the shared emission at the end with an error that
                                            // has no message, so one Pair is still emitted.
                                            try {
                                                error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                                                subscriber.onCompleted();
                                                // The error is emitted and the stream completed
                                                // before syncServerTime() runs, so the caller gets this
                                                // result at once and only later requests use the
                                                // corrected clock.
                                                syncServerTime();
                                                return;
                                            }
                                            catch (Exception exception2) {
                                                // Ignore
                                            }
                                        } else if (errorMessage != null && (errorMessage.contains("KC-API-KEY") || errorMessage.contains("KC-API-SIGN") || errorMessage.contains("KC-API-PASSPHRASE"))) {
                                            error = new GenericError();
                                            try {
                                                error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                                                subscriber.onCompleted();
                                                return;
                                            }
                                            catch (Exception exception2) {
                                                // Ignore
                                            }
                                        } else if (errorMessage != null && errorMessage.contains("To activate trading")) {
                                            // Custom Error
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                        } else {
                                            error.setMessage(errorMessage);
                                        }
                                    }
                                }
                            } catch (Exception exception2) {

                            }

                            // Every outcome reaches the subscriber as a Pair of (response, error)
                            // through onNext followed by onCompleted, so subscribers must check
                            // the second element.
                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BTGFuturesBalanceResponse balance) {

                            FuturesBalanceResponse balanceResponse = null;
                            GenericError error = null;

                            // A response with null data still counts as success and yields an
                            // empty balance list; only a null response is an error.
                            if(balance != null) {

                                balanceResponse = new FuturesBalanceResponse();
                                ArrayList<CurrencyBalanceItem> balances = new ArrayList<>();

                                if (balance.getData() != null) {
                                    for (BTGFuturesBalanceResponse.AccountInfoResponseObject currentObject : (ArrayList<BTGFuturesBalanceResponse.AccountInfoResponseObject>) balance.getData()) {

                                            try {
                                                CurrencyBalanceItem balanceItem = new CurrencyBalanceItem();
                                                balanceItem.setCurrencyLong(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this)).getCurrencyName(currentObject.getMarginCoin()));
                                                balanceItem.setCurrency(currentObject.getMarginCoin());
                                                // The item's balance is the margin coin's
                                                // "available" amount. An entry that throws while
                                                // being built is skipped and the rest are kept.
                                                balanceItem.setBalance(FormatUtils.parseDoubleSafe(currentObject.getAvailable()));
                                                balanceItem.setAvailable(FormatUtils.parseDoubleSafe(currentObject.getAvailable()));
                                                balanceItem.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);

                                                balances.add(balanceItem);
                                                // The account totals the futures header shows.
                                                addAccountTotals(balanceResponse, currentObject, balanceItem);
                                            } catch (Exception exception2) {

                                            }
                                    }
                                }

                                balanceResponse.setBalances(balances);
                                // Available BTC and the BTC price text come from stored settings,
                                // not from this response.
                                double availableBTC = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAvailableBtc("FUTURES");
                                balanceResponse.setAvailableBtc(availableBTC);
                                String btcPriceDecimalValue = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getBtcPriceDecimalValue();
                                balanceResponse.setBtcPriceDecimalValue(btcPriceDecimalValue);
                                balanceResponse.setWalletTotalCurrency(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getWalletTotalCurrency("FUTURES"));
                                balanceResponse.setFiatSymbol(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getFiatSymbol());
                                balanceResponse.setTradingMode("FUTURES");
                            }
                            else {
                                error = new GenericError();
                            }

                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(balanceResponse, error));
                            subscriber.onCompleted();
                        }

                    });
                }
                else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }

            }
        });

        return spotBalanceObservable;
    }

    /**
     * Returns 1 for any mode other than "FUTURES", whatever the amount. In futures mode it returns
     * multiplier times amount, for example 0.001 × 500 = 0.5. A multiplier of -1 means the
     * inverse, 1 / amount, so an amount of 4 gives 0.25. With -1 and a zero or negative amount, -1
     * is returned. Any exception is swallowed and the value reached so far is returned.
     */
    public double convertAmount(double sourceAmount, String sourceCurrency, String destinationCurrency, String marketMode) {
        double convertedAmount = 1;
        try {
            if (marketMode == null || marketMode.isEmpty()) {
                marketMode = AppSettings.getInstance(context).getTradingMode();
            }
            if (marketMode != null && marketMode.equalsIgnoreCase("FUTURES")) {
                String symbol = buildSymbol(sourceCurrency, destinationCurrency, marketMode);
                if (futuresExchangeInfo != null) {
                    ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUTURES");
                    if (exchangeInfoItem != null) {
                        convertedAmount = Double.valueOf(exchangeInfoItem.getMultiplier());
                    }
                    // The -1 check must come before the multiply. If the multiply ran first, an
                    // inverse contract would become -amount instead of 1 / amount.
                    if (convertedAmount == -1) {
                        if (sourceAmount > 0) {
                            convertedAmount = 1 / sourceAmount;
                        }
                    } else {
                        convertedAmount *= sourceAmount;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return convertedAmount;

    }

    /**
     * A null or empty mode falls back to the trading mode in settings. The result is 0 when the
     * table is missing or the symbol is unknown.
     */
    public int getPricePrecision(String sourceCurrency, String destinationCurrency, double sourceAmount, String marketMode) {
        if (marketMode == null || marketMode.isEmpty()) {
            marketMode = AppSettings.getInstance(context).getTradingMode();
        }
        String symbol = buildSymbol(sourceCurrency, destinationCurrency, marketMode);
        int basePrecision = 0;
        if (marketMode != null && marketMode.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUTURES");
                if (exchangeInfoItem != null) {
                    basePrecision = exchangeInfoItem.getAllowedPriceDecimals();
                }
            }
        } else if (marketMode != null && marketMode.equalsIgnoreCase("FUT_USDC")) {
            if (futuresUsdcItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUT_USDC");
                if (exchangeInfoItem != null) {
                    basePrecision = exchangeInfoItem.getAllowedPriceDecimals();
                }
            }
        } else {
            if (exchangeItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "EXCHANGE");
                if (exchangeInfoItem != null) {
                    basePrecision = exchangeInfoItem.getAllowedPriceDecimals();
                }
            }
        }
        return basePrecision;
    }

    /**
     * Failures are reported as a (null, error) pair followed by onCompleted, not through onError.
     * A subscriber must check the second element before using the first. The only exception is a
     * null request observable, which goes to onError.
     */
    public Observable getBalanceObservable(int credentialsSlot, boolean isFiat, boolean isFuturesMode, String preferredCurrency, APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FuturesBalanceResponse, GenericError>>() {

            private void fetchBalance(final Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {
                ExchangeApi balanceApi;
                String apiKey = null;
                String apiSecret = null;
                String passphrase = null;
                // Explicit credentials win over the stored slot. If no API can be built for them,
                // an empty error is emitted and nothing is requested.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = credentials.getApiSecret();
                    passphrase = credentials.getPassphrase();
                    balanceApi = createApiClient(credentials);
                    if (balanceApi == null) {
                        GenericError genericError = new GenericError();
                        subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, genericError));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // With no explicit credentials, isFiat chooses the subaccount keys for the
                    // slot instead of the main account keys.
                    apiKey = isFiat ? AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiKey(credentialsSlot, true) : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiKey(credentialsSlot, true);
                    apiSecret = isFiat ? AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiSecret(credentialsSlot, true) : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiSecret(credentialsSlot, true);
                    passphrase = isFiat ? AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getPassphrase(credentialsSlot, true) : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getPassphrase(credentialsSlot, true);
                    balanceApi = selectApi(true);
                }
                String productType = "USDC-FUTURES";
                // A missing key stops here with ERROR_CODE_1002, before any signing or network
                // call.
                if (FormatUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }
                final String timestamp = getServerTimestamp();
                // The signed text is timestamp, method, path and query joined with no separators,
                // and it must match the URL requested on the next line character for character. If
                // productType or the path changes in one place, it must change in the other.
                final String sign = signRequest(timestamp + "GET/api/v2/mix/account/accounts?productType=" + productType, apiSecret);
                Observable<BTGFuturesBalanceResponse> result = balanceApi.getBitgetFuturesBalance(apiKey, sign, timestamp, passphrase, "https://api.bitget.com/api/v2/mix/account/accounts" + "?productType=" + productType);
                if (result != null) {
                    result.subscribe(new Subscriber<BTGFuturesBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();
                            try {
                                if (e instanceof HttpException) {
                                    HttpException ex = (HttpException) e;
                                    // A 429 status is reported before the body is read, so
                                    // rate-limit errors never depend on the body being JSON.
                                    if (ex.code() == 429) {
                                        genericError = new GenericError("ERROR_CODE_0429");
                                        genericError.setMessage(OrdersRepository.getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                    } else {
                                        // Any failure to read or parse the error body is caught
                                        // below. The caller then gets the plain GenericError with
                                        // no message set.
                                        JSONObject jsonObject = new JSONObject(ex.response().errorBody().string());
                                        String error = jsonObject.getString("msg");
                                        if (error != null) {
                                            // A timestamp rejection is reported as a nonce error,
                                            // and resetState runs only after the subscriber has
                                            // already been completed.
                                            if (error.contains("KC-API-TIMESTAMP")) {
                                                genericError = new GenericError();
                                                genericError.setMessage(OrdersRepository.getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, genericError));
                                                subscriber.onCompleted();
                                                syncServerTime();
                                                return;
                                            } else if (error.contains("KC-API-KEY") || error.contains("KC-API-SIGN") || error.contains("KC-API-PASSPHRASE")) {
                                                genericError = new GenericError();
                                                genericError.setMessage(OrdersRepository.getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, genericError));
                                                subscriber.onCompleted();
                                                return;
                                            }
                                        }
                                        // This text marks an account that is not yet activated.
                                        // Every other message is passed through unchanged.
                                        if (error != null && error.contains("To activate trading")) {
                                            genericError.setMessage(OrdersRepository.getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                        } else {
                                            genericError.setMessage(error);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, genericError));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BTGFuturesBalanceResponse btgFuturesBalanceResponse) {
                            FuturesBalanceResponse response = null;
                            GenericError genericError = null;
                            if (btgFuturesBalanceResponse != null) {
                                response = new FuturesBalanceResponse();
                                ArrayList<CurrencyBalanceItem> balances = new ArrayList<CurrencyBalanceItem>();
                                // The fiat rate and average price are read once per response and
                                // shared by every balance row.
                                double conversionRate = CurrenciesRepository.getInstance().getFiatRate();
                                double avgPrice = MarketStatsStore.getBtcPrice("FUT_USDC", true);
                                if (btgFuturesBalanceResponse.getData() != null) {
                                    // Each margin coin becomes one row with price 1, available
                                    // equal to balance and nothing on orders. Estimated value is
                                    // amount × average price, for example 2 × 30000 = 60000.
                                    for (BTGFuturesBalanceResponse.AccountInfoResponseObject accountInfoResponseObject : btgFuturesBalanceResponse.getData()) {
                                        // A row that throws is skipped and the others are kept. A
                                        // response with null data still succeeds, with an empty
                                        // list.
                                        try {
                                            CurrencyBalanceItem item = new CurrencyBalanceItem();
                                            String name = CurrenciesRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getCurrencyName(accountInfoResponseObject.getMarginCoin());
                                            item.setCurrencyLong(name);
                                            item.setCurrency(accountInfoResponseObject.getMarginCoin());
                                            item.setBalance(FormatUtils.parseDoubleSafe(accountInfoResponseObject.getAvailable()));
                                            item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);
                                            item.setPrice(1);
                                            item.setFiatRate(conversionRate);
                                            item.setAvailable(item.getBalance());
                                            item.setEstimatedValue(FormatUtils.multiplyScaled(item.getBalance(), avgPrice));
                                            item.setOnOrders(0);
                                            balances.add(item);
                                            // The account totals the futures header and headline show, as for the USDT-M account.
                                            addAccountTotals(response, accountInfoResponseObject, item);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                response.setBalances(balances);
                                response.setWalletTotalCurrency(AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getWalletTotalCurrency("FUT_USDC"));
                                response.setFiatSymbol(AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getFiatSymbol());
                                response.setTradingMode("FUT_USDC");
                            } else {
                                genericError = new GenericError();
                            }
                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(response, genericError));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
            @Override
            public void call(Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {
                fetchBalance(subscriber);
            }
        });
    }


    /**
     * Arguments are positional: subaccountSelected fills the isFiat parameter and isFiat fills
     * isFuturesMode.
     */
    public Observable getFuturesBalanceAlt(boolean isFiat, APICredentials credentials) {
        boolean subaccountSelected = AppSettings.getInstance(context).isSubaccountSelected();
        AppSettings settings = AppSettings.getInstance(context);
        int credentialsSlot = subaccountSelected ? settings.getSubaccountSlot() : settings.getAccountIndex();
        return emptyBalanceObservable(credentialsSlot, subaccountSelected, isFiat, credentials);
    }

    /** The COIN-M futures account (quote "USD", productType COIN-FUTURES), in the same form as the USDT-M one. */
    public Observable emptyBalanceObservable(int credentialsSlot, boolean isFiat, boolean isFuturesMode, APICredentials credentials) {
        return fetchFuturesBalanceWithCredentials(credentialsSlot, isFiat, isFuturesMode, "USD", credentials);
    }

    /**
     * Arguments are positional: subaccountSelected fills isFiat, isFiat fills isFuturesMode, and
     * no preferred currency is passed.
     */
    public Observable getFuturesBalance(boolean isFiat, APICredentials credentials) {
        boolean subaccountSelected = AppSettings.getInstance(context).isSubaccountSelected();
        AppSettings settings = AppSettings.getInstance(context);
        int credentialsSlot = subaccountSelected ? settings.getSubaccountSlot() : settings.getAccountIndex();
        return fetchFuturesBalanceWithCredentials(credentialsSlot, subaccountSelected, isFiat, null, credentials);
    }

    public void reloadData() {
        clearSubscriptions();
        connectSockets();
    }


    public Observable getBalanceFor(int credentialsSlot, boolean isFiat, boolean isFuturesMode, String preferredCurrency) {
        return getBalanceObservable(credentialsSlot, isFiat, isFuturesMode, preferredCurrency, null);
    }


    /**
     * Null listeners are ignored, and a listener already present by equals is not added twice.
     */
    public void addListener(OrderDetailCallback orderChangedListener) {
        if (orderChangedListener != null) {
            if (!orderListeners.contains(orderChangedListener)) {
                orderListeners.add(orderChangedListener);
            }
        }
    }

    public void onSymbolChanged(String newSymbol) {

    }

    /**
     * baseSymbol does not affect the result. A positive expiry in epoch milliseconds appends the
     * month and day as four digits in the default time zone, giving quote + "(MMdd)". A zero or
     * negative expiry returns the quote symbol alone.
     */
    public String formatSymbolWithDate(String baseSymbol, String quoteSymbol, long expDate) {
        String symbolName = null;
        if (expDate > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("MMdd");
            String dateLabel = fmt.format(new Date(expDate));
            symbolName = quoteSymbol + "(" + dateLabel + ")";
        } else {
            symbolName = quoteSymbol;
        }
        return symbolName;
    }

    /**
     * Spot and any other mode always return false. Unknown symbols and missing tables also return
     * false.
     */
    public boolean isSymbolActive(String baseSymbol, String quoteSymbol, String marketMode) {
        boolean result = false;
        if (marketMode == null || marketMode.isEmpty()) {
            marketMode = AppSettings.getInstance(context).getTradingMode();
        }
        // marketMode is dereferenced here, so after the fallback it must be non-null.
        if (marketMode.equalsIgnoreCase("FUTURES")) {
            String symbol = buildSymbol(baseSymbol, quoteSymbol, marketMode);
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUTURES");
                if (exchangeInfoItem != null) {
                    result = exchangeInfoItem.isAvailableInExchange();
                }
            }
        } else if (marketMode.equalsIgnoreCase("FUT_USDC")) {
            String symbol = buildSymbol(baseSymbol, quoteSymbol, marketMode);
            if (futuresUsdcItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUT_USDC");
                if (exchangeInfoItem != null) {
                    result = exchangeInfoItem.isAvailableInExchange();
                }
            }
        }
        return result;
    }

    public void pauseUpdates() {
    }

    public String getDisplaySymbol(String symbol, String marketMode) {
        // The symbol is returned unchanged in every mode.
        marketMode.equalsIgnoreCase("FUTURES");
        return symbol;
    }

    public boolean supportsMarginTrading() {
        return false;
    }

    /**
     * A null market type means spot, and margin uses the spot table. When BTC is found, the stored
     * item is returned as it is. Otherwise a new item is returned with the default symbol and the
     * requested market type. An unrecognised type gets a new item with only its market type set.
     */
    public ExchangeInfoItem getDefaultExchangeInfo(String marketType) {
        ExchangeInfoItem item = new ExchangeInfoItem();
        if (marketType == null) {
            marketType = "EXCHANGE";
        }
        item.setTradingMode(marketType);
        if (marketType.equalsIgnoreCase("EXCHANGE")) {
            if (exchangeItems.containsKey("BTCUSDT")) {
                item = findExchangeInfo("BTCUSDT", "EXCHANGE");
            } else {
                item.setSymbol("BTCUSDT");
            }
        } else if (marketType.equalsIgnoreCase("MARGIN")) {
            if (exchangeItems.containsKey("BTCUSDT")) {
                item = findExchangeInfo("BTCUSDT", "EXCHANGE");
            } else {
                item.setSymbol("BTCUSDT");
            }
        } else if (marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo.containsKey("BTCUSDT")) {
                item = findExchangeInfo("BTCUSDT", "FUTURES");
            } else {
                item.setSymbol("BTCUSDT");
            }
        } else if (marketType.equalsIgnoreCase("FUT_USDC")) {
            if (futuresExchangeInfo.containsKey("BTCPERP")) {
                item = findExchangeInfo("BTCPERP", "FUT_USDC");
            } else {
                item.setSymbol("BTCPERP");
            }
        }
        return item;
    }

    /**
     * A currency is checked as a pair with an empty base.
     */
    public boolean isCurrencyBlocked(String currency) {
        return isPairBlocked("", currency);
    }

    public boolean isPairBlocked(String baseSymbol, String quoteSymbol) {
        return false;
    }

    /**
     * Requires all three default credentials to be non-empty and fromCache to be set. Either
     * missing means no trading.
     */
    public boolean canTrade() {
        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();
        boolean hasKeys = apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty() && passphrase != null && !passphrase.isEmpty();
        return fromCache && hasKeys;
    }

    /**
     * Returns each distinct non-empty quote currency once. The order follows map iteration, which
     * is not defined. The field is read into a local once, and iterating the concurrent map does
     * not throw if it changes meanwhile.
     */
    public ArrayList getFuturesQuoteCurrencies() {
        ArrayList list = new ArrayList<>();
        ConcurrentHashMap items = futuresExchangeInfo;
        if (items != null) {
            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                String quoteCurrency = ((ExchangeInfoItem) entry.getValue()).getQuoteCurrency();
                if (FormatUtils.isNotEmpty(quoteCurrency) && !list.contains(quoteCurrency)) {
                    list.add(quoteCurrency);
                }
            }
        }
        return list;
    }

    public boolean isSupportedInterval(String interval) {
        // Accepts 1min, 5min, 15min, 30min, 1h, 4h, 1Dutc, 1hour, 4hour and 1day. Rejects 1Wutc
        // and null.
        return "1min".equals(interval) || "5min".equals(interval) || "15min".equals(interval) || "30min".equals(interval) || "1h".equals(interval) || "4h".equals(interval)
                || "1Dutc".equals(interval) || "".equals(interval) || "".equals(interval) || !"".equals(interval) && !"1Wutc".equals(interval) && ("1min".equals(interval) || "5min".equals(interval)
                || "15min".equals(interval) || "30min".equals(interval) || "1hour".equals(interval) || "4hour".equals(interval) || "1day".equals(interval) || "".equals(interval)
                || "".equals(interval));
    }

    /**
     * Arguments are positional here too: subaccountSelected fills isFiat and isFiat fills
     * isFuturesMode.
     */
    public Observable getUsdcFuturesBalance(boolean isFiat, APICredentials credentials) {
        boolean subaccountSelected = AppSettings.getInstance(context).isSubaccountSelected();
        AppSettings settings = AppSettings.getInstance(context);
        int credentialsSlot = subaccountSelected ? settings.getSubaccountSlot() : settings.getAccountIndex();
        return getBalanceObservable(credentialsSlot, subaccountSelected, isFiat, null, credentials);
    }

    public boolean supportsTrailingStop() {
        return false;
    }

    /**
     * Same rules as the futures version, applied to the USDC futures table.
     */
    public ArrayList getUsdcFuturesQuoteCurrencies() {
        ArrayList list = new ArrayList<>();
        ConcurrentHashMap items = futuresUsdcItems;
        if (items != null) {
            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                String quoteCurrency = ((ExchangeInfoItem) entry.getValue()).getQuoteCurrency();
                if (FormatUtils.isNotEmpty(quoteCurrency) && !list.contains(quoteCurrency)) {
                    list.add(quoteCurrency);
                }
            }
        }
        return list;
    }

    public boolean isMarketRestricted(String symbol) {
        return false;
    }

    // Loads spot and futures exchange info together and emits once both have finished.
    public Observable loadAllExchangeInfo() {
        // Spot and futures info load in parallel, and exactly one null is emitted after both
        // finish. Failure of either one also emits null, so success and failure look the same to
        // the subscriber.
        return Observable.create(new Observable.OnSubscribe<Void>() {

            private void loadAll(final Subscriber<? super Void> subscriber) {
                List<Observable<?>> list = new ArrayList<>();
                list.add(fetchExchangeInfoObservable("https://api.bitget.com/api/v2/spot/public/symbols", true));
                list.add(loadExchangeInfo("https://api.bitget.com/api/v2/mix/market/contracts?productType=usdt-futures", true, "FUTURES"));
                Observable.<Void>zip(list, args -> null).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(Void result) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }
                });
            }
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                loadAll(subscriber);
            }
        });
    }

    public Observable requestOrderAction(int accountSlot, String symbol, String orderId, String orderType, String tradingMode) {
        return Observable.create(new ApiKeyStatusSubscribe(this, orderId, orderType, accountSlot, symbol, tradingMode));
    }

    public boolean supportsConditionalOrders() {
        return false;
    }

    public Observable getSecondaryAccountInfo() {
        return fetchAccountInfo(AppSettings.getInstance(context).getApiKey(AppSettings.getInstance(context).getSubaccountSlot(), false), AppSettings.getInstance(context).getApiSecret(AppSettings.getInstance(context).getSubaccountSlot(), false));
    }

    /**
     * Order types starting with "STOP" are never enabled. A symbol absent from the map, or a
     * missing map, also gives false.
     */
    public boolean isMarketEnabled(String orderType, String symbol) {
        boolean enabled = false;
        if (orderType == null || !orderType.startsWith("STOP")) {
            HashMap map = orderSocketConnected;
            if (map != null && map.containsKey(symbol)) {
                enabled = (Boolean) orderSocketConnected.get(symbol);
            }
        }
        return enabled;
    }

    public Observable fetchUserUUID(APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<KTUserUUIDItem>() {

            // Every failure path emits an empty KTUserUUIDItem and completes, so subscribers must
            // test hasUuid rather than wait for onError.
            private void fetchUUID(final Subscriber<? super KTUserUUIDItem> subscriber) {
                if (credentials == null) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                    return;
                }
                // Demo mode never calls the network.
                if (AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).isDemoMode()) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                    return;
                }
                String apiKey = credentials.getApiKey();
                String apiSecret = credentials.getApiSecret();
                String passphrase = credentials.getPassphrase();
                if (createApiClient(credentials) == null) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                    return;
                }
                final String timestamp = getServerTimestamp();
                final String sign = signRequest(timestamp + "GET/api/v1/user/api-key", apiSecret);
                Observable<KUCAPIKeyInfoResponse> result = selectApi(true)
                        .getKucoinApiKeyInfo(apiKey, sign, timestamp, passphrase, "https://api.bitget.com/api/v2/user/api-key");
                if (result != null) {
                    // The request runs on the io scheduler and results are delivered on the
                    // Android main thread.
                    result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<KUCAPIKeyInfoResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onNext(new KTUserUUIDItem());
                            subscriber.onCompleted();
                            AppSettings.getInstance().saveApiKeyLog(credentials.getExchangeId(), "Throwable error: " + e.getLocalizedMessage());
                        }

                        @Override
                        public void onNext(KUCAPIKeyInfoResponse response) {
                            if (response != null) {
                                if (!response.isSuccess()) {
                                    subscriber.onNext(new KTUserUUIDItem());
                                    subscriber.onCompleted();
                                    return;
                                }
                                KTUserUUIDItem item = new KTUserUUIDItem();
                                if (response.getData() != null) {
                                    item.setUuid(response.getData().getUid());
                                }
                                item.setCredentialsId(credentials.getExchangeId());
                                if (FormatUtils.isNotEmpty(response.getMsg())) {
                                    AppSettings.getInstance().saveApiKeyLog(credentials.getExchangeId(), response.getMsg());
                                }
                                // A UUID is saved only when it has a value and the settings report
                                // it as new, so repeat fetches do not rewrite it.
                                if (item.hasUuid() && !item.getUuid().equals(AppSettings.getInstance().getUserId())) {
                                    AppSettings.getInstance().setUserId(item.getUuid());
                                }
                                subscriber.onNext(item);
                                subscriber.onCompleted();
                            }
                        }
                    });
                } else {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                }
            }
            @Override
            public void call(Subscriber<? super KTUserUUIDItem> subscriber) {
                fetchUUID(subscriber);
            }
        });
    }

    public Observable fetchAccountInfo(String apiKey, String apiSecret) {
        return Observable.create(new Observable.OnSubscribe<Object>() {

            private void fetchInfo(final Subscriber<? super Object> subscriber) {
            }
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                fetchInfo(subscriber);
            }
        });
    }

    /**
     * The symbol is built for whatever trading mode is currently stored in settings.
     */
    public String buildSymbolForCurrentMode(String baseSymbol, String quoteSymbol) {
        return buildSymbol(baseSymbol, quoteSymbol, AppSettings.getInstance(context).getTradingMode());
    }

    public boolean hasMarginApiKeys() {
        AppSettings.getInstance(context).getApiKey();
        AppSettings.getInstance(context).getApiSecret();
        return false;
    }

    public Observable loadCandles(String primary, String secondary, String interval, String type, String candleCount) {
        return Observable.create(new Observable.OnSubscribe<Subscriber>() {
            @Override
            public void call(Subscriber subscriber) {
                // A null or empty type falls back to the default market type from settings.
                String marketType = type;
                if (marketType == null || marketType.isEmpty())
                    marketType = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getTradingMode();
                String symbol = buildSymbol(primary, secondary, marketType);
                boolean minutesChart = isSupportedInterval(interval);
                // 500 candles are requested unless candleCount parses as a positive number.
                int itemsCount = 500;
                if (FormatUtils.isPositiveNumber(candleCount)) {
                    itemsCount = FormatUtils.parseIntSafe(candleCount);
                }

                if (FormatUtils.isFuturesType(marketType)) {
                    // Futures default to the USDT product type. Only FUT_USDC, compared without
                    // case, switches to USDC-FUTURES.
                    String productType = "USDT-FUTURES";
                    if(marketType.equalsIgnoreCase("FUT_USDC"))
                        productType = "USDC-FUTURES";
                    // The futures interval is rewritten, so "15min" becomes "15m" and "1h" becomes
                    // "1H". The spot path sends the interval unchanged.
                    String path = String.format("https://api.bitget.com/api/v2/mix/market/candles?symbol=%1$s&granularity=%2$s&productType=%3$s&limit=%4$s", symbol, interval.replace("min", "m").replace("h", "H"), productType, itemsCount);
                    Observable callback = getApi().getBitgetHistoryTicks(path);
                    if (callback != null) {
                        // This is an effectively-final copy of itemsCount so that the anonymous
                        // subscriber can read it.
                        int finalItemsCount = itemsCount;
                        callback.subscribe(new Subscriber<BTGHistoryTicksResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(BTGHistoryTicksResponse response) {
                                if (response != null && response.getData() != null) {
                                    ArrayList<ChartHistoryTickerItem> items = new ArrayList();
                                    for (Object row : response.getData()) {
                                        ArrayList<String> responseItem = (ArrayList<String>) row;
                                        if (responseItem.size() < 5)
                                            continue;
                                        ChartHistoryTickerItem item = new ChartHistoryTickerItem();
                                        // A row whose fields fail to parse is logged and skipped,
                                        // so fewer candles than requested may be returned.
                                        try {
                                            long itemData = Long.valueOf(responseItem.get(0));
                                            item.setTime(new Date((itemData)));
                                            item.setOpen(Double.valueOf(responseItem.get(1)));
                                            item.setHigh(Double.valueOf(responseItem.get(2)));
                                            item.setLow(Double.valueOf(responseItem.get(3)));
                                            item.setClose(Double.valueOf(responseItem.get(4)));
                                            item.setVolume(Double.valueOf(responseItem.get(5)));
                                            item.setMinutesChart(minutesChart);
                                            items.add(item);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The list is reversed, the first itemsCount are taken, and
                                    // the result is reversed back. This keeps the last itemsCount
                                    // rows in their original order. For example, with rows [a,b,c]
                                    // and a limit of 2 it yields [b,c].
                                    Collections.reverse(items);

                                    int itemCounter = 0;
                                    ArrayList<ChartHistoryTickerItem> sortedItems = new ArrayList();
                                    for (ChartHistoryTickerItem item : items) {
                                        sortedItems.add(item);
                                        itemCounter++;
                                        if (itemCounter >= finalItemsCount) {
                                            break;
                                        }
                                    }
                                    Collections.reverse(sortedItems);
                                    // The second slot of the Pair is the error slot and is null on
                                    // success.
                                    subscriber.onNext(new Pair(sortedItems, null));
                                    subscriber.onCompleted();
                                } else {
                                    // A null response or null data is reported through onError
                                    // with a null throwable.
                                    subscriber.onError(null);
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                    }
                }
                else {
                    String spotPath = String.format("https://api.bitget.com/api/v2/spot/market/candles?symbol=%1$s&granularity=%2$s&limit=%3$s", symbol, interval, itemsCount);
                    Observable callback = getApi().getBitgetHistoryTicks(spotPath);
                    if (callback != null) {
                        int finalItemsCount1 = itemsCount;
                        callback.subscribe(new Subscriber<BTGHistoryTicksResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(BTGHistoryTicksResponse response) {
                                if (response != null && response.getData() != null) {
                                    ArrayList<ChartHistoryTickerItem> items = new ArrayList();
                                    for (Object row : response.getData()) {
                                        ArrayList<String> responseItem = (ArrayList<String>) row;
                                        if (responseItem.size() < 6)
                                            continue;
                                        ChartHistoryTickerItem item = new ChartHistoryTickerItem();
                                        try {
                                            // Spot rows carry the open time in seconds, so it is
                                            // scaled to milliseconds for Date. For example,
                                            // 1700000000 becomes 1700000000000. The futures branch
                                            // uses the first field unscaled.
                                            long itemData = Long.valueOf(responseItem.get(0)) * 1000;
                                            item.setTime(new Date((itemData)));
                                            item.setOpen(Double.valueOf(responseItem.get(1)));
                                            item.setHigh(Double.valueOf(responseItem.get(2)));
                                            item.setLow(Double.valueOf(responseItem.get(3)));
                                            item.setClose(Double.valueOf(responseItem.get(4)));
                                            item.setVolume(Double.valueOf(responseItem.get(5)));
                                            item.setMinutesChart(minutesChart);
                                            items.add(item);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Unlike the futures branch, this takes the first itemsCount
                                    // rows and then reverses them. For example, with rows [a,b,c]
                                    // and a limit of 2 it yields [b,a].
                                    int itemCounter = 0;
                                    ArrayList<ChartHistoryTickerItem> sortedItems = new ArrayList();
                                    for (ChartHistoryTickerItem item : items) {
                                        sortedItems.add(item);
                                        itemCounter++;
                                        if (itemCounter >= finalItemsCount1) {
                                            break;
                                        }
                                    }
                                    Collections.reverse(sortedItems);
                                    subscriber.onNext(new Pair(sortedItems, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                    }
                }
            }
        });
    }
    public void setSessionActive(boolean active) { this.fromCache = active;}

    public Observable getRecentPrices(String primary, String secondary, String marketType, int priceCount) {
        return Observable.create(new BalanceOnSubscribe(this, primary, secondary, marketType, priceCount));
    }

    /**
     * EXCHANGE and MARGIN build secondary followed by primary in upper case, and give "" if either
     * is null. FUTURES builds the same symbol but needs both non-null. FUT_USDC builds secondary
     * followed by "PERP". A null or unknown type gives "". For example, primary "usdt" with
     * secondary "btc" gives "BTCUSDT", or "BTCPERP" under FUT_USDC.
     */
    public String buildSymbol(String primary, String secondary, String type) {
        String symbol = "";
        if (type != null) {
            if ((type.equalsIgnoreCase("EXCHANGE")) || type.equalsIgnoreCase("MARGIN")) {
                if (primary != null && secondary != null) {
                    symbol = secondary.toUpperCase() + primary.toUpperCase();
                }
            } else if (type.equalsIgnoreCase("FUTURES")) {
                symbol = secondary.toUpperCase() + primary.toUpperCase();
            } else if (type.equalsIgnoreCase("FUT_USDC")) {
                symbol = secondary.toUpperCase() + "PERP";
            }
        }
        return symbol;
    }

    public Observable createEmptyObservable2(String primary, String secondary) {
        return Observable.create(new Observable.OnSubscribe<Subscriber>() {
            @Override
            public void call(Subscriber subscriber) {

            }
        });
    }

    public void onSettingChanged(boolean isFuturesEnabled) {

    }

    public Observable fetchRecentData(String primary, String secondary, String marketType, int count) {
        return Observable.create(new FuturesBalanceOnSubscribe(this, primary, secondary, marketType, count));
    }

    public ArrayList getOrderList(String type, String orderStatus, boolean forceRefresh) {
        return new ArrayList();
    }

    public void onStateChanged(boolean active) {
    }

    public Observable loadDefaultTicker() {
        return checkApiKey(AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase());
    }

    /**
     * Returns 1 when no exchange info is loaded or no item matches. Otherwise it returns the
     * item's lot size parsed as a double.
     */
    public double getPrice2(String primary, String secondary, String type) {
        double result = 1;
        if (exchangeItems != null) {
            String marketType = type;
            if (marketType == null || marketType.isEmpty())
                marketType = AppSettings.getInstance(context).getTradingMode();
            String symbol = buildSymbol(primary, secondary, marketType);
            ExchangeInfoItem responseItem = getExchangeInfoItem(symbol, type, marketType);
            if (responseItem != null) {
                result = Double.valueOf(responseItem.getLotSize());
            }
        }
        return result;
    }

    public Observable getPriceHistory(String symbol, String type, String orderId) {
        // The arguments are forwarded in the order orderId, symbol, type.
        return Observable.create(new TradeHistoryOnSubscribe(this, orderId, symbol, type));
    }

    public Observable checkApiKey(String apiKey, String apiSecret, String passphrase) {
        return Observable.create(new ApiKeyInfoFetcher(this, apiSecret, apiKey, passphrase));
    }

    public double getLastPrice() {
        // Returns 0.0 until a ticker has been stored.
        return lastTicker != null ? lastTicker.getLast() : 0.0;
    }

    /**
     * A reload is triggered when any market that has a key configured is not marked as enabled.
     * Otherwise each enabled socket is pinged. syncPendingState runs in both cases.
     */
    public void refreshConnections() {
        boolean needsRestart = false;
        boolean spotConnected = false;
        boolean futConnected = false;

        String spotKey = AppSettings.getInstance(context).getApiKey();
        if (spotKey != null && !spotKey.isEmpty()) {
            // containsKey is checked first because unboxing a missing entry would throw.
            spotConnected = orderSocketConnected.containsKey("EXCHANGE") && (Boolean)orderSocketConnected.get("EXCHANGE");
            if (!spotConnected) needsRestart = true;
        }

        String futKey = AppSettings.getInstance(context).getApiKey();
        if (futKey != null && !futKey.isEmpty()) {
            futConnected = orderSocketConnected.containsKey("FUTURES") && (Boolean)orderSocketConnected.get("FUTURES");
            if (!futConnected) needsRestart = true;
        }

        if (needsRestart) reloadData();
        else {
            if (spotConnected) sendPing(spotOrdersSocket);
            if (futConnected) sendPing(futuresOrdersSocket);
        }

        syncPendingState();
    }

    /**
     * forceRefresh is passed in the ignoreEmptyBalances position of fetchBalance, so true drops
     * balances whose total is zero.
     */
    public Observable getBalance(int credentialIndex, boolean isFutures, boolean forceRefresh, boolean isRetry,
                                 String symbol) {
        return fetchBalance(credentialIndex, isFutures, forceRefresh, isRetry, symbol, null);
    }

    public void startPollingTimer() {
        stopSpotTimer();
        spotTimer = new Timer();
        // Timer tasks run on the Timer's own background thread. The first run is after 5 s, then
        // every 2 s.
        spotTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshMarketSummaries();
            }
        }, 5000, 2000);
    }

    public ExchangeInfoItem getExchangeInfo(String symbol, String orderType) {
        return findExchangeInfo(symbol, orderType);
    }

    public void initRestService() {
        futuresApi2 = RestClientBuilder.getInstance().getRetrofit().create(ExchangeApi.class);
    }

    public Observable fetchBalance(int credentialIndex, boolean isFutures, boolean ignoreEmptyBalances,
                                   boolean isPolling, String orderType, APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<Subscriber>() {
            public void call(final Subscriber subscriber) {
                ExchangeApi api = null;
                String apiKey = null;
                String secretKey = null;
                String passphrase = null;

                // Explicit credentials take priority over the credentials stored under
                // credentialIndex. If no API can be built for them, a Pair(null, GenericError) is
                // emitted and the stream completes.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    secretKey = credentials.getApiSecret();
                    passphrase = credentials.getPassphrase();
                    api = createApiClient(credentials);
                    if(api == null){
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    apiKey = isFutures ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(credentialIndex, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey(credentialIndex, false);
                    secretKey = isFutures ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(credentialIndex, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(credentialIndex, false);
                    passphrase = isFutures ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(credentialIndex, true) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(credentialIndex, false);
                    api = selectApi(true);
                }

                // A missing or empty key ends the stream with ERROR_CODE_1002 before any request
                // is made.
                if(FormatUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                String path = "https://api.bitget.com/api/v2/margin/account";
                String uri = "/api/v1/margin/account";
                String timestamp = getServerTimestamp();
                // The string to sign is the timestamp, the method and the request path joined with
                // no separator, as in "<timestamp>GET/api/v1/margin/account". The signed path is
                // the v1 uri, not the path that is requested.
                String strForSign = timestamp + "GET" + uri;

                String signature = signRequest(strForSign, secretKey);

                Observable callback = api.getKucoinMarginBalance(apiKey, signature, timestamp, passphrase, path);
                if (callback != null) {
                    callback.subscribe(new Subscriber<KUCMarginBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        // HTTP failures are turned into a Pair(null, error) followed by
                        // onCompleted, so subscribers see them through onNext rather than onError.
                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();

                            try {
                                if (e instanceof HttpException) {
                                    HttpException exception = (HttpException) e;
                                    // HTTP 429 is reported with code ERROR_CODE_0429 and the
                                    // rate-limit message, without reading the body.
                                    if (exception.code() == 429) {
                                        error = new GenericError("ERROR_CODE_0429");
                                        error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                    } else {
                                        // The error body must be JSON with a "msg" field. If
                                        // reading or parsing it throws, the catch below leaves the
                                        // generic error in place, and that error is still emitted.
                                        JSONObject jObjError = new JSONObject(exception.response().errorBody().string());
                                        String errorMessage = jObjError.getString("msg");

                                        // A timestamp complaint reports a "(nonce)" error.
                                        // clearSessionState runs only after the subscriber has
                                        // been completed.
                                        if (errorMessage != null && errorMessage.contains("KC-API-TIMESTAMP")) {
                                            error = new GenericError();
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                            subscriber.onNext(new Pair<>(null, error));
                                            subscriber.onCompleted();
                                            syncServerTime();
                                            return;
                                        } else if (errorMessage != null && (errorMessage.contains("KC-API-KEY") || errorMessage.contains("KC-API-SIGN") || errorMessage.contains("KC-API-PASSPHRASE"))) {
                                            error = new GenericError();
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                            subscriber.onNext(new Pair<>(null, error));
                                            subscriber.onCompleted();
                                            return;
                                        }

                                        if (errorMessage != null && errorMessage.contains("To activate trading")) {
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                        } else {
                                            error.setMessage(errorMessage);
                                        }
                                    }
                                }

                            } catch (Exception ex) {
                            }
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(KUCMarginBalanceResponse response) {
                            MarginBalanceResponse result = null;
                            GenericError error = null;

                            if (response != null && response.getData() != null && response.getData().getAccounts() != null) {
                                result = new MarginBalanceResponse();
                                ArrayList<CurrencyBalanceItem> balanceItems = new ArrayList<>();

                                for (KUCMarginBalanceResponse.AccountInfoResponseObject obj : (ArrayList<KUCMarginBalanceResponse.AccountInfoResponseObject>) response.getData().getAccounts()) {
                                    // An account whose numeric fields fail to parse is skipped,
                                    // and the remaining accounts are still listed.
                                    try {
                                        double available = Double.valueOf(obj.getAvailableBalance());
                                        double total = Double.valueOf(obj.getTotalBalance());

                                        // An account is kept if its total is above zero, or if
                                        // ignoreEmptyBalances is false. For example, total 0 with
                                        // ignoreEmptyBalances true is dropped.
                                        if (total > 0 || !ignoreEmptyBalances) {
                                            CurrencyBalanceItem item = new CurrencyBalanceItem();
                                            item.setCurrencyLong(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this)).getCurrencyName(obj.getCurrency()));
                                            item.setCurrency(obj.getCurrency());
                                            item.setBalance(total);
                                            item.setAvailable(available);
                                            item.setBorrowed(Double.valueOf(obj.getLiability()));
                                            item.setLocked(Double.valueOf(obj.getHoldBalance()));
                                            item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_MARGIN);
                                            balanceItems.add(item);

                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                result.setBalances(balanceItems);
                                result.setDebtRatio(Double.valueOf(response.getData().getDebtRatio()));
                                result.setWalletTotalCurrency(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getWalletTotalCurrency("MARGIN"));
                                result.setFiatSymbol(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getFiatSymbol());
                            } else {
                                error = new GenericError();
                            }

                            subscriber.onNext(new Pair<>(result, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // Only this branch signals onError, and it does so with a null throwable.
                    subscriber.onError(null);
                }
            }
        });
    }

    public void enableStreaming() {
        dirty = true;
    }

    public Observable checkCredentials() {
        return validateCredentials(AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getTradingMode());
    }

    public ExchangeInfoItem getExchangeInfoItem(String symbol, String type, String marketType) {
        return findExchangeInfoItem(symbol, type, marketType, false, true);
    }

    public void initSocketService() {
        futuresApi = BitgetProxyAdapter.getInstance().getRetrofit().create(ExchangeApi.class);
    }

    public Observable getAccountBalance(boolean ignoreEmptyBalances, boolean refresh, APICredentials credentials) {
        // The futures selection in settings decides which stored credential index is used. That
        // index is ignored when credentials are given.
        boolean isFutures = AppSettings.getInstance(context).isFuturesSelected();
        int credentialIndex = isFutures ? AppSettings.getInstance(context).getAccountIndex() : AppSettings.getInstance(context).getAccountIndex();
        return fetchBalance(credentialIndex, isFutures, ignoreEmptyBalances, refresh, null, credentials);
    }

    public void startRefreshTimer() {
        stopFuturesTimer();
        futuresTimer = new Timer();
        // The first snapshot is after 5 s, then every 5 s, on the Timer's background thread.
        futuresTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadTickerSnapshot();
            }
        }, 5000, 5000);
    }

    public Observable validateCredentials(String apiKey, String apiSecret, String type) {
        return Observable.create(new Observable.OnSubscribe<Subscriber>() {
            public void call(final Subscriber subscriber) {
                // The key and secret lengths must exactly match the values returned by
                // getHoursWindow and getSlotCount. On a mismatch the stream emits Pair(false,
                // error) and does not complete.
                if (apiKey == null || apiKey.length() != getHoursWindow()) {
                    GenericError ex = new GenericError();
                    ex.setMessage(getAppContext(OrdersRepository.this).getString(R.string.api_key_length_error));
                    subscriber.onNext(new Pair(false, ex));
                } else if (apiSecret == null || apiSecret.length() != getSlotCount()) {
                    GenericError ex = new GenericError();
                    ex.setMessage(getAppContext(OrdersRepository.this).getString(R.string.api_secret_length_error));
                    subscriber.onNext(new Pair(false, ex));
                } else {
                    // Once the lengths pass, the check runs against the key, secret and passphrase
                    // stored in settings, not against the apiKey and apiSecret arguments.
                    Observable ticker = loadDefaultTicker();
                    if (ticker != null) {
                        // The result is delivered on the Android main thread.
                        ticker.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Pair>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Pair response) {
                                boolean result = false;
                                GenericError error = null;
                                // Success requires a non-null first value and a null second value.
                                // The first value is then unboxed as the boolean result.
                                if (response != null && response.first != null && response.second == null) {
                                    result = (boolean) response.first;
                                } else {
                                    if (response != null) {
                                        error = (GenericError) response.second;
                                    }
                                }
                                subscriber.onNext(new Pair(result, error));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Looks up exchange info for one market. Returns null when neither the exact lookup nor the
     * allowed default lookup finds an item.
     */
    public ExchangeInfoItem findExchangeInfoItem( String exchangeName,  String baseCurrency,  String marketCurrency,  boolean includeFavorite,  boolean useDefault) {
        ExchangeInfoItem info = null;

        // The exact lookup runs only when all three names are present; otherwise info stays null.
        if (exchangeName != null && baseCurrency != null && marketCurrency != null) {
            info = this.getExchangeInfo(
                    this.getSymbolKey(exchangeName, baseCurrency),
                    marketCurrency
            );
        }

        // The default lookup also runs when exchangeName or baseCurrency was null. It receives
        // marketCurrency as given, which may be null.
        if (info == null && useDefault) {
            info = this.getDefaultExchangeInfo(marketCurrency);
        }

        // The favorite flag is written onto the returned item itself and reflects the preferences
        // at the time of this call. This path relies on context having been assigned, since it
        // starts as null.
        if (includeFavorite && info != null) {
            FavoritesManager prefs = FavoritesManager.getInstance(context);
            info.setFavorite(prefs.isFavorite(info, marketCurrency));
        }

        return info;
    }

    public Observable subscribeOrdersStream(int limit, boolean isFutures, boolean onlyOpen, APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe() {
            public void subscribe(Subscriber subscriber) {
            }

            @Override
            public void call(Object o) {
                // Raw OnSubscribe: call receives the subscriber as Object and casts it, so any
                // other type fails with ClassCastException.
                subscribe((Subscriber) o);
            }
        });
    }

    public void reset() {

    }

    /**
     * Static accessors: the lifted helper classes of this folder reach the repository's private
     * state and methods through them.
     */
    static Context getAppContext(OrdersRepository repository) {
        return repository.context;
    }

    static WebSocket accessSpotOrdersSocket(OrdersRepository repository) {
        return repository.spotOrdersSocket;
    }

    static void assignSpotOrdersSocket(OrdersRepository repository, WebSocket socket) {
        repository.spotOrdersSocket = socket;
    }

    static WebSocket accessFuturesOrdersSocket(OrdersRepository repository) {
        return repository.futuresOrdersSocket;
    }

    static void assignFuturesOrdersSocket(OrdersRepository repository, WebSocket socket) {
        repository.futuresOrdersSocket = socket;
    }

    static Subscription accessFuturesOrdersSubscription(OrdersRepository repository) {
        return repository.futuresOrdersSubscription;
    }

    /** The level-2 order book socket. */
    static WebSocket getPrivateSocket(OrdersRepository repository) {
        return repository.webSocket;
    }

    static void setPrivateSocket(OrdersRepository repository, WebSocket socket) {
        repository.webSocket = socket;
    }

    static void setOrderBookSubscription(OrdersRepository repository, Subscription subscription) {
        repository.balanceSubscription = subscription;
    }

    static void setBookReady(OrdersRepository repository, boolean ready) {
        repository.bookReady = ready;
    }

    static void setTickerReady(OrdersRepository repository, boolean loading) {
        repository.isConnected = loading;
    }

    /** Milliseconds the server clock is ahead of the local one; getServerTimestamp adds it. */
    static long getServerTimeOffset(OrdersRepository repository) {
        return repository.lastRefreshTime;
    }

    static void setServerTimeOffset(OrdersRepository repository, long offset) {
        repository.lastRefreshTime = offset;
    }

    /** Marks the clock as synced with the server. */
    static void setClockSynced(OrdersRepository repository, boolean synced) {
        repository.paused = synced;
    }

    /** The "API keys valid" flag. */
    static boolean isFromCache(OrdersRepository repository) {
        return repository.fromCache;
    }

    static void setFromCache(OrdersRepository repository, Boolean valid) {
        repository.fromCache = valid != null && valid;
    }

    static SimpleDateFormat getDateLabelFormat(OrdersRepository repository) {
        return repository.dateLabelFormat;
    }

    static SimpleDateFormat getIsoFormat(OrdersRepository repository) {
        return repository.isoFormat;
    }

    /** Market summaries per market, as loaded by loadMarketSummaries. */
    static HashMap getOrderMap(OrdersRepository repository) {
        return repository.orderMap;
    }

    static HashMap getMarketsSnapshot(OrdersRepository repository) {
        return repository.orderMap;
    }

    /** Market summary per symbol. */
    static HashMap getSymbolMap(OrdersRepository repository) {
        return repository.balanceMap;
    }

    /** Spot exchange info by symbol. */
    static ConcurrentHashMap getSpotExchangeInfo(OrdersRepository repository) {
        return repository.exchangeItems;
    }

    /** Normalized spot symbol to exchange symbol. */
    static ConcurrentHashMap getSpotSymbols(OrdersRepository repository) {
        return repository.orderBookMap;
    }

    /** USDT-M futures exchange info by symbol. */
    static ConcurrentHashMap getFuturesExchangeInfo(OrdersRepository repository) {
        return repository.futuresExchangeInfo;
    }

    static boolean isAltSourceUsed(OrdersRepository repository) {
        return repository.altSourceUsed;
    }

    static void setUseAltSource(OrdersRepository repository, boolean used) {
        repository.altSourceUsed = used;
    }

    /** The API of the open-positions request made with a credential set. */
    static ExchangeApi getExchangeApi(OrdersRepository repository) {
        return repository.bitgetFuturesApi;
    }

    static void setExchangeApi(OrdersRepository repository, ExchangeApi api) {
        repository.bitgetFuturesApi = api;
    }

    /** The key (symbol + market) of the last ticker request. */
    static void setSocketToken(OrdersRepository repository, String key) {
        repository.token = key;
    }

    /**
     * Records an order just placed (market, currency, client order id, price, total and side), so
     * it is known before the order stream reports it.
     */
    static void addOrderBookEntry(OrdersRepository repository, String market, String currency, String orderKey, double price, double total, String side) {
        if (repository.pendingItems == null) {
            repository.pendingItems = new ArrayList();
        }
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("market", market);
        entry.put("currency", currency);
        entry.put("orderKey", orderKey);
        entry.put("price", price);
        entry.put("total", total);
        entry.put("side", side);
        entry.put("time", System.currentTimeMillis());
        repository.pendingItems.add(entry);
    }

    static ExchangeInfoItem findExchangeInfo(OrdersRepository repository, String symbol, String marketType) {
        return repository.findExchangeInfo(symbol, marketType);
    }

    static void applyExchangeInfo(OrdersRepository repository, String symbol, ExchangeInfoItem info, String marketType) {
        repository.cacheExchangeInfo(symbol, info, marketType);
    }

    static Observable fetchExchangeInfo(OrdersRepository repository, String url, boolean useCached) {
        return repository.fetchExchangeInfoObservable(url, useCached);
    }

    static Observable fetchSocketObservable(OrdersRepository repository, String url, boolean useCache, String marketType) {
        return repository.loadExchangeInfo(url, useCache, marketType);
    }

    static int readRetryStage(OrdersRepository repository) {
        return repository.getRetryStage();
    }

    static boolean isConnectionHealthy(OrdersRepository repository) {
        return repository.hasPendingLoads();
    }

    static void reconnectAll(OrdersRepository repository) {
        repository.reloadData();
    }

    /** Runs the retry task once after the delay, on a timer of its own that ends with the task. */
    static void scheduleRetry(final TimerTask task, long delayMs) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    timer.cancel();
                }
            }
        }, delayMs);
    }

    /** The exchange symbol of a pair: Bitget v2 writes it without a separator, e.g. "BTCUSDT". */
    String getSymbolKey(String base, String quote) {
        return ((base == null ? "" : base) + (quote == null ? "" : quote)).toUpperCase();
    }

    /** True while a server-time sync request is in flight. */
    private boolean isSyncRunning() {
        return updating;
    }

    /** The server offset is requested again until a sync has succeeded. */
    private void syncPendingState() {
        if (!paused && !updating) {
            syncServerTime();
        }
    }

    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /** The last price of the item's market summary; 0 when no summary is loaded. */
    double getMarkPrice(ExchangeInfoItem item) {
        if (item == null || balanceMap == null) return 0.0;
        Object summary = balanceMap.get(item.getSymbol());
        if (summary instanceof MarketSummaryItem) {
            return ((MarketSummaryItem) summary).getLast();
        }
        return 0.0;
    }
    // ---------- Requests of the order and account interactors (app.orders)

    /**
     * Checks the key and secret with the exchange (the key-info request) and, when the key may
     * trade, stores them with the passphrase already saved. Emits null on success, else the error.
     */
    public Observable saveApiKeys(String apiKey, String apiSecret) {
        String passphrase = AppSettings.getInstance(context).getPassphrase();
        return checkApiKey(apiKey, apiSecret, passphrase).map(result -> {
            Pair pair = (Pair) result;
            if (pair != null && Boolean.TRUE.equals(pair.first)) return null;
            return pair != null && pair.second != null ? pair.second : new GenericError();
        });
    }

    /**
     * Withdraws amount of the coin on chain to the address, signed with the stored keys. Emits null
     * on success, else the error.
     */
    public Observable sendOrder(double amount, String coin, String address) {
        JSONObject body = new JSONObject();
        try {
            body.put("coin", coin);
            body.put("transferType", "on_chain");
            body.put("address", address);
            body.put("size", decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN)));
        } catch (Exception e) {
        }
        return postWalletRequest("/api/v2/spot/wallet/withdrawal", body);
    }

    private Observable postWalletRequest(final String path, final JSONObject body) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            @Override
            public void call(Subscriber<? super GenericError> subscriber) {
                String params = body.toString().replace("\n", "");
                String timeUTC = getServerTimestamp();
                String sign = signRequest(timeUTC + "POST" + path + params, AppSettings.getInstance(context).getApiSecret());
                Observable<BTGAPIResponseBaseObject> o = selectApi(true).postBitgetSignedBodyAlt(AppSettings.getInstance(context).getApiKey(),
                        sign, timeUTC, AppSettings.getInstance(context).getPassphrase(), "https://api.bitget.com" + path,
                        RequestBody.create(MediaType.parse("application/json"), params));
                o.subscribe(new Subscriber<BTGAPIResponseBaseObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (e instanceof HttpException) {
                            try {
                                error.setMessage(new JSONObject(((HttpException) e).response().errorBody().string()).getString("msg"));
                            } catch (Exception ignored) {
                            }
                        }
                        subscriber.onNext(error);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(BTGAPIResponseBaseObject response) {
                        subscriber.onNext(response != null && response.isSuccess() ? null : new GenericError());
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    /** Whether the market is traded, once the exchange info of every mode is loaded. */
    public Observable getTrades(final String baseCurrency, final String quoteCurrency) {
        return loadAllExchangeInfo().map(loaded -> isMarketAvailable(baseCurrency, quoteCurrency,
                AppSettings.getInstance(context).getTradingMode()));
    }

    /** The ids of the market's orders in the order history, with the history's error. */
    public Observable loadOrderHistoryList(String baseCurrency, String quoteCurrency, boolean isManual) {
        return loadOrderHistory(baseCurrency, quoteCurrency, isManual).map(result -> {
            Pair pair = (Pair) result;
            if (pair == null) return null;
            ArrayList<String> ids = null;
            if (pair.first != null) {
                ids = new ArrayList<>();
                for (Object order : (ArrayList) pair.first) {
                    ids.add(((OrderHistoryResponse) order).getOrderUuid());
                }
            }
            return new Pair(ids, pair.second);
        });
    }

    /** The account's fills of the market in the order history's window, each as its fields, with the history's error. */
    public Observable loadTradeHistory(String baseCurrency, String quoteCurrency) {
        return loadOrderHistory(baseCurrency, quoteCurrency, false).map(result -> {
            Pair pair = (Pair) result;
            if (pair == null) return null;
            ArrayList<HashMap<String, String>> trades = null;
            if (pair.first != null) {
                trades = new ArrayList<>();
                for (Object item : (ArrayList) pair.first) {
                    OrderHistoryResponse fill = (OrderHistoryResponse) item;
                    HashMap<String, String> trade = new HashMap<>();
                    trade.put("orderId", fill.getOrderUuid());
                    trade.put("symbol", fill.getSymbol());
                    trade.put("side", fill.isBuy() ? "BUY" : "SELL");
                    trade.put("type", fill.getOrderType());
                    trade.put("price", String.valueOf(fill.getPrice()));
                    trade.put("size", String.valueOf(fill.getQuantity()));
                    trade.put("time", fill.getTimeStamp());
                    trades.add(trade);
                }
            }
            return new Pair(trades, pair.second);
        });
    }

    /**
     * The deposits of the coin (the id narrows them to one), each as the exchange's fields, with
     * the error of the request.
     */
    public Observable loadDepositHistory(final String coin, final String tradingMode, final String orderId) {
        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<HashMap<String, String>>, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<ArrayList<HashMap<String, String>>, GenericError>> subscriber) {
                long now = System.currentTimeMillis();
                String query = "coin=" + coin + "&startTime=" + (now - 90L * 24 * 3600 * 1000) + "&endTime=" + now
                        + (FormatUtils.isNullOrEmpty(orderId) ? "" : "&orderId=" + orderId);
                String path = "/api/v2/spot/wallet/deposit-records?" + query;
                String timeUTC = getServerTimestamp();
                Request request = new Request.Builder().url("https://api.bitget.com" + path)
                        .header("ACCESS-KEY", AppSettings.getInstance(context).getApiKey())
                        .header("ACCESS-SIGN", signRequest(timeUTC + "GET" + path, AppSettings.getInstance(context).getApiSecret()))
                        .header("ACCESS-TIMESTAMP", timeUTC)
                        .header("ACCESS-PASSPHRASE", AppSettings.getInstance(context).getPassphrase())
                        .build();
                try (okhttp3.Response response = HttpClientFactory.defaultClient().newCall(request).execute()) {
                    JSONObject json = new JSONObject(response.body().string());
                    if (!response.isSuccessful()) {
                        GenericError error = new GenericError();
                        error.setMessage(json.optString("msg"));
                        subscriber.onNext(new Pair<>(null, error));
                    } else {
                        ArrayList<HashMap<String, String>> deposits = new ArrayList<>();
                        org.json.JSONArray data = json.optJSONArray("data");
                        for (int i = 0; data != null && i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            HashMap<String, String> deposit = new HashMap<>();
                            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                deposit.put(key, item.optString(key));
                            }
                            deposits.add(deposit);
                        }
                        subscriber.onNext(new Pair<>(deposits, null));
                    }
                } catch (Exception e) {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                }
                subscriber.onCompleted();
            }
        });
    }

    /** The available balance of the currency in the trading mode, with the request's error. */
    public Observable getOrderBook(String currency, String tradingMode) {
        return getCurrencyBalance(currency, "", tradingMode).map(result -> {
            Pair pair = (Pair) result;
            if (pair == null) return null;
            Double available = pair.first != null ? ((CurrencyBalanceResponse) pair.first).getAvailable() : null;
            return new Pair(available, pair.second);
        });
    }

    /**
     * The broker flags of a key: its uid and whether it may trade, for the account slot. A key the
     * exchange refuses gives no item and the error.
     */
    public Observable fetchBrokerInfo(final String apiKey, final String apiSecret, final String passphrase, final int accountIndex) {
        return Observable.create(new Observable.OnSubscribe<Pair<BrokerInfoItem, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber) {
                String timestamp = getServerTimestamp();
                String sign = signRequest(timestamp + "GET/api/v2/user/api-key", apiSecret);
                selectApi(true).getKucoinApiKeyInfo(apiKey, sign, timestamp, passphrase, "https://api.bitget.com/api/v2/user/api-key")
                        .subscribe(new Subscriber<KUCAPIKeyInfoResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError error = new GenericError();
                                if (e instanceof HttpException) {
                                    try {
                                        error.setMessage(new JSONObject(((HttpException) e).response().errorBody().string()).getString("msg"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCAPIKeyInfoResponse response) {
                                if (response == null || response.getData() == null) {
                                    subscriber.onNext(new Pair<>(null, new GenericError()));
                                } else {
                                    boolean canTrade = response.hasSpotOrFuturesPermission();
                                    BrokerInfoItem item = new BrokerInfoItem();
                                    item.setAccountIndex(accountIndex);
                                    item.setApiKeyId(response.getData().getUid());
                                    item.setSpotEnabled(canTrade);
                                    item.setFuturesEnabled(canTrade);
                                    item.setWrongKeys(!canTrade);
                                    subscriber.onNext(new Pair<>(item, null));
                                }
                                subscriber.onCompleted();
                            }
                        });
            }
        });
    }

    /**
     * Closes every open position of the selected trading mode with the stored keys: the positions
     * are loaded, then closed one a second.
     */
    public void closeAllPositions() {
        final String tradingMode = AppSettings.getInstance(context).getTradingMode();
        placeOrderWithCredentials("", "", true, null, tradingMode).flatMap(result -> {
            Pair pair = (Pair) result;
            ArrayList<ClosePositionRequest> requests = new ArrayList<>();
            if (pair != null && pair.first != null) {
                for (Object position : (ArrayList) pair.first) {
                    requests.add(new ClosePositionRequest((com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse) position));
                }
            }
            return requests.isEmpty() ? Observable.empty() : closeAllPositions(requests, tradingMode);
        }).subscribeOn(Schedulers.io()).subscribe(closed -> { }, error -> { });
    }

    /** Stops the order-book updates of every screen. */
    public void unsubscribeAll() {
        if (pendingOrders != null) {
            pendingOrders.clear();
            resetSnapshot();
        }
    }

    /** Whether any trading mode's exchange info has the symbol. */
    public boolean isPairSupported(String symbol) {
        return symbol != null && (exchangeItems != null && exchangeItems.containsKey(symbol)
                || futuresExchangeInfo != null && futuresExchangeInfo.containsKey(symbol)
                || futuresUsdcItems != null && futuresUsdcItems.containsKey(symbol));
    }

    /** Forgets the trading mode's exchange info, so the next lookup loads it again. */
    public void clearMarketCache(String tradingMode) {
        if ("FUTURES".equalsIgnoreCase(tradingMode)) {
            if (futuresExchangeInfo != null) futuresExchangeInfo.clear();
        } else if ("FUT_USDC".equalsIgnoreCase(tradingMode)) {
            if (futuresUsdcItems != null) futuresUsdcItems.clear();
        } else if (exchangeItems != null) {
            exchangeItems.clear();
        }
    }
}
