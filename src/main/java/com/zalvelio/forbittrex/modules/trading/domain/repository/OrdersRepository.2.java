package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import androidx.core.util.Pair;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSocketInfoResponse;

import j$.util.DesugarTimeZone;
import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.WebSocket;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.Logger;
import settings.AppSettings;
import core.ResponseCache;

/**
 * Repository for trading state: order books, pending and historical orders, balances, exchange
 * info caches, private sockets, timers and the last ticker. The collections are created in
 * initialize(), so they are null before it runs.
 */
public class OrdersRepository {

    /**
     * Receives updates for a single order: cancelled, completely filled, or changed in some other
     * way.
     */
    public interface OrderDetailCallback {
        void onOrderCanceled(OrderDetailResponse response);
        void onOrderFilled(OrderDetailResponse response);
        void onOrderChanged(OrderDetailResponse response);

    }

    private Context context = null;
    /**
     * This uses the same pattern as timestampFormat but keeps the default time zone. The quoted
     * 'Z' is only a literal, so the zone never comes from the text.
     */
    private SimpleDateFormat isoFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat dateLabelFormat = new SimpleDateFormat("MMM dd");
    /**
     * initialize() makes this truncate to at most 10 fraction digits with no grouping. For
     * example, 1.23456789019 becomes "1.2345678901". The decimal separator follows the default
     * locale.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    /**
     * initialize() sets this to UTC. Because 'Z' is a literal, the offset comes only from that
     * setting.
     */
    private SimpleDateFormat timestampFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String accountId = null;
    private boolean bookReady = false;
    private boolean isConnected = false;
    private long lastRequestTime = 0L;
    private FavoriteItem favorite = null;
    private boolean refreshPending = false;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor prefsEditor = null;
    boolean dirty = false;
    boolean connecting = false;
    boolean fundsLoaded = false;
    boolean balancesLoaded = false;
    boolean accountLoaded = false;
    boolean candlesLoaded = false;
    boolean balancesLoaded2 = false;
    private boolean paused = false;
    private boolean connected = false;
    private Timer refreshTimer;
    private Timer refreshTimer2;
    private Timer pingTimer;
    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi2;
    private ExchangeApi futuresApi;
    private TickerResponse lastTicker;
    private ArrayList pendingOrders;
    private ArrayList orderHistory;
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
    private long lastRefreshTime;
    private long lastOrderTime;
    private HashMap cache;
    private ArrayList pendingRequests;
    private String exchangeName;
    private HashMap enabledMarkets;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap futuresUsdcItems;
    private HashMap balanceCache2;
    private ArrayList cachedList;
    private ArrayList historyList;
    private boolean fromCache;
    private ConcurrentHashMap balanceCache3;
    private HashMap orderMap;
    private ConcurrentHashMap bidCache;
    private Subscription orderSubscription;
    private Subscription tradeSubscription;
    private Subscription balanceSubscription;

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
    private void publishBrokerStatus(APICredentials credentials, KTAPIPermissionsItem permission) {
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
                    base = normalizeSymbol("BTC", "FUTURES");
                }
                else if(tradingMode.equalsIgnoreCase("FUT_USDC")) {
                    quote = "USDC";
                    base = normalizeSymbol("BTC", "FUT_USDC");
                }
                else {
                    quote = "";
                    base = "";
                }
            }
            fetchTickerPair(quote, base, true, tradingMode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                        for (ArrayList iCh : data.getData().getChanges().getAsks()) {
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
                        for (ArrayList iCh : data.getData().getChanges().getBids()) {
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
        orderHistory = new ArrayList<>();
        askBook = new HashMap<>();
        bidBook = new HashMap<>();
        balanceMapA = new HashMap<>();
        accountMap = new HashMap<>();
        balanceMap = new HashMap<>();
        fromCache = AppSettings.getInstance(context).areApiKeysValid();
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        decimalFormat.applyPattern("########.##########");
        timestampFormat.setTimeZone(DesugarTimeZone.getTimeZone("UTC"));
        lastRefreshTime = 0;
        // Starts from the local timezone offset in milliseconds. For example, +3600 s gives
        // 3600000.
        lastOrderTime = (FormatUtils.getTimezoneOffsetSeconds()*1000);
        cache = new HashMap<>();
        pendingRequests = new ArrayList<>();
        enabledMarkets = new HashMap<>();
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
            Observable<KUCSocketInfoResponse> bulletInfoObservable = createExchangeApi(true)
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
                                    requestOrderDetail(websocketUrl, connectToken, type, null);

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
}
