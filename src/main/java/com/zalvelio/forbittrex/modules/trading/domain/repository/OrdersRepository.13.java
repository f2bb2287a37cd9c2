package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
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
import app.util.Logger;

/**
 * Repository for orders and trading account operations.
 */
public class OrdersRepository {

    private static int maxRetries = 24;

    private ArrayList cachedList;

    private HashMap orderMap;

    private Subscription orderSubscription;

    private HashMap orderBookMap;

    // Last client order id generated with a resync index of 0
    private String lastClientOrderId;

    private ArrayList cachedItems;

    private HashMap balanceCache;

    private ConcurrentHashMap bidCache;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap futuresUsdcItems;
    private ConcurrentHashMap tradeMap;
    private ConcurrentHashMap ordersCache;
    private ConcurrentHashMap positionsCache;

    private long lastFetchTime;

    private Map accountMap;

    private Context context = null;

    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    private long lastRefreshTime = 0L;

    private boolean balancesLoaded = false;

    boolean balancesLoaded2 = false;

    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi;
    private ExchangeApi futuresApi2;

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
                    tradingFeeRate = exchangeInfoItem.getCommission();
                }
            }
        } else if (marketType.equalsIgnoreCase("FUT_USDC")) {
            String symbol = buildSymbol(baseAsset, quoteAsset, marketType);
            if (futuresUsdcItems != null) {
                ExchangeInfoItem exchangeInfoItem = findExchangeInfo(symbol, "FUT_USDC");
                if (exchangeInfoItem != null) {

                    // Return commission
                    tradingFeeRate = exchangeInfoItem.getCommission();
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

                KEY = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountApiKey(accountType);
                SECRET = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountApiSecret(accountType);
                PASSPHRASE = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountApiPassphrase(accountType);

                final String timeStampCurrentTime;
                timeStampCurrentTime = getServerTimestamp();

                String params = "?type=main";
                String signature = signRequest(timeStampCurrentTime + "GET" + "/api/v1/accounts" + params, SECRET);

                final String requestString = "https://api.bitget.com/api/v2/accounts" + params;

                Observable<KUCBalanceResponse> tickerObservable = getApi(true).getAccounts(KEY, signature, timeStampCurrentTime, PASSPHRASE, requestString);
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
                Observable<KUCAPIResponseBaseObject> tickerObservable = getApi(true).changeMarginMode(apiKeyP, signature2, timeStampCurrentTime, apiPassphraseP, requestString, body);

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
     * Order placement stub.
     * @param price Order price.
     * @param amount Execution amount.
     * @param leverage Applicable leverage.
     * @param baseAsset Base asset.
     * @param quoteAsset Quote asset.
     * @param orderType Order type.
     * @param marketType Market type.
     * @return Observable that emits nothing.
     */
    public Observable placeOrder(double price, double amount, double leverage, String baseAsset, String quoteAsset, String orderType, String marketType) {

        Observable balanceObservable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {

            }

        });

        return balanceObservable;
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

                    String destination = mItem.getCurrency();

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
                        if (exchangeInfoItem != null && exchangeInfoItem.isMarginAllowed()) {
                            // Margin
                        }
                        else {
                            continue;
                        }

                        String destination = mItem.getCurrency();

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
     * @param quoteAsset Unused.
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
                    PASSPHRASE = credentials.getApiPassphrase();
                    apiToUse = getApiWithCredentials(credentials);
                    if (apiToUse == null) {
                        // Can't create API with provided credentials
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    KEY = useDefaultAccount ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getDefaultAccountApiKey(accountType) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountApiKey(accountType);
                    SECRET = useDefaultAccount ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getDefaultAccountApiSecret(accountType) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountApiSecret(accountType);
                    PASSPHRASE = useDefaultAccount ? AppSettings.getInstance(getAppContext(OrdersRepository.this)).getDefaultAccountApiPassphrase(accountType) : AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountApiPassphrase(accountType);
                    apiToUse = getApi(true);
                }

                // An empty key short-circuits with ERROR_CODE_1002 before any timestamp, signing
                // or network call.
                if (FormatUtils.isNullOrEmpty(KEY)) {
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                String timeStampCurrentTime = getServerTimestamp();

                String params = "?productType=USDT-FUTURES";
                String signature = signRequest(timeStampCurrentTime + "GET" + "/api/v2/mix/account/accounts" + params, SECRET);

                final String requestString = "https://api.bitget.com/api/v2/mix/account/accounts" + params;

                Observable<BTGFuturesBalanceResponse> tickerObservable = apiToUse.getFuturesAccounts(KEY, signature, timeStampCurrentTime, PASSPHRASE, requestString);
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
                                                // before resyncTime() runs, so the caller gets this
                                                // result at once and only later requests use the
                                                // corrected clock.
                                                resyncTime();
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
                                                balanceItem.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);

                                                balances.add(balanceItem);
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
                                balanceResponse.setMarketType("FUTURES");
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
}
