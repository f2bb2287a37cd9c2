package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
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
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIKeyInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCCancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderFillsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCLastTradesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCServerTimeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSocketInfoResponse;
import favorites.FavoritesManager;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;
import rx.Subscriber;

import app.util.AppConstants;

public class OrdersRepository {

    /**
     * Starts as null; findExchangeInfoItem passes it to FavoritesManager when favorites are
     * requested.
     */
    private Context context = null;

    private ArrayList pendingOrders;
    private ArrayList orderHistory;
    private Map balanceCache;
    private Map asks;
    private ArrayList cachedList;
    private HashMap balanceCache2;
    /**
     * ConcurrentHashMap throws NullPointerException on null keys or values, so anything taken from
     * a response must be checked before it is put into these maps.
     */
    private ConcurrentHashMap bidCache;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap tradeMap;
    private ConcurrentHashMap orderBookMap;
    private ConcurrentHashMap balanceCache3;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresUsdcItems;
    private ConcurrentHashMap futUsdcSymbols;
    private long lastOrderTime;
    private long lastRefreshTime;
    private Map accountMap;
    private Map balanceMapA;
    /**
     * The quoted 'Z' is a literal character, not a zone. The output is UTC only if this
     * formatter's time zone is set to UTC; otherwise the default zone applies. SimpleDateFormat is
     * not thread-safe, so each of these shared instances must be used by one thread at a time.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Pattern letter S counts milliseconds, not a fraction of a second. Parsing ".12" gives 12 ms,
     * not 120 ms. When formatting, 5 ms prints as "05" and 123 ms as "123".
     */
    private SimpleDateFormat shortIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    /**
     * Numbers follow AppConstants.LocaleHolder.locale, not the device locale, so decimal and grouping
     * separators stay the same on every device. The cast assumes that locale's number instance is
     * a DecimalFormat.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    /**
     * The trailing 'Z' here is also literal, so whether the text is UTC depends on the formatter's
     * zone, not on the pattern.
     */
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String cachedValue = null;
    private long lastTimestamp = 0L;
    private ArrayList items = new ArrayList<>();
    private boolean enabled = false;
    private boolean started = false;
    private ExchangeApi exchangeApi;
    private ExchangeApi secondaryApi;
    private ExchangeApi alternateApi;

    public interface EmptyListener {
    }


    /**
     * Declares onOrderCancelled and onOrderCanceled as separate methods, so an implementation must
     * provide both.
     */
    public interface OrderDetailCallback {
        void onOrderFilled(OrderDetailResponse order);

        void onOrderCancelled(OrderDetailResponse order);

        void onOrderCanceled(OrderDetailResponse order);
    }


    public interface OrderStateListener {
    }

    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse orderBookResponse, GenericError error);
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
            info = this.getDefaultSymbolInfo(marketCurrency);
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

    public interface BooleanCallback {
        void onResult(boolean success);
    }
}
