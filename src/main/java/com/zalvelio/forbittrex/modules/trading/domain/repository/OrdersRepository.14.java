package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIKeyInfoResponse;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import settings.AppSettings;
import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.MarketStatsStore;

/**
 * Looks up exchange info per market mode. "FUTURES" and "FUT_USDC" each have their own table, and
 * any other mode is treated as spot ("EXCHANGE"). It also builds the Rx observables for balance,
 * API-key and order requests.
 */
public class OrdersRepository {

    /**
     * Implementers must provide both cancel callbacks, since each spelling is a separate method.
     */
    public interface OrderDetailCallback {
        void onOrderFilled(final OrderDetailResponse orderDetailResponse);
        void onOrderCanceled(final OrderDetailResponse orderDetailResponse);
        void onOrderCancelled(final OrderDetailResponse orderDetailResponse);
    }

    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap orderBookMap;
    private ConcurrentHashMap tradeMap;
    private ExchangeApi exchangeApi;
    private ArrayList cachedList;
    private HashMap balanceCache2;
    private ConcurrentHashMap balanceCache3;
    boolean fundsLoaded = false;
    boolean balancesLoaded = false;
    boolean balancesLoaded2 = false;
    String activeSymbol = "";
    private Context context = null;
    private SimpleDateFormat dateLabelFormat = new SimpleDateFormat("MMM dd");

    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    private boolean isConnected = false;
    private long lastRequestTime = 0;
    private boolean fromCache;
    private ArrayList pendingRequests;


    private Timer pingTimer;

    private static int maxRetries = 24;
    private static int daysToKeep = 36;
    private static OrdersRepository instance;

    private long lastRefreshTime;
    private ConcurrentHashMap futuresExchangeInfo;
    private HashMap orderMap;
    private Map accountMap;
    private ConcurrentHashMap futuresUsdcItems;
    private ExchangeApi futuresApi;
    private ExchangeApi futuresApi2;
    private FavoriteItem favorite = null;
    private Subscription orderSubscription;
    private boolean ready = false;
    private HashMap enabledMarkets;
    private ConcurrentHashMap futUsdcSymbols;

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
                    basePrecision = exchangeInfoItem.getPricePrecision();
                }
            }
        } else if (marketMode != null && marketMode.equalsIgnoreCase("FUT_USDC")) {
            if (futuresUsdcItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUT_USDC");
                if (exchangeInfoItem != null) {
                    basePrecision = exchangeInfoItem.getPricePrecision();
                }
            }
        } else {
            if (exchangeItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "EXCHANGE");
                if (exchangeInfoItem != null) {
                    basePrecision = exchangeInfoItem.getPricePrecision();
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
                    balanceApi = apiForCredentials(credentials);
                    if (balanceApi == null) {
                        GenericError genericError = new GenericError();
                        subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, genericError));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // With no explicit credentials, isFiat chooses the subaccount keys for the
                    // slot instead of the main account keys.
                    apiKey = isFiat ? AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getSubaccountApiKey(credentialsSlot) : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getAccountApiKey(credentialsSlot);
                    apiSecret = isFiat ? AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getSubaccountApiSecret(credentialsSlot) : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getAccountApiSecret(credentialsSlot);
                    passphrase = isFiat ? AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getSubaccountPassphrase(credentialsSlot) : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getAccountPassphrase(credentialsSlot);
                    balanceApi = resolveApi(true);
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
                                                resetState();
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
                                            item.setName(name);
                                            item.setCurrency(accountInfoResponseObject.getMarginCoin());
                                            item.setBalance(FormatUtils.parseDoubleSafe(accountInfoResponseObject.getAvailable()));
                                            item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);
                                            item.setPrice(1);
                                            item.setFiatRate(conversionRate);
                                            item.setAvailable(item.getBalance());
                                            item.setEstimatedValue(FormatUtils.multiplyScaled(item.getAmount(), avgPrice));
                                            item.setOnOrders(0);
                                            balances.add(item);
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

    public Observable emptyBalanceObservable(int credentialsSlot, boolean isFiat, boolean isFuturesMode, APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FuturesBalanceResponse, GenericError>>() {

            private void fetchBalance(final Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {
            }
            @Override
            public void call(Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {
                fetchBalance(subscriber);
            }
        });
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
            if (!pendingRequests.contains(orderChangedListener)) {
                pendingRequests.add(orderChangedListener);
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
                    result = exchangeInfoItem.isActive();
                }
            }
        } else if (marketMode.equalsIgnoreCase("FUT_USDC")) {
            String symbol = buildSymbol(baseSymbol, quoteSymbol, marketMode);
            if (futuresUsdcItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUT_USDC");
                if (exchangeInfoItem != null) {
                    result = exchangeInfoItem.isActive();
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
        item.setMarketType(marketType);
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
        String apiKey = AppSettings.getInstance(context).getDefaultApiKey();
        String apiSecret = AppSettings.getInstance(context).getDefaultApiSecret();
        String passphrase = AppSettings.getInstance(context).getDefaultPassphrase();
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
                list.add(loadExchangeInfo("EXCHANGE", true));
                list.add(loadExchangeInfo("FUTURES", true));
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
        return Observable.create(new OrderActionOnSubscribe(this, orderId, orderType, accountSlot, symbol, tradingMode));
    }

    public boolean supportsConditionalOrders() {
        return false;
    }

    public Observable getSecondaryAccountInfo() {
        return fetchAccountInfo(AppSettings.getInstance(context).getSecondaryApiKey(), AppSettings.getInstance(context).getSecondaryApiSecret());
    }

    /**
     * Order types starting with "STOP" are never enabled. A symbol absent from the map, or a
     * missing map, also gives false.
     */
    public boolean isMarketEnabled(String orderType, String symbol) {
        boolean enabled = false;
        if (orderType == null || !orderType.startsWith("STOP")) {
            HashMap map = enabledMarkets;
            if (map != null && map.containsKey(symbol)) {
                enabled = (Boolean) enabledMarkets.get(symbol);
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
                if (apiForCredentials(credentials) == null) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                    return;
                }
                final String timestamp = getServerTimestamp();
                final String sign = signRequest(timestamp + "GET/api/v1/user/api-key", apiSecret);
                Observable<KUCAPIKeyInfoResponse> result = resolveApi(true)
                        .getApiKeyInfo(apiKey, sign, timestamp, passphrase, "https://api.bitget.com/api/v2/user/api-key");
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
                                if (FormatUtils.isNotEmpty(response.getMessage())) {
                                    AppSettings.getInstance().saveApiKeyLog(credentials.getExchangeId(), response.getMessage());
                                }
                                // A UUID is saved only when it has a value and the settings report
                                // it as new, so repeat fetches do not rewrite it.
                                if (item.hasUuid() && AppSettings.getInstance().isNewUserUUID(item.getUuid())) {
                                    AppSettings.getInstance().saveUserUUID(item);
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
        AppSettings.getInstance(context).getDefaultApiKey();
        AppSettings.getInstance(context).getDefaultApiSecret();
        return false;
    }


}
