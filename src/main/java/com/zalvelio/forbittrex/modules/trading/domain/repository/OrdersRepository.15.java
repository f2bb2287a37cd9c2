package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGHistoryTicksResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginBalanceResponse;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import okhttp3.WebSocket;
import org.json.JSONObject;
import app.proxy.BitgetProxyAdapter;
import app.proxy.RestClientBuilder;
import retrofit2.adapter.rxjava.HttpException;
import settings.AppSettings;
import app.util.AppConstants;
import app.util.FormatUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OrdersRepository {

    private static int maxRetries = 24;
    private Timer refreshTimer;
    private TickerResponse lastTicker;
    private Timer refreshTimer2;
    private ArrayList itemList;
    private HashMap itemMap;
    private WebSocket privateSocket;
    private WebSocket privateSocket2;
    private Subscription subscription;
    private HashMap enabledMarkets;
    private String cachedText;
    private ArrayList entries;
    private HashMap valuesMap;
    private ConcurrentHashMap cacheMap;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap lookupMap;
    private ConcurrentHashMap stateMap;
    private ConcurrentHashMap statusMap;
    private ConcurrentHashMap valueMap;
    private ConcurrentHashMap entryMap;
    private ConcurrentHashMap indexMap;
    private Context context = null;
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi;
    private ExchangeApi futuresApi2;
    private long lastFetchTime = 0;
    private ArrayList eventBuffer = new ArrayList();
    private boolean enabled = false;
    boolean dirty = false;
    boolean loading = false;
    boolean updating = false;
    private boolean paused = false;
    private boolean stopped = false;

    public Observable loadCandles(String primary, String secondary, String interval, String type, String candleCount) {
        return Observable.create(new Observable.OnSubscribe<Subscriber>() {
            @Override
            public void call(Subscriber subscriber) {
                // A null or empty type falls back to the default market type from settings.
                String marketType = type;
                if (marketType == null || marketType.isEmpty())
                    marketType = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getTradingMode();
                String symbol = buildSymbol(primary, secondary, marketType);
                boolean minutesChart = isValidInterval(interval);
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

    private boolean fromCache = false;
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
        return Observable.create(new RecentDataOnSubscribe(this, primary, secondary, marketType, count));
    }

    public ArrayList getOrderList(String type, String orderStatus, boolean forceRefresh) {
        return new ArrayList();
    }

    public void onStateChanged(boolean active) {
    }

    public Observable loadDefaultTicker() {
        // The stored key, secret and passphrase go into the symbol, type and orderId positions of
        // getOrderTicker.
        return getOrderTicker(AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(), AppSettings.getInstance(context).getPassphrase());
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

    public Observable getOrderTicker(String symbol, String type, String orderId) {
        return Observable.create(new ApiKeyInfoFetcher(this, type, symbol, orderId));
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
            spotConnected = enabledMarkets.containsKey("EXCHANGE") && (Boolean)enabledMarkets.get("EXCHANGE");
            if (!spotConnected) needsRestart = true;
        }

        String futKey = AppSettings.getInstance(context).getApiKey();
        if (futKey != null && !futKey.isEmpty()) {
            futConnected = enabledMarkets.containsKey("FUTURES") && (Boolean)enabledMarkets.get("FUTURES");
            if (!futConnected) needsRestart = true;
        }

        if (needsRestart) reloadData();
        else {
            if (spotConnected) sendPing(privateSocket);
            if (futConnected) sendPing(privateSocket2);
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
        refreshTimer2 = new Timer();
        // Timer tasks run on the Timer's own background thread. The first run is after 5 s, then
        // every 2 s.
        refreshTimer2.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshTicker();
            }
        }, 5000, 2000);
    }

    public ExchangeInfoItem getExchangeInfo(String symbol, String orderType) {
        return findExchangeInfo(symbol, orderType, false);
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
                    api = getApiForCredentials(credentials);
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
                    api = getApiForMode(true);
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
                                            clearSessionState();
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
                                        double available = Double.valueOf(obj.getAvailable());
                                        double total = Double.valueOf(obj.getTotal());

                                        // An account is kept if its total is above zero, or if
                                        // ignoreEmptyBalances is false. For example, total 0 with
                                        // ignoreEmptyBalances true is dropped.
                                        if (total > 0 || !ignoreEmptyBalances) {
                                            CurrencyBalanceItem item = new CurrencyBalanceItem();
                                            item.setCurrencyLong(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this)).getCurrencyName(obj.getCurrency()));
                                            item.setCurrency(obj.getCurrency());
                                            item.setBalance(total);
                                            item.setAvailable(available);
                                            item.setBorrowed(Double.valueOf(obj.getBorrowed()));
                                            item.setLocked(Double.valueOf(obj.getLocked()));
                                            item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_MARGIN);
                                            balanceItems.add(item);

                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                result.setBalances(balanceItems);
                                result.setDebtRatio(Double.valueOf(response.getData().getDebtRatio()));
                                result.setWalletTotalCurrency(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getTotalCurrency("MARGIN"));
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
        int credentialIndex = isFutures ? AppSettings.getInstance(context).getFuturesIndex() : AppSettings.getInstance(context).getSpotIndex();
        return fetchBalance(credentialIndex, isFutures, ignoreEmptyBalances, refresh, null, credentials);
    }

    public void startRefreshTimer() {
        stopFuturesTimer();
        refreshTimer = new Timer();
        // The first snapshot is after 5 s, then every 5 s, on the Timer's background thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                triggerTickerSnapshot(OrdersRepository.this);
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
}
