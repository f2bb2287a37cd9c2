package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import settings.AppSettings;
import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.OrderConstants;

/**
 * Repository for orders, balances, leverage and symbol lists against the Bitget REST API. The
 * network methods return cold Observables, so each subscription sends a new signed request.
 */
public class OrdersRepository {

    private Context context = null;
    private Subscription balanceSubscription;
    private ExchangeApi exchangeApi;
    private ExchangeApi futuresApi;
    private ExchangeApi futuresApi2;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap orderBookMap;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap futuresUsdcItems;
    private ConcurrentHashMap tradeMap;
    private ConcurrentHashMap balanceCache3;
    private Subscription orderSubscription;
    private ArrayList pendingRequests;
    private ArrayList cachedList;
    private HashMap enabledMarkets;
    private HashMap balanceCache2;
    private HashMap balanceMap;
    private HashMap orderMap;


    private static int maxRetries = 24;
    DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private boolean paused = false;
    private SharedPreferences preferences = null;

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
                    double lastPrice = result.getLastPrice();
                    pair = new Pair(lastPrice, false);
                }
            } else if (this.balanceMap.containsKey(symbol2)) {
                MarketSummaryItem result = (MarketSummaryItem) this.balanceMap.get(symbol2);
                if (result != null) {
                    double lastPrice = result.getLastPrice();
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
                    api = createExchangeApi(apiCredentials);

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
                final Observable responseResult = api.getBitgetBalance(secret, signRequest(timestamp + "GET/api/v2/spot/account/assets", signature), timestamp, apiKey, "https://api.bitget.com/api/v2/spot/account/assets" + "");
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
                                            resetNonce();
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
                                        itemObj.setCurrencyName(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this)).getCurrencyName(item.getCoin()));
                                        itemObj.setCurrency(item.getCoin());
                                        itemObj.setAvailable(Double.valueOf(item.getAvailable()));
                                        itemObj.setTotal(Double.valueOf(item.getTotal()));
                                        balanceItems.add(itemObj);
                                    }
                                } catch(Exception ex) {}
                            }
                            result.setBalances(balanceItems);
                            // The account type name and id are read from settings, not from the
                            // accountId argument.
                            result.setAccountTypeName(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountTypeName("EXCHANGE"));
                            result.setAccountId(AppSettings.getInstance(getAppContext(OrdersRepository.this)).getAccountIndex());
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
        return fetchExchangeBalances(futuresEnabled ? AppSettings.getInstance(context).getFuturesAccountType() : AppSettings.getInstance(context).getSpotAccountType(), futuresEnabled, showZeroBalances, null,  apiCredentials);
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
            String marketType = exchangeInfoItem.getMarketType();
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
        return fetchAssetBalances(futuresEnabled ? AppSettings.getInstance(context).getFuturesAccountType() : AppSettings.getInstance(context).getSpotAccountType(), futuresEnabled, showZeroBalances, null, apiCredentials);
    }

    public Observable setLeverage(final String leverage, final String coinType, final String priceType, final String marginMode, final String positionMode, final String marketType) {
        return applyLeverage(leverage, coinType, priceType, marginMode, positionMode, AppSettings.getInstance(context).getMarginMode(), AppSettings.getInstance(context).getPositionMode(), AppSettings.getInstance(context).getHedgeMode(), null, marketType);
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
                    primarySymbol = exchangeInfoItem.getMarginCoin();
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
                if (exchangeInfoItem != null && exchangeInfoItem.isMarginEnabled()) {
                    primarySymbol = exchangeInfoItem.getMarginCoin();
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
                    primarySymbol = exchangeInfoItem.getMarginCoin();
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
                    primarySymbol = exchangeInfoItem.getMarginCoin();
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
     * Each subscription runs a new OrdersObservable bound to this repository.
     */
    public Observable createOrdersObservable(final boolean showZeroBalances) {

        Observable result = Observable.create(new OrdersObservable(OrdersRepository.this, showZeroBalances));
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

                    ExchangeInfoItem exchangeInfoItem = lookupExchangeInfo(OrdersRepository.this, pair, sd);
                    if (exchangeInfoItem != null) {
                        // The margin coin is sent in uppercase.
                        String baseSymbol = exchangeInfoItem.getMarginCoin().toUpperCase();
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

}
