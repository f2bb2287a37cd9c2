package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderHistoryResponse;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import network.NetworkMonitor;
import settings.AppSettings;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class OrdersRepository {

    private static int maxRetries = 24;
    private ArrayList pendingOrders;
    private ArrayList orderHistory;
    private Map balanceCache;
    private Map positionsCache;
    private Timer refreshTimer;
    private TickerResponse lastTicker;
    private Timer refreshTimer2;
    private HashMap cache;
    private HashMap balanceMap;
    private ArrayList pendingRequests;
    private HashMap orderMap;
    private WebSocket privateSocket;
    private WebSocket privateSocket2;
    private Subscription tradeSubscription;
    private Subscription balanceSubscription;
    private ArrayList cachedList;
    private HashMap symbolCache;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap futuresUsdcItems;
    private ConcurrentHashMap orderBookMap;
    private ConcurrentHashMap tradeMap;
    private long lastOrderTime;
    private Context context = null;
    private SimpleDateFormat dateLabelFormat = new SimpleDateFormat("MMM dd");
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private boolean isConnected = false;
    private boolean isBookSubscribed = false;
    private long lastRequestTime = 0L;
    private FavoriteItem favorite = null;
    private boolean sessionActive = false;
    private SharedPreferences preferences = null;
    private boolean initialized = false;
    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi2;
    private ExchangeApi futuresApi;

    /**
     * Sorts history newest first. Equal timestamps compare as 0, and Collections.sort is stable,
     * so such items keep their input order.
     */
    public class OrderHistoryComparator implements Comparator {
        /**
         * This uses explicit comparisons rather than returning a difference of the two longs,
         * which could overflow and flip the sign. For example, timestamps 2000 and 1000 sort as
         * 2000 first.
         */
        public int compareByTime(OrderHistoryResponse order1, OrderHistoryResponse order2) {
            long time1 = order1.getTimestamp();
            long time2 = order2.getTimestamp();

            // Compare in descending order
            if (time1 > time2) {
                return -1;  // order1 should come before order2
            } else if (time1 < time2) {
                return 1;   // order2 should come before order1
            } else {
                return 0;   // orders are equal in terms of time
            }
        }

        @Override
        public int compare(Object obj, Object obj2) {
            OrderHistoryResponse order1 = (OrderHistoryResponse) obj;
            OrderHistoryResponse order2 = (OrderHistoryResponse) obj2;

            int result = 0;

            result = this.compareByTime(order1, order2);

            return result;
        }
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

                    long nonce_uint = Long.valueOf(System.currentTimeMillis());
                    // This is string concatenation, not addition: the current milliseconds are
                    // followed by the digits of the last poll time.
                    String nonce = nonce_uint + "" + getLastPollTime(OrdersRepository.this);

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
                    endpoint = "https://api.bitget.com" + "/api/v2" + path + endpoint;

                    observable = getApi(true).getKucoinOrderHistory(publicKey, signHash, nonce, passPhrase, endpoint);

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

                                        String id = String.valueOf(item.getId());
                                        historyItem.setOrderId(id);

                                        double size = Double.valueOf(item.getSize());
                                        historyItem.setAmount(size);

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
                                        historyItem.setExchangeInfo(exchangeInfoItem);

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
                                        historyItem.setAveragePrice(priceProp);
                                        historyItem.setExecutedPrice(priceProp);

                                        // Fee and filled amount are always reported as 0 for these
                                        // fills.
                                        historyItem.setFee(0);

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
                                            historyItem.setDate(iso8601);

                                            long timestamp = (long) (timestaprProp);
                                            historyItem.setTimestamp(timestamp);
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
                    endpoint = "https://api.bitget.com" + "/api/v2" + path + endpoint;

                    observable = getApi(true).getKucoinFuturesOrderHistory(publicKey, signHash, nonceString, passPhrase, endpoint);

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

                                        String id = String.valueOf(item.getId());
                                        historyItem.setOrderId(id);

                                        String symbolKey = item.getSymbol();

                                        ExchangeInfoItem exchangeInfo = lookupExchangeInfo(OrdersRepository.this, symbolKey, "FUTURES");

                                        // fills of unknown contracts are skipped
                                        if (exchangeInfo != null) {

                                            long expireDate = exchangeInfo.getExpiryTime();
                                            String baseCurrency = exchangeInfo.getBaseAsset();
                                            String quoteCurrency = exchangeInfo.getQuoteAsset();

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
                                            historyItem.setExchangeInfo(exchangeInfoItem);

                                            double size = Double.valueOf(item.getSize());
                                            historyItem.setAmount(size);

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
                                            historyItem.setAveragePrice(priceProp);
                                            historyItem.setExecutedPrice(priceProp);

                                            historyItem.setFee(0);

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

                                            historyItem.setShowTotal(true);
                                            historyItem.setTotal(amount);
                                            historyItem.setTotalCurrency(displayCurrency);
                                            historyItem.setTotalDecimals(displayCurrencyDecimalPlaces);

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
                                                historyItem.setDate(iso8601);

                                                long timestamp = (long) (timestaprProp);
                                                historyItem.setTimestamp(timestamp);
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
                AppSettings.getInstance(context).saveApiKey(publicKey, "EXCHANGE");

                BrokerInfoItem item = new BrokerInfoItem();
                item.setName(keySuffix);
                item.setCredentialsId(sequence);

                // The trade and orders flags are only set when the key can trade. Otherwise they
                // keep the BrokerInfoItem defaults while the item is still marked enabled.
                if (permissions.hasTradePermission()) {
                    item.setSpotTradeEnabled(true);
                    item.setSpotOrdersEnabled(true);
                }

                item.setSpotEnabled(true);

                BrokerInfoStore.getInstance(context).addBrokerInfo(item, "EXCHANGE");

                AppSettings.getInstance(context).saveBrokerInfo(item, keySuffix, "EXCHANGE");
            }

            if (permissions.isContractRead()) {
                AppSettings.getInstance(context).saveApiKey(publicKey, "FUTURES");

                BrokerInfoItem item = new BrokerInfoItem();
                item.setName(keySuffix);
                item.setCredentialsId(sequence);

                // Same rule as the spot entry: the trade and orders flags depend on trade
                // permission.
                if (permissions.hasTradePermission()) {
                    item.setFuturesTradeEnabled(true);
                    item.setFuturesOrdersEnabled(true);
                }

                item.setFuturesEnabled(true);

                BrokerInfoStore.getInstance(context).addBrokerInfo(item, "FUTURES");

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

    public Observable fetchOrders(String baseCurrency, String quoteCurrency, String pair3, boolean pair4, String pair5) {
        if (pair5 == null || pair5.isEmpty()) {
            AppSettings.getInstance(context).getTradingMode();
        }
        Observable observable = cancelOrder(baseCurrency, quoteCurrency, pair3, pair4, pair5, AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase(), null);
        return observable;
    }

    public Observable fetchOrderHistory(String baseCurrency, String quoteCurrency, boolean pair3) {
        AppSettings.getInstance(context).getTradingMode();
        // The credentials are read from settings on every call, so a change of keys takes effect
        // on the next fetch.
        Observable observable = queryOrders(baseCurrency, quoteCurrency, pair3, AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase());
        return observable;
    }
}
