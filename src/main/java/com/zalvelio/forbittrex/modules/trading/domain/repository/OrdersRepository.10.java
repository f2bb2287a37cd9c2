package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCServerTimeResponse;
import favorites.FavoritesManager;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.proxy.BitgetProxyAdapterV2;

import org.json.JSONException;
import org.json.JSONObject;

import settings.AppSettings;
import prefs.AppState;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import app.util.AppConstants;
import app.util.FormatUtils;

/**
 * Builds Rx observables for account, balance, order and market-list requests. Credentials come
 * from AppSettings unless a caller passes them in. Every observable made with Observable.create
 * here does its work only when subscribed.
 */
public class OrdersRepository {

    private Context context = null;
    private ArrayList cachedList;
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private String accountId = null;
    private ArrayList eventBuffer = new ArrayList();
    private long lastOrderTime;
    private boolean paused = false;

    /**
     * These loaded flags are all cleared together by closePosition and placeOrderRequest, as soon
     * as the request observable is built.
     */
    boolean fundsLoaded = false;
    boolean balancesLoaded = false;
    boolean accountLoaded = false;
    boolean candlesLoaded = false;
    boolean balancesLoaded2 = false;
    private Map asks;
    private Map accountMap;

    private ExchangeApi exchangeApi, futuresApi, futuresApi2;
    private ConcurrentHashMap futUsdcSymbols, futuresExchangeInfo;
    private ConcurrentHashMap exchangeItems;

    private ConcurrentHashMap orderBookMap;
    private boolean connected = false;
    private HashMap orderMap;

    private long lastRefreshTime;

    private static int maxRetries = 24;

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
        return Observable.create(new ClosePositionOnSubscribe(item, type, balance, account, symbol));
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
                                                if (marketSummary.getMarket().toLowerCase().contains(normalized)) {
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
                                                        if (marketSummary.getMarket().equalsIgnoreCase(favorite.getMarket())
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
                                                if (marketSummary.isUsdtPerpetual()) {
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
                                                if (marketSummary.getMarket().equalsIgnoreCase(tradingModeValue)) {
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

                                        if (marketSummary.getExchangeInfo() != null && marketSummary.getExchangeInfo().isInverse()) {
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
        return Observable.create(new OrderPlacement(quantity, price, apiKey, apiSecret, passPhrase, item, symbol, parameters, stopLoss, side, type));
    }

    public void syncServerTime() {
        // Any error is ignored, so a failed call stores nothing.
        Observable<KUCServerTimeResponse> serverTimeRequest = getApi().getKucoinServerTime("https://api.bitget.com/api/v2/timestamp")
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());

        if (serverTimeRequest != null) {
            serverTimeRequest.subscribe(new Subscriber<KUCServerTimeResponse>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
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

                        OrdersRepository.setLastPollTime(OrdersRepository.this, timeDiff);
                        OrdersRepository.setPaused(OrdersRepository.this, true);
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
                    String fullURL = "https://api.bitget.com/api/v2/accounts" + queryParams;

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

                                subscriber.onNext(new Pair(null, error));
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

                                subscriber.onNext(new Pair(balanceResponse, error));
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

                    Observable<KUCFuturesBalanceResponse> balanceRequest = selectApi(true).getBitgetFuturesBalance(apiKey, signature, tsInMillisString, extra, fullURL);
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

                                subscriber.onNext(new Pair(null, error));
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

                                subscriber.onNext(new Pair(balanceResponse, error));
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
            String markPrice = repository.getMarkPrice(item);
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
        return Observable.create(new TickerSubscribe(event, item, symbol, showSuccess));
    }

    public void fillFiatSymbols(ExchangeInfoItem item) {
        if (item != null) {
            String fiatCurrency = FormatUtils.getQuoteCurrency(item.getMarketType());

            // All three symbols are reset to "" first, so a failed lookup leaves "" rather than an
            // earlier value.
            item.setFiatExchangeSymbol("");
            item.setFiatBaseSymbol("");
            item.setFiatQuoteSymbol("");

            ExchangeInfoItem exchangeSymbolItem = findExchangeInfo(fiatCurrency, "BGB", item.getMarketType());

            if (exchangeSymbolItem != null) {
                item.setFiatExchangeSymbol(exchangeSymbolItem.getSymbol());
            }

            //Fiat Base Symbol
            if (!FormatUtils.isFiatCurrency(item.getQuoteCurrency())) {
                exchangeSymbolItem = findExchangeInfo(fiatCurrency, item.getBaseCurrency(), item.getMarketType());

                if (exchangeSymbolItem != null) {
                    item.setFiatBaseSymbol(exchangeSymbolItem.getSymbol());
                }
            }

            //Fiat Quote Symbol
            if (!FormatUtils.isFiatCurrency(item.getBaseCurrency())) {
                exchangeSymbolItem = findExchangeInfo(fiatCurrency, item.getQuoteCurrency(), item.getMarketType());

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

}
