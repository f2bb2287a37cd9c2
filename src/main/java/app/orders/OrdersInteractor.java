/*
 * Connects UI callbacks to the trading data layer. Each request method subscribes to an Rx
 * Observable from OrdersRepository, TradingRepository2 or BrokerInfoStore, subscribing on
 * subscribeScheduler and observing on observeScheduler. It then turns the emitted Pair of result
 * and GenericError into one callback call, and a stream error usually becomes a fresh
 * GenericError. Many account and order requests repeat once when the error message contains
 * "nonce": the repeat passes false as its flag, so a second such error reaches the callback. The
 * buy, sell, trade and open-order placement methods first check AppSettings for saved keys, then
 * choose between a broker path through BrokerInfoStore and a direct path through OrdersRepository.
 * Every subscription goes into one CompositeSubscription that clearSubscriptions empties and
 * drops, and the id, market and trading mode of the last successful buy or sell are kept in fields
 * so fetchOrderHistory and fetchBalanceInfo can look those orders up later.
 */
package app.orders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.repository.BrokerInfoStore;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OpenOrdersSync;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2;

import base.SchedulerBase;
import app.cache.CacheManager;

import app.response.AccountBalanceCallback;
import app.response.AccountDetailsCallback;
import app.response.AccountInfoCallback;
import app.response.AccountVerifyCallback;
import app.response.BalanceInfoCallback;
import app.response.BalanceListCallback;
import app.response.BalanceValueCallback;
import app.response.BrokerInfoCallback;
import app.response.BuyOrderCallback;
import app.response.CancelAllOrdersCallback;
import app.response.CancelOrderCallback;
import app.response.DeleteApiKeyCallback;
import app.response.DepositAddressCallback;
import app.response.DepositHistoryCallback;
import app.response.GenericErrorCallback;
import app.response.MarketItemsCallback;
import app.response.MarketOpenCallback;
import app.response.MarketStatusCallback;
import app.response.MarketSummariesCallback;
import app.response.MarketSummaryCallback;
import app.response.MarketsCheckCallback;
import app.response.OpenOrdersCallback;
import app.response.OpenOrdersStatusCallback;
import app.response.OrderDetailFetchCallback;
import app.response.OrderHistoryCallback;
import app.response.OrderListCallback;
import app.response.OrderPlacedCallback;
import app.response.PriceCallback;
import app.response.SaveKeysCallback;
import app.response.SellOrderCallback;
import app.response.SendOrderCallback;
import app.response.TickerCallback;
import app.response.TradeCallback;
import app.response.WalletBalanceCallback;
import app.response.WithdrawalCallback;

import settings.AccountManager;
import settings.AppSettings;

import app.util.AccountSections;
import app.util.FormatUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * Its own state is small: the request composite and the identifiers of the last placed buy and
 * sell. Everything else lives in AppSettings and the repositories, which are reached through
 * getInstance(context) on each call. The synchronous getters and calculators below return at once,
 * while every fetch, place and check method answers later through its callback on
 * observeScheduler.
 */
public class OrdersInteractor extends SchedulerBase {
    /**
     * Passed to every AppSettings and repository getInstance call in this class. The constructor
     * accepts a null value and then skips only its own repository lookup.
     */
    private Context context;

    /**
     * Order id and market of the last direct (non-broker) buy that came back with a response and
     * no error. placeBuyOrderWithRetry writes them, and fetchOrderHistory and fetchBalanceInfo
     * read them when isBuyOrder is true. They stay empty strings until such a buy succeeds.
     */
    private String orderIdA = "";
    private String marketA = "";
    /**
     * Sell counterparts of orderIdA and marketA. placeSellOrderWithRetry writes them on a response
     * without error, and the two lookups read them when isBuyOrder is false.
     */
    private String orderIdB = "";
    private String marketB = "";

    /**
     * Trading mode captured when the last successful buy or sell was recorded, and shared by both
     * sides. Example: a buy placed in mode X followed by a sell in mode Y leaves Y here, so a
     * later lookup of the buy passes Y.
     */
    private String defaultCurrency = "";

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Collects every subscription started here so that clearSubscriptions can end them together.
     * Each nonce repeat and each recheck adds another entry, and finished entries stay in the
     * composite until it is cleared.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    //---------- Initializer
    public OrdersInteractor(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        // SchedulerBase supplies the subscribeScheduler and observeScheduler fields that every
        // request chain below uses for subscribeOn and observeOn.
        super(observeScheduler, subscribeScheduler);

        this.context = context;

        // When a context is given, the repository instance is obtained once up front and the
        // returned value is not kept. Every later method calls getInstance again.
        if (context != null){
            OrdersRepository.getInstance(context);
        }
    }

    /**
     * Rechecks key status for the account index currently selected in AppSettings. When that index
     * is 0, loadOrderHistory widens the check to accounts 1 through 100.
     */
    private void loadDefaultRange() {
        loadOrderHistory(AppSettings.getInstance(context).getAccountIndex());
    }

    /**
     * Builds one sequential chain of key-status requests: one per account index and account type
     * that has a stored key and secret. Each APIKeyStatus is written to AppSettings as it arrives.
     * Results are not passed to any callback.
     */
    private void loadOrderHistory(int accountIndex) {
        // Upper bound of the index range scanned when accountIndex is 0. For any other index the
        // range is that single account.
        int totalAccounts = 100;
        int startIndex = accountIndex;
        int endIndex = accountIndex;
        // Index 0 checks every stored account
        if (accountIndex == 0) {
            // Example: accountIndex 0 scans indexes 1 to 100, while accountIndex 3 keeps start and
            // end at 3 and checks only that account across all types.
            startIndex = 1;
            endIndex = totalAccounts;
        }

        // Stays null while no account/type pair has usable keys. In that case nothing is
        // subscribed at all.
        Observable<APIKeyStatus> chain = null;
        String apiKey;
        String secretKey;
        String passphrase;
        for (int i = startIndex; i <= endIndex; i++) {
            for (String type : AccountSections.accountTypes) {
                // Each type is checked with the keys stored for it (futures keys apart).
                boolean futures = type.startsWith("FUT");
                // A type whose name starts with FUT reads the futures key set of account i, and
                // every other type reads the spot set. All three values come from the same set.
                apiKey = AppSettings.getInstance(context).getApiKey(i, futures);
                secretKey = AppSettings.getInstance(context).getApiSecret(i, futures);
                passphrase = AppSettings.getInstance(context).getPassphrase(i, futures);

                // Pairs with a null or empty key or secret are skipped. The passphrase is passed
                // on even when null or empty, because only some exchanges use it.
                if (apiKey==null || apiKey.isEmpty()) continue;
                if (secretKey==null || secretKey.isEmpty()) continue;

                // Each request is delayed by 500 ms. Because the chain is concatenated, results
                // arrive one after another about half a second apart, so three configured pairs
                // take at least about 1.5 s in total.
                Observable<APIKeyStatus> request =
                        OrdersRepository.getInstance(context)
                                .requestOrderAction(i, type, apiKey, secretKey, passphrase)
                                .delay(500, TimeUnit.MILLISECONDS);
                // concatWith subscribes to the next request only after the previous one completes,
                // so requests never overlap. An error from any request ends the whole chain, and
                // the remaining pairs are not checked in that run.
                if (chain == null) chain = request;
                else chain = chain.concatWith(request);
            }
        }

        // Subscribed only when at least one pair had keys. The chain is added to the composite so
        // clearSubscriptions can stop a long scan part-way.
        if (chain != null) {
            subscriptions.add(chain
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Observer<APIKeyStatus>() {
                        @Override
                        public void onCompleted() {

                        }

                        // A failure ends the scan without a callback and without a status write
                        // for the failing pair.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(APIKeyStatus result) {
                            // Each status is stored as soon as it arrives, so pairs checked before
                            // a failure keep their updated status.
                            AppSettings.getInstance(context).setApiKeyStatus(result);
                        }
                    }));
        }
    }

    /**
     * True while no API key and secret are saved. Order placement and fetchOrderHistory stop early
     * in that state.
     */
    private boolean isBusy() {
        return !AppSettings.getInstance(context).hasSavedKeys();
    }

    /**
     * Writes a not-authenticated APIKeyStatus for each entry of AccountSections.accountTypes at
     * the currently selected account index, through notifyApiKeyStatus. checkCredentialsWithRetry
     * calls this when validation fails and auto refresh is on.
     */
    public void reportAllKeyStatuses() {
        for (String accountSection : AccountSections.accountTypes) {
            notifyApiKeyStatus(AppSettings.getInstance(context).getAccountIndex(), accountSection, false);
        }
    }

    /**
     * Reads the active account's key, secret, passphrase and sub-account from AppSettings and
     * starts the cancel-all request with one nonce repeat allowed.
     */
    public void cancelAllOrdersForMarket(String marketType, String symbol, String tradingType, final CancelAllOrdersCallback callback) {
        if (tradingType != null) {
            tradingType.equalsIgnoreCase("FUTURES");
        }
        // The credentials come from the active account entry, whatever tradingType is.
        String apiKey = AppSettings.getInstance(context).getApiKey();
        if (tradingType != null) {
            tradingType.equalsIgnoreCase("FUTURES");
        }
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        if (tradingType != null) {
            tradingType.equalsIgnoreCase("FUTURES");
        }
        String passphrase = AppSettings.getInstance(context).getPassphrase();
        String subAccount = AppSettings.getInstance(context).getSubAccount();

        // isRetry is true here, so cancelAllOrdersInternal may send the request a second time
        // after a nonce error.
        cancelAllOrdersInternal(marketType, symbol, tradingType, true, apiKey, apiSecret, passphrase, subAccount, callback);
    }

    /**
     * Cancels all open orders of the market through the repository and reports only the resulting
     * GenericError. In broker mode it returns at once and the callback is never called.
     */
    public void cancelAllOrdersInternal(final String marketType, final String symbol, final String tradingType, final boolean isRetry, final String apiKey, final String apiSecret, final String passphrase, final String subAccount, final CancelAllOrdersCallback callback) {
        if (AppSettings.getInstance(context).isBrokerMode()) {
            return;
        }
        subscriptions.add(OrdersRepository.getInstance(context)
                .createOpenOrdersObservable(marketType, symbol, tradingType, apiKey, apiSecret, true, passphrase, subAccount)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<CancelAllOrdersResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A stream failure reaches the callback as a fresh GenericError, with no
                        // response data attached.
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(CancelAllOrdersResponse cancelAllOrdersResponse) {
                        GenericError genericError = null;
                        // A null response counts as failure. Otherwise the response's own error is
                        // passed on, and null means the cancel went through.
                        if (cancelAllOrdersResponse == null)
                            genericError = new GenericError();
                        else
                            genericError = cancelAllOrdersResponse.getError();

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {

                            // The repeat reuses the same credentials and passes false, so at most
                            // two requests go out. The callback is called only once, by whichever
                            // attempt finishes without a further repeat.
                            cancelAllOrdersInternal(marketType, symbol, tradingType, false, apiKey, apiSecret, passphrase, subAccount, callback);

                        } else {

                            // Also reached with a null error on success, so callers must treat
                            // null as success.
                            if (callback != null)
                                callback.onResult(genericError);
                        }
                    }
                }));
    }

    public ArrayList getMarketOrders(String marketFilter) {
        // Returns the repository's symbols for the given type as a raw ArrayList, with no element
        // type checked here.
        return OrdersRepository.getInstance(context).getSymbolsByType(marketFilter);
    }

    public double calculatePrice(String baseSymbol, String quoteSymbol, String unitFilter) {
        // Returns the repository price for the pair in unitFilter as it comes. Unlike
        // calculateAverage, there is no fallback unit and no exception guard.
        return OrdersRepository.getInstance(context).getPrice(baseSymbol, quoteSymbol, unitFilter);
    }

    /**
     * Starts the same request as fetchTickerDetail, with marketType passed as the market symbol,
     * symbol as the unit filter and unitFilter as the crypto filter, in that order.
     */
    public void fetchOrderBook(String marketType, String symbol, String unitFilter, TickerCallback callback) {
        fetchTickerDetail(marketType, symbol, unitFilter, callback);
    }

    public ArrayList getTradeHistory(String filterUnit) {
        // Returns the repository's symbol listing for filterUnit through listSymbolsByType.
        return OrdersRepository.getInstance(context).listSymbolsByType(filterUnit);
    }

    /**
     * Sends a trade for the pair. Broker mode combined with a quoteAsset that
     * FormatUtils.containsBrk accepts goes to BrokerInfoStore.placeBrokerTrade and reports through
     * onSuccess. Every other case goes to OrdersRepository.cancelOrder with the given credentials
     * and reports through onResult.
     */
    public void placeTradeOrder(String orderType, String baseAsset, String quoteAsset, boolean isFutures,
                                String tradingType, boolean isRetry, final String API_KEY,
                                final String API_SECRET, final String PASSPHRASE, final String subAccount,
                                final TradeCallback tradeCallback)
    {
        // Without saved keys, the callback gets a fresh GenericError and no request is made.
        if (isBusy()){
            if (tradeCallback != null) {
                tradeCallback.onResult(new GenericError());
            }
            return;
        }
        // Both conditions must hold. In broker mode, a quoteAsset that containsBrk rejects still
        // takes the direct path.
        if (AppSettings.getInstance(context).isBrokerMode() && FormatUtils.containsBrk(quoteAsset)) {
            // Streaming is enabled before the broker request is subscribed.
            OrdersRepository.getInstance(context).enableStreaming();

            subscriptions.add(BrokerInfoStore.getInstance(context)
                    .placeBrokerTrade(orderType, baseAsset, quoteAsset, isFutures, tradingType)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<BrokerTradeResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A broker failure is reported as onSuccess(null), not through
                            // onResult, and the repository's spot-loaded state is reset.
                            if (tradeCallback != null)
                                tradeCallback.onSuccess(null);

                            OrdersRepository.getInstance(context).resetSpotLoaded();
                        }

                        @Override
                        public void onNext(BrokerTradeResult result) {
                            // onSuccess always gets the result, even a failed or rejected one, so
                            // the caller has to inspect it.
                            if (tradeCallback != null) {
                                tradeCallback.onSuccess(result);
                            }

                            // A null, failed or rejected result resets the spot-loaded state,
                            // while an accepted one leaves it as it is. The broker path has no
                            // nonce repeat.
                            if (result == null) {
                                OrdersRepository.getInstance(context).resetSpotLoaded();
                            }
                            else if (result.isFailed() || result.isRejected()) {
                                OrdersRepository.getInstance(context).resetSpotLoaded();
                            }
                        }
                    }));

        }
        else {
            // The direct path passes all nine values unchanged and in order to
            // OrdersRepository.cancelOrder, including the caller's credentials rather than those
            // in AppSettings.
            subscriptions.add(OrdersRepository.getInstance(context)
                    .cancelOrder(orderType, baseAsset, quoteAsset, isFutures, tradingType, API_KEY, API_SECRET, PASSPHRASE, subAccount)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<CancelOrderResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A stream failure reaches onResult as a fresh GenericError.
                            GenericError genericError = new GenericError();

                            if (tradeCallback != null)
                                tradeCallback.onResult(genericError);
                        }

                        @Override
                        public void onNext(CancelOrderResponse cancelOrderResponse) {
                            GenericError genericError = null;

                            // A null response counts as failure. Otherwise the response's own
                            // error, or null for success, is passed on.
                            if (cancelOrderResponse == null) {
                                genericError = new GenericError();
                            }
                            else {
                                genericError = cancelOrderResponse.getError();
                            }

                            // Retry once
                            if (isRetry && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {

                                // Repeats with isRetry false and the same credentials, so at most
                                // two requests go out. The first attempt's nonce error is never
                                // reported.
                                placeTradeOrder(orderType, baseAsset, quoteAsset, isFutures, tradingType, false, API_KEY, API_SECRET, PASSPHRASE, subAccount, tradeCallback);

                            } else {

                                if (tradeCallback != null)
                                    tradeCallback.onResult(genericError);
                            }
                        }
                    }));
        }
    }

    /**
     * Places through placeOrderWithDefaults for an existing order, using the current trading mode.
     * A null order places nothing and sends a fresh GenericError to the callback.
     */
    public void placeOrderFromOpenOrder(String transactionType, String ticker, OpenOrderResponse openOrderResponse, boolean useDefaultCurrency, final TradeCallback callback) {
        if (openOrderResponse != null) {
            // A broker order in broker mode uses its client order id. Every other order uses its
            // uuid, including a broker order when broker mode is off.
            String orderIdentifier = AppSettings.getInstance(context).isBrokerMode() && openOrderResponse.isBrokerOrder()
                    ? openOrderResponse.getClientOrderId()
                    : openOrderResponse.getOrderUuid();

            // The identifier ends up in placeTradeOrder's quoteAsset position, where containsBrk
            // decides between the broker and the direct path.
            placeOrderWithDefaults(transactionType, ticker, orderIdentifier, useDefaultCurrency, AppSettings.getInstance(context).getTradingMode(), callback);
        }
        else {

            if (callback != null)
                callback.onResult(new GenericError());
        }
    }

    public void fetchAccountBalances(final AccountBalanceCallback callback) {
        // Starts the key check with one nonce repeat allowed.
        fetchAccountBalancesWithRetry(true, callback);
    }

    public APICredentials getCredentials(String key) {
        // Parses the given string into APICredentials through the repository and returns the
        // object as built there.
        return OrdersRepository.getInstance(context).parseCredentials(key);
    }

    public void placeOrderWithDefaultUnit(String transactionType, String ticker, String orderIdentifier, boolean useDefaultCurrency, final TradeCallback callback) {
        // Same as placeOrderFromOpenOrder with the identifier already in hand. The trading mode
        // from AppSettings fills defaultCurrency.
        placeOrderWithDefaults(transactionType, ticker, orderIdentifier, useDefaultCurrency, AppSettings.getInstance(context).getTradingMode(), callback);
    }

    /**
     * Checks the stored keys (loadDefaultTicker). A stream error writes the setting-changed flag as
     * false. A response writes the setting-changed flag too.
     */
    public void fetchAccountBalancesWithRetry(boolean isRetry, final AccountBalanceCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .loadDefaultTicker()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        // onSettingChanged(false) runs before the callback, so listeners see the
                        // flag lowered before the caller hears of the failure.
                        OrdersRepository.getInstance(context).onSettingChanged(false);

                        if (callback != null)
                            callback.onResult(false, genericError);
                    }

                    @Override
                    public void onNext(Pair<Boolean, GenericError> sessionBoolResult) {
                        boolean result = false;
                        GenericError genericError = null;

                        if (sessionBoolResult != null) {
                            // result is true only when the flag is non-null and the error is null.
                            // Examples: (true, null) gives true; (true, error) gives false with
                            // that error; (null, null) or a null pair gives false with no error.
                            if (sessionBoolResult.first != null && sessionBoolResult.second == null) {
                                result = sessionBoolResult.first;
                            }
                            // The error is kept even when the flag is also set, so the caller can
                            // receive false together with a specific error.
                            genericError = sessionBoolResult.second;
                        }

                        // Written on every attempt, including one about to be repeated, so a
                        // single call can change the flag twice.
                        OrdersRepository.getInstance(context).onSettingChanged(result);

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            // The return skips the callback for the first attempt, so only the
                            // repeat reports.
                            fetchAccountBalancesWithRetry(false, callback);
                            return;
                        }

                        if (callback != null) {
                            callback.onResult(result, genericError);
                        }
                    }
                }));
    }

    public void placeOrderWithDefaults(String transactionType, String ticker, String orderIdentifier, boolean useDefaultCurrency, String defaultCurrency, TradeCallback callback) {
        // Fixes isFirstAttempt to true, so the trade may be sent twice when the first answer is a
        // nonce error.
        placeOrderWithSettings(transactionType, ticker, orderIdentifier, useDefaultCurrency, defaultCurrency, true, callback);
    }

    public void fetchAccountDetails(final String key, final int accountIndex, final AccountDetailsCallback callback) {
        // Starts the futures account check with one nonce repeat allowed.
        fetchAccountDetailsWithRetry(key, accountIndex, true, callback);
    }

    /**
     * Connects with the key for the futures side and records what it learns through
     * AppSettings.setFuturesAccountInfo for accountIndex, then reports the BrokerInfoItem and
     * error. A stream error or null pair marks the account as having wrong keys.
     */
    public void fetchAccountDetailsWithRetry(final String key, final int accountIndex, boolean isRetry, final AccountDetailsCallback callback) {
        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .connectFuturesWithCredentials(key, accountIndex)
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<BrokerInfoItem, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // The stored account info then has only its index and the
                                // wrong-keys flag set. The spot and futures flags are left at
                                // whatever BrokerInfoAccountItem starts with.
                                GenericError genericError = new GenericError();
                                BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                accountItem.setAccountIndex(accountIndex);
                                accountItem.setWrongKeys(true);
                                AppSettings.getInstance(context).setFuturesAccountInfo(accountItem);
                                if (callback != null)
                                    callback.onResult(null, genericError);
                            }

                            @Override
                            public void onNext(Pair<BrokerInfoItem, GenericError> genericErrorPair) {
                                BrokerInfoItem brokerInfoItem = null;
                                GenericError genericError = null;

                                if (genericErrorPair != null) {
                                    brokerInfoItem = genericErrorPair.first;
                                    genericError = genericErrorPair.second;

                                    // The spot, futures and wrong-key flags are copied from the
                                    // item. A pair with a null item and only an error leaves the
                                    // stored futures info unchanged.
                                    if (brokerInfoItem!=null){
                                        BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                        accountItem.setAccountIndex(accountIndex);
                                        accountItem.setSpotEnabled(brokerInfoItem.isSpotEnabled());
                                        accountItem.setFuturesEnabled(brokerInfoItem.isFuturesEnabled());
                                        accountItem.setWrongKeys(brokerInfoItem.isWrongKeys());
                                        AppSettings.getInstance(context).setFuturesAccountInfo(accountItem);
                                    }

                                }
                                else {
                                    // A null pair is handled like a stream error: wrong keys are
                                    // stored and a fresh GenericError is reported.
                                    genericError = new GenericError();
                                    BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                    accountItem.setAccountIndex(accountIndex);
                                    accountItem.setWrongKeys(true);
                                    AppSettings.getInstance(context).setFuturesAccountInfo(accountItem);
                                }

                                // Retry once
                                if (isRetry && genericError != null &&
                                        genericError.getMessage() != null &&
                                        genericError.getMessage().toLowerCase().contains("nonce")) {
                                    // Account info written by the first attempt stays in
                                    // AppSettings until the repeat overwrites it.
                                    fetchAccountDetailsWithRetry(key, accountIndex, false, callback);
                                    return;
                                }

                                // brokerInfoItem may be non-null together with an error, and both
                                // are passed on.
                                if (callback != null)
                                    callback.onResult(brokerInfoItem, genericError);
                            }
                        }));
    }

    public void fetchAccountInfo(final String key, final int accountIndex, final AccountInfoCallback callback) {
        // Starts the spot account check with one nonce repeat allowed.
        fetchAccountInfoWithRetry(key, accountIndex, true, callback);
    }

    /**
     * Same flow as fetchAccountDetailsWithRetry, but through connectWithCredentials and stored
     * with setSpotAccountInfo, so the spot and futures records of one index are kept apart.
     */
    public void fetchAccountInfoWithRetry(final String key, final int accountIndex, boolean isRetry, final AccountInfoCallback callback) {
        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .connectWithCredentials(key, accountIndex)
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<BrokerInfoItem, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // A stream error stores spot info for the index with wrong keys
                                // set and reports no item.
                                GenericError genericError = new GenericError();
                                BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                accountItem.setAccountIndex(accountIndex);
                                accountItem.setWrongKeys(true);
                                AppSettings.getInstance(context).setSpotAccountInfo(accountItem);
                                if (callback != null)
                                    callback.onResult(null, genericError);
                            }

                            @Override
                            public void onNext(Pair<BrokerInfoItem, GenericError> genericErrorPair) {
                                BrokerInfoItem brokerInfoItem = null;
                                GenericError genericError = null;

                                if (genericErrorPair != null) {
                                    brokerInfoItem = genericErrorPair.first;
                                    genericError = genericErrorPair.second;

                                    // Only a non-null item updates the stored spot info. A pair of
                                    // (null, error) leaves it as it was, while a null pair stores
                                    // wrong keys.
                                    if (brokerInfoItem!=null) {
                                        BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                        accountItem.setAccountIndex(accountIndex);
                                        accountItem.setSpotEnabled(brokerInfoItem.isSpotEnabled());
                                        accountItem.setFuturesEnabled(brokerInfoItem.isFuturesEnabled());
                                        accountItem.setWrongKeys(brokerInfoItem.isWrongKeys());
                                        AppSettings.getInstance(context).setSpotAccountInfo(accountItem);
                                    }

                                }
                                else {
                                    genericError = new GenericError();
                                    BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                    accountItem.setAccountIndex(accountIndex);
                                    accountItem.setWrongKeys(true);
                                    AppSettings.getInstance(context).setSpotAccountInfo(accountItem);
                                }

                                // Retry once
                                if (isRetry && genericError != null &&
                                        genericError.getMessage() != null &&
                                        genericError.getMessage().toLowerCase().contains("nonce")) {
                                    // The repeat runs the whole connect again for the same key and
                                    // index, and the callback waits for its answer.
                                    fetchAccountInfoWithRetry(key, accountIndex, false, callback);
                                    return;
                                }

                                if (callback != null)
                                    callback.onResult(brokerInfoItem, genericError);
                            }
                        }));
    }

    /**
     * Converts marketValue between the two symbols in the trading mode currently set in
     * AppSettings, by way of calculateNetProfit.
     */
    public double calculateUnitValue(double marketValue, String baseSymbol, String quoteSymbol) {
        String fetchUnit = AppSettings.getInstance(context).getTradingMode();
        return calculateNetProfit(marketValue, baseSymbol, quoteSymbol, fetchUnit);
    }

    /**
     * Returns OrdersRepository.convertAmount for the same four arguments. Nothing else is computed
     * here.
     */
    public double calculateNetProfit(double balanceAmount, String currencyCode, String cryptoAsset, String fetchUnit) {
        return OrdersRepository.getInstance(context).convertAmount(balanceAmount, currencyCode, cryptoAsset, fetchUnit);
    }

    /**
     * Reads the current credentials from AppSettings and passes them to placeTradeOrder by
     * position. orderIdentifier becomes placeTradeOrder's quoteAsset, and that value decides the
     * broker path through FormatUtils.containsBrk. useDefaultCurrency becomes isFutures, and
     * defaultCurrency becomes tradingType. isFirstAttempt controls the single nonce repeat.
     */
    public void placeOrderWithSettings(String transactionType, String ticker, String orderIdentifier, boolean useDefaultCurrency, String defaultCurrency, boolean isFirstAttempt, TradeCallback callback) {
        if (defaultCurrency != null) {
            defaultCurrency.equalsIgnoreCase("FUTURES");
        }
        // Credentials come from the active AppSettings entry, not from an account index given by
        // the caller.
        String apiKey = AppSettings.getInstance(context).getApiKey();
        if (defaultCurrency != null) {
            defaultCurrency.equalsIgnoreCase("FUTURES");
        }
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        if (defaultCurrency != null) {
            defaultCurrency.equalsIgnoreCase("FUTURES");
        }
        // The passphrase is held in marketTitle and the sub-account in tradingUnit. Both are
        // passed on by position as PASSPHRASE and subAccount.
        String marketTitle = AppSettings.getInstance(context).getPassphrase();
        String tradingUnit = AppSettings.getInstance(context).getSubAccount();
        placeTradeOrder(transactionType, ticker, orderIdentifier, useDefaultCurrency, defaultCurrency, isFirstAttempt, apiKey, apiSecret, marketTitle, tradingUnit, callback);
    }

    /**
     * Returns the repository's calculateOrderCost for the eight values, passed on in the same
     * order.
     */
    public double calculateQuote(String currencyUnit, String baseCurrency, String cryptoAsset, double currencyPrice, double spread, double exchangeRate, double marketPrice, String assetType) {
        return OrdersRepository.getInstance(context).calculateOrderCost(currencyUnit, baseCurrency, cryptoAsset, currencyPrice, spread, exchangeRate, marketPrice, assetType);
    }

    public void checkCredentials(final String token, final CancelOrderCallback callback) {
        // Starts token validation with one nonce repeat allowed.
        checkCredentialsWithRetry(token, true, callback);
    }

    /**
     * Validates a token through the repository and stores the outcome as the session state. With
     * auto refresh on, it also updates key statuses: after success it either rechecks every
     * account after 500 ms or marks the EXCHANGE type valid, and after failure it marks each type
     * invalid.
     */
    public void checkCredentialsWithRetry(final String token, final boolean isRetry, final CancelOrderCallback callback) {
        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .validateCredentials(token)
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError genericError = new GenericError();

                                // A stream error ends the session and reports false with a fresh
                                // GenericError. No key statuses change on this path.
                                OrdersRepository.getInstance(context).setSessionActive(false);

                                if (callback != null)
                                    callback.onResult(false, genericError);
                            }

                            @Override
                            public void onNext(Pair<Boolean, GenericError> booleanGenericErrorPair) {
                                boolean result = false;
                                GenericError genericError = null;

                                if (booleanGenericErrorPair != null) {
                                    // Same rule as the other boolean checks: true needs a non-null
                                    // flag and a null error, and a null pair gives false with no
                                    // error.
                                    if (booleanGenericErrorPair.first != null && booleanGenericErrorPair.second == null) {
                                        result = booleanGenericErrorPair.first;
                                    }
                                    genericError = booleanGenericErrorPair.second;
                                }

                                // The session state is written before the status updates and
                                // before any repeat.
                                OrdersRepository.getInstance(context).setSessionActive(result);

                                if (result) {
                                    // Success sets only the futures key flag. This method never
                                    // lowers that flag on failure.
                                    AppSettings.getInstance(context).setFuturesKeyValid(true);

                                    if (isAutoRefreshEnabled()) {
                                        // With more than one account type, the full per-account
                                        // recheck of loadDefaultRange runs. With a single type,
                                        // only the EXCHANGE status for the current index is
                                        // written.
                                        if (AccountSections.accountTypes.length > 1) {
                                            // new Handler() binds to the Looper of the thread
                                            // running onNext, so observeScheduler must deliver on
                                            // a thread that has a Looper, such as the main thread.
                                            // The recheck then runs there 500 ms later.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Once clearSubscriptions has set subscriptions to
                                                    // null, the delayed recheck is dropped, because
                                                    // loadOrderHistory adds its chain to that composite.
                                                    if (subscriptions != null) {
                                                        loadDefaultRange();
                                                    }
                                                }
                                            }, 500);
                                        }
                                        else {
                                            int accountIndex = AppSettings.getInstance(context).getAccountIndex();
                                            // Written with exchangeAuth true for the current
                                            // account index.
                                            notifyApiKeyStatus(accountIndex, "EXCHANGE", true);
                                        }
                                    }
                                }
                                else {
                                    // Mark every account type as invalid
                                    if (isAutoRefreshEnabled()) {
                                        // reportAllKeyStatuses writes false for each type at the
                                        // current account index, even when the failure was a nonce
                                        // error about to be repeated.
                                        reportAllKeyStatuses();
                                    }
                                }

                                // Retry once
                                if (isRetry && genericError != null &&
                                        genericError.getMessage() != null &&
                                        genericError.getMessage().toLowerCase().contains("nonce")) {
                                    // The status writes above have already run for the first
                                    // attempt, and they run again for the repeat.
                                    checkCredentialsWithRetry(token, false, callback);
                                    return;
                                }

                                if (callback != null)
                                    callback.onResult(result, genericError);
                            }
                        }));
    }

    public void subscribeToOrderUpdates(final OrdersRepository.OrderDetailCallback callback) {
        // Adds the callback to the repository's listeners, and this class does not remove it.
        // Callers must manage its lifetime on the repository side.
        OrdersRepository.getInstance(context)
                .addListener(callback);
    }

    public void placeBuyOrderDefault(String currencyPair, String param1, double param2, double param3, boolean param4, String transactionSide, String param6, BuyOrderCallback tradeCallback) {
        // Passes null as the transaction-details map and allows one nonce repeat via
        // placeBuyOrderWithParams.
        placeBuyOrderWithParams(currencyPair, param1, param2, param3, param4, transactionSide, param6, null, tradeCallback);
    }

    public void fetchOrderStatus(String marketFilter, DepositAddressCallback callback) {
        // Forwards to fetchDepositAddress with one nonce repeat allowed. marketFilter is the value
        // passed on to loginFromCredentialsJson.
        fetchDepositAddress(marketFilter, true, callback);
    }

    /**
     * Saves the key pair through the repository and reports the GenericError it emits. There is no
     * nonce repeat.
     */
    public void saveApiKeys(String k1, String k2, SaveKeysCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .saveApiKeys(k1, k2)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        if (callback != null)
                            callback.onResult(genericError);
                    }
                }));
    }

    public int calculateQuantity(String marketType, String baseSymbol, double assetValue) {
        // Passes an empty unit, so calculateQuantityWithMarket always falls back to the trading
        // mode from AppSettings.
        return calculateQuantityWithMarket(marketType, baseSymbol, assetValue, "");
    }

    public ArrayList<MarketItem> getMarketItems(String selectedRange) {
        // Returns the repository's market list for the range, the same list
        // fetchMarketItemsWithRetry uses to fill in names.
        return OrdersRepository.getInstance(context).getMarkets(selectedRange);
    }

    /**
     * Places a buy in one of two ways. In broker mode every buy goes through BrokerInfoStore and
     * reports via onSuccess. Otherwise OrdersRepository.placeOrder reports via onResult and, on
     * success, records the order id, market and trading mode for later lookups.
     */
    public void placeBuyOrderWithRetry(String orderType, String cryptoSymbol, double assetQuantity, double executionPrice, boolean allowFractional, String baseAsset, String orderCategory, HashMap<String, String> transactionDetails, final boolean isRetry, final BuyOrderCallback callback) {
        // Without saved keys, the call returns without invoking the callback, unlike
        // placeTradeOrder and placeOrder, which report a GenericError.
        if (isBusy()) {
            return;
        }
        // Unlike placeTradeOrder, broker mode alone selects the broker path here, and the symbol
        // is not checked.
        if (AppSettings.getInstance(context).isBrokerMode()) {
            OrdersRepository.getInstance(context).enableStreaming();

            subscriptions.add(BrokerInfoStore.getInstance(context)
                    .placeBrokerBuyOrder(orderType, cryptoSymbol, assetQuantity, executionPrice, allowFractional, baseAsset, orderCategory, transactionDetails)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<BrokerTradeResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A broker failure is reported as onSuccess(null) and resets the
                            // spot-loaded state.
                            if (callback != null)
                                callback.onSuccess(null);

                            OrdersRepository.getInstance(context).resetSpotLoaded();
                        }

                        @Override
                        public void onNext(BrokerTradeResult result) {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }

                            // A null, failed or rejected broker result resets the spot-loaded
                            // state. The A fields are not written on the broker path.
                            if (result == null) {
                                OrdersRepository.getInstance(context).resetSpotLoaded();
                            }
                            else if (result.isFailed() || result.isRejected()) {
                                OrdersRepository.getInstance(context).resetSpotLoaded();
                            }
                        }
                    }));

        }
        else {
            // On the direct path the eight values are passed through unchanged.
            subscriptions.add(OrdersRepository.getInstance(context)
                    .placeOrder(orderType, cryptoSymbol, assetQuantity, executionPrice, allowFractional, baseAsset, orderCategory, transactionDetails)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<BuyOrderResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<BuyOrderResponse, GenericError> buyOrderResponseGenericErrorPair) {
                            BuyOrderResponse response = null;
                            GenericError genericError = null;

                            // The error takes precedence: a pair carrying both a response and an
                            // error reports only the error and records nothing. A pair with both
                            // parts null reports (null, null).
                            if (buyOrderResponseGenericErrorPair == null) {
                                genericError = new GenericError();
                            }
                            else if (buyOrderResponseGenericErrorPair.second != null) {
                                genericError = buyOrderResponseGenericErrorPair.second;
                            }
                            else if (buyOrderResponseGenericErrorPair.first != null) {
                                // These fields feed fetchOrderHistory and fetchBalanceInfo when
                                // isBuyOrder is true. cryptoSymbol is this method's second
                                // argument, and defaultCurrency is overwritten for both sides.
                                orderIdA = buyOrderResponseGenericErrorPair.first.getOrderId();
                                marketA = cryptoSymbol;
                                defaultCurrency = AppSettings.getInstance(context).getTradingMode();

                                response = buyOrderResponseGenericErrorPair.first;
                            }

                            // Retry once
                            if (isRetry && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {
                                // Repeats with the same arguments and isRetry false. Because the
                                // first attempt returned an error, nothing was recorded by it.
                                placeBuyOrderWithRetry(orderType, cryptoSymbol, assetQuantity, executionPrice, allowFractional, baseAsset, orderCategory, transactionDetails, false, callback);
                                return;
                            }

                            if (callback != null)
                                callback.onResult(response, genericError);
                        }
                    }));
        }
    }

    public void fetchTradeHistory(String marketSymbol, String unitFilter, final OrderListCallback callback) {
        // Starts the trade history request with one nonce repeat allowed.
        fetchTradeHistoryWithRetry(marketSymbol, unitFilter, true, callback);
    }

    /**
     * Sends the amount to the recipient through the repository and passes the emitted GenericError
     * on as it is. There is no nonce repeat.
     */
    public void sendOrder(double orderAmount, String transactionType, String recipientAddress, final SendOrderCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .sendOrder(orderAmount, transactionType, recipientAddress)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        if (callback != null)
                            callback.onResult(genericError);
                    }
                }));
    }

    public void fetchOrderDetail(String searchQuery, String initialValue, String fallbackValue, boolean addPrefix, String removeSuffix, final OrderDetailFetchCallback callback) {
        // Starts the order detail request with one nonce repeat allowed. The five values keep
        // their positions.
        fetchOrderDetailWithRetry(searchQuery, initialValue, fallbackValue, addPrefix, removeSuffix, true, callback);
    }

    public void placeBuyOrderWithParams(String transactionType, String ticker, double currencyAmount, double cryptoQuantity, boolean isDemoMode, String exchangeName, String tradingPair, HashMap<String, String> marketConfig, final BuyOrderCallback callback) {
        // Adds isRetry true and passes the rest, in the same order, to placeBuyOrderWithRetry.
        placeBuyOrderWithRetry(transactionType, ticker, currencyAmount, cryptoQuantity, isDemoMode, exchangeName, tradingPair, marketConfig, true, callback);
    }

    public void fetchWalletBalance(final WalletBalanceCallback callback) {
        // Starts the credential check with one nonce repeat allowed.
        fetchWalletBalanceWithRetry(true, callback);
    }

    /**
     * Calls placeOrder with -1 for both buyPrice and sellPrice and true as the repeat flag. The
     * other values keep their positions, so currencyAmount becomes orderQuantity, cryptoQuantity
     * minSellPrice, targetValue maxSellPrice, maxPrice targetProfit and minPrice maxProfit.
     */
    public void placeOrderDefault(OpenOrderResponse openOrderResponse, double currencyAmount, double cryptoQuantity, double targetValue, double maxPrice, double minPrice, String transactionType, final OrderPlacedCallback callback) {
        placeOrder(openOrderResponse, currencyAmount, cryptoQuantity, targetValue, maxPrice, minPrice, -1, -1, transactionType, true, callback);
    }

    public boolean isAuthenticated() {
        // True when the repository reports that margin API keys are present.
        return OrdersRepository.getInstance(context).hasMarginApiKeys();
    }

    /**
     * Loads market info for the exchange through TradingRepository2 and reports success as a null
     * error.
     */
    public void fetchMarketInfo(String exchangeName, final TradeCallback callback) {
        subscriptions.add(TradingRepository2.getInstance(context)
                .loadMarketInfo(exchangeName)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<CancelOrderResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(CancelOrderResponse cancelOrderResponse) {
                        GenericError genericError = null;
                        // Only a null response counts as failure. A non-null response is success
                        // whatever it contains, and no nonce repeat is tried.
                        if (cancelOrderResponse == null) {
                            genericError = new GenericError();
                        }

                        if (callback != null)
                            callback.onResult(genericError);
                    }
                }));
    }

    /**
     * Uses baseSymbol, the last argument, as the market identifier and falls back to the trading
     * mode when it is null or empty, then asks the repository for the price precision.
     */
    public int calculateQuantityWithMarket(String exchangeName, String marketType, double assetValue, String baseSymbol) {
        String marketIdentifier = baseSymbol;
        if (marketIdentifier == null || marketIdentifier.isEmpty()) {
            marketIdentifier = AppSettings.getInstance(context).getTradingMode();
        }
        // Example: calculateQuantity passes an empty string, so the identifier here is always the
        // trading mode for that caller.
        return OrdersRepository.getInstance(context).getPricePrecision(exchangeName, marketType, assetValue, marketIdentifier);
    }

    public void fetchCurrencyBalance(String currencyCode, String cryptoSymbol, final PriceCallback callback) {
        // Passes an empty base value and allows one nonce repeat through fetchBalanceForCurrency.
        fetchBalanceForCurrency(currencyCode, cryptoSymbol, "", callback);
    }

    public String getMarketCurrency(String currencyPair, String ticker) {
        // Returns the repository's display symbol for the pair and ticker.
        return OrdersRepository.getInstance(context).getDisplaySymbol(currencyPair, ticker);
    }

    public ArrayList getOrderList(String marketType, String unitFilter, boolean includeAll) {
        // Returns the repository's order list as a raw ArrayList. The three arguments are passed
        // on as given.
        return OrdersRepository.getInstance(context).getOrderList(marketType, unitFilter, includeAll);
    }

    /**
     * Returns the price for the pair in the given basis, falling back to the trading mode when the
     * basis is null or empty.
     */
    public double calculateAverage(String currencyFilter, String cryptoPair, String marketValue) {
        String valueBasis = marketValue;
        if (valueBasis == null || valueBasis.isEmpty()) {
            valueBasis = AppSettings.getInstance(context).getTradingMode();
        }
        double averageValue = 0;

        try {
            // The try catches any exception from the repository lookup and leaves the result at 0.
            averageValue = Double.valueOf(OrdersRepository.getInstance(context).getPrice(currencyFilter, cryptoPair, valueBasis));

        } catch (Exception e) {
        }
        return averageValue;
    }

    public void fetchOpenOrders(String unitFilter, final OpenOrdersStatusCallback callback) {
        // Forwards to fetchOpenOrdersWithRetry, which checks the account balance request and
        // reports a boolean rather than a list of orders.
        fetchOpenOrdersWithRetry(unitFilter, true, callback);
    }

    public void fetchTicker(String marketSymbol, String unitFilter, boolean isEnabled, final TickerCallback callback) {
        // Passes an empty base symbol to fetchTickerForUnit.
        fetchTickerForUnit(marketSymbol, unitFilter, isEnabled, "", callback);
    }

    /**
     * Fetches a ticker and reports its response and error as received. While subscriptions is null
     * after clearSubscriptions, the request is skipped and the callback is never called.
     */
    public void fetchTickerForUnit(String marketSymbol, String unitFilter, boolean isEnabled, String baseSymbol, final TickerCallback callback) {
        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .fetchTicker(unitFilter, marketSymbol, isEnabled, baseSymbol)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<TickerResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<TickerResponse, GenericError> tickerPair) {
                            TickerResponse response = null;
                            GenericError genericError = null;

                            // A null pair becomes a fresh GenericError. Otherwise both parts pass
                            // through unchanged, so a response and an error can arrive together.
                            // There is no nonce repeat.
                            if (tickerPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                response = tickerPair.first;
                                genericError = tickerPair.second;
                            }

                            if (callback != null)
                                callback.onResult(response, genericError);
                        }
                    }));
        }
    }

    /**
     * Returns the step size for the pair, defaulting the base to the trading mode when it is null
     * or empty.
     */
    public double calculateVolume(String currencyCode, String cryptoSymbol, String baseValue) {
        String tradingBase = baseValue;
        if (tradingBase == null || tradingBase.isEmpty()) {
            tradingBase = AppSettings.getInstance(context).getTradingMode();
        }
        double calculatedVolume = 0;

        try {
            // Any exception from the repository lookup leaves the result at 0.
            calculatedVolume = Double.valueOf(OrdersRepository.getInstance(context).getStepSize(currencyCode, cryptoSymbol, tradingBase));

        } catch (Exception e) {
        }
        return calculatedVolume;
    }

    /**
     * Asks the repository whether trades exist between the two market types and passes its Boolean
     * on. A stream error reports false.
     */
    public void checkMarketOpen(final String fromMarketType, final String toMarketType, final MarketOpenCallback tradeCallback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .getTrades(fromMarketType, toMarketType)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (tradeCallback != null)
                            tradeCallback.onResult(false);
                    }

                    @Override
                    public void onNext(Boolean bool) {

                        // The Boolean is passed on unboxed as given, so a null from the repository
                        // reaches the callback as null.
                        if (tradeCallback != null)
                            tradeCallback.onResult(bool);
                    }
                }));
    }

    /**
     * Same handling as fetchTickerForUnit, but through getTickerObservable with three filters. It
     * is also skipped with no callback while subscriptions is null.
     */
    public void fetchTickerDetail(String marketSymbol, String unitFilter, String cryptoFilter, final TickerCallback callback) {
        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .getTickerObservable(marketSymbol, unitFilter, cryptoFilter)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<TickerResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<TickerResponse, GenericError> tickerPair) {
                            TickerResponse response = null;
                            GenericError genericError = null;

                            if (tickerPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                response = tickerPair.first;
                                genericError = tickerPair.second;
                            }

                            if (callback != null)
                                callback.onResult(response, genericError);
                        }
                    }));
        }
    }

    public double getAvailableBalance(String currencyUnit, String marketType, String typeFilter) {
        // Returns the repository's trading fee for the three arguments.
        return OrdersRepository.getInstance(context).getTradingFee(currencyUnit, marketType, typeFilter);
    }

    public ExchangeInfoItem getExchangeInfo(String baseSymbol, String targetSymbol) {
        // Returns the exchange rules for the pair as the repository finds them, which may be null.
        return OrdersRepository.getInstance(context).getExchangeInfo(baseSymbol, targetSymbol);
    }

    public ExchangeInfoItem getExchangeInfoForUnit(String baseSymbol, String targetSymbol, String unitFilter) {
        // Looks up the rules with findExchangeInfoItem, passing both trailing flags as true.
        return OrdersRepository.getInstance(context).findExchangeInfoItem(baseSymbol, targetSymbol, unitFilter, true, true);
    }

    public void placeSellOrder(String baseSymbol, String marketType, double tokenPrice, double tokenQuantity, boolean isPaperTrading, String exchangeName, String marketSymbol, HashMap<String, String> extraParams, final SellOrderCallback callback) {
        // Adds isRetry true and passes the rest, in order, to placeSellOrderWithRetry.
        placeSellOrderWithRetry(baseSymbol, marketType, tokenPrice, tokenQuantity, isPaperTrading, exchangeName, marketSymbol, extraParams, true, callback);
    }

    public void fetchRemoteSettings(String marketFilter, String marketType, String fallbackKey, TickerCallback tickerCallback) {
        // Identical to fetchOrderBook: a ticker detail request with the three strings in the same
        // positions.
        fetchTickerDetail(marketFilter, marketType, fallbackKey, tickerCallback);
    }

    public void validateCredentials(final AccountVerifyCallback callback) {
        // Starts the saved-key verification with one nonce repeat allowed.
        verifyApiCredentials(true, callback);
    }

    public ArrayList getWithdrawalHistory(String marketSymbol, String currencyCode, String symbolPair) {
        // Returns the repository's getOrderTypes listing for the three values.
        return OrdersRepository.getInstance(context).getOrderTypes(marketSymbol, currencyCode, symbolPair);
    }

    /**
     * Rechecks the saved keys through loadDefaultTicker, then sets the session state, clears the
     * cache and clears the key error. On success, with saved keys and open-order sync on, the
     * active key, secret and passphrase are written back through saveCredentials.
     */
    public void verifyApiCredentials(boolean isRetry, final AccountVerifyCallback callback) {
        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .loadDefaultTicker()
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError genericError = new GenericError();

                                // A stream error lowers the session state and clears the key
                                // error, but leaves the cache untouched.
                                OrdersRepository.getInstance(context).setSessionActive(false);

                                AppSettings.getInstance(context).clearKeyError();

                                if (callback != null)
                                    callback.onResult(false, genericError);
                            }

                            @Override
                            public void onNext(Pair<Boolean, GenericError> sessionBoolResult) {
                                boolean result = false;
                                GenericError genericError = null;

                                if (sessionBoolResult != null) {
                                    // True needs a non-null flag and a null error. A null pair
                                    // gives false with no error.
                                    if (sessionBoolResult.first != null && sessionBoolResult.second == null) {
                                        result = sessionBoolResult.first;
                                    }
                                    genericError = sessionBoolResult.second;
                                }

                                OrdersRepository.getInstance(context).setSessionActive(result);

                                // The whole CacheManager cache is cleared on every response,
                                // success or failure, and again on a repeat.
                                CacheManager.get(context).clear();

                                AppSettings.getInstance(context).clearKeyError();

                                if (result) {
                                    // Both saved keys and open-order sync must be on. The four
                                    // false flags go to saveCredentials as given.
                                    if (AppSettings.getInstance().hasSavedKeys() && AppSettings.getInstance().isOpenOrdersSyncEnabled()) {
                                        APICredentials credentials = new APICredentials();
                                        credentials.setApiKey(AppSettings.getInstance(context).getApiKey());
                                        credentials.setApiSecret(AppSettings.getInstance(context).getApiSecret());
                                        credentials.setPassphrase(AppSettings.getInstance(context).getPassphrase());
                                        AppSettings.getInstance(context).saveCredentials(credentials, false, false, false, false);
                                    }
                                }

                                // Retry once
                                if (isRetry && genericError != null &&
                                        genericError.getMessage() != null &&
                                        genericError.getMessage().toLowerCase().contains("nonce")) {
                                    // The cache and key error have already been cleared by the
                                    // first attempt. The repeat clears them again.
                                    verifyApiCredentials(false, callback);
                                    return;
                                }

                                if (callback != null) {
                                    callback.onResult(result, genericError);
                                }

                            }
                        }));
    }


    /**
     * Loads price history for the pair and reports the list and error. If clearSubscriptions has
     * dropped the composite, a fresh one is created so this request still runs.
     */
    public void fetchMarketSummaries(String currencyPair, String marketType, String unitFilter, final MarketSummariesCallback callback) {
        if (subscriptions==null){
            subscriptions = new CompositeSubscription();
        }

        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .getPriceHistory(currencyPair, marketType, unitFilter)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList<MarketSummaryItem>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<MarketSummaryItem>, GenericError> summariesPair) {
                            ArrayList<MarketSummaryItem> list = null;
                            GenericError genericError = null;

                            // A null pair becomes a fresh GenericError. Otherwise the list and
                            // error pass through together, with no nonce repeat.
                            if (summariesPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                list = summariesPair.first;
                                genericError = summariesPair.second;
                            }

                            if (callback != null)
                                callback.onResult(list, genericError);
                        }
                    }));
        }
    }

    /**
     * True only when the repository enables the market and live trading is on in AppSettings.
     */
    public boolean checkTradePermission(String marketFilter, String currencyType) {
        return OrdersRepository.getInstance(context).isMarketEnabled(marketFilter, currencyType) && AppSettings.getInstance(context).isLiveTradingEnabled();
    }

    public void fetchBalanceForCurrency(String currencyCode, String cryptoSymbol, String baseValue, final PriceCallback callback) {
        // Starts the currency balance request with one nonce repeat allowed.
        fetchBalanceWithRetry(currencyCode, cryptoSymbol, baseValue, true, callback);
    }

    public void fetchOpenOrdersByMarket(final String from, final String to, boolean useCache, final OpenOrdersCallback callback) {
        // useCache is forwarded as fetchOrdersWithRetry's isRetry argument, and one nonce repeat
        // is allowed.
        fetchOrdersWithRetry(from, to, useCache, true, callback);
    }

    /**
     * Sell counterpart of placeBuyOrderWithRetry. It uses the same split by broker mode, the same
     * silent return without saved keys, and records the B fields on success.
     */
    public void placeSellOrderWithRetry(String cryptoPair, String tradeSymbol, double tradePrice, double tradeAmount, boolean useDefaultCurrency, String baseAsset, String quoteAsset, HashMap<String, String> orderParams, final boolean isRetry, final SellOrderCallback callback) {
        // Returns without calling the callback when no keys are saved.
        if (isBusy()) {
            return;
        }

        if (AppSettings.getInstance(context).isBrokerMode()) {
            OrdersRepository.getInstance(context).enableStreaming();

            subscriptions.add(BrokerInfoStore.getInstance(context)
                    .placeBrokerSellOrder(cryptoPair, tradeSymbol, tradePrice, tradeAmount, useDefaultCurrency, baseAsset, quoteAsset, orderParams)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<BrokerTradeResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A broker failure is reported as onSuccess(null) and resets the
                            // spot-loaded state.
                            if (callback != null)
                                callback.onSuccess(null);

                            OrdersRepository.getInstance(context).resetSpotLoaded();
                        }

                        @Override
                        public void onNext(BrokerTradeResult result) {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }

                            if (result == null) {
                                OrdersRepository.getInstance(context).resetSpotLoaded();
                            }
                            else if (result.isFailed() || result.isRejected()) {
                                OrdersRepository.getInstance(context).resetSpotLoaded();
                            }
                        }
                    }));

        }
        else {
            // The direct path sends the eight values, in order, to
            // OrdersRepository.placeOrderDefault.
            subscriptions.add(OrdersRepository.getInstance(context)
                    .placeOrderDefault(cryptoPair, tradeSymbol, tradePrice, tradeAmount, useDefaultCurrency, baseAsset, quoteAsset, orderParams)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<SellOrderResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<SellOrderResponse, GenericError> sellOrderResponseGenericErrorPair) {
                            SellOrderResponse response = null;
                            GenericError genericError = null;

                            // A null pair becomes a fresh GenericError. An error in the pair takes
                            // precedence over a response, and both parts null report (null, null).
                            if (sellOrderResponseGenericErrorPair == null) {
                                genericError = new GenericError();
                            }
                            else if (sellOrderResponseGenericErrorPair.second != null) {
                                genericError = sellOrderResponseGenericErrorPair.second;
                            }
                            else if (sellOrderResponseGenericErrorPair.first != null) {
                                // tradeSymbol, the second argument, becomes marketB.
                                // defaultCurrency is shared with the buy side and overwritten
                                // here.
                                orderIdB = sellOrderResponseGenericErrorPair.first.getOrderId();
                                marketB = tradeSymbol;
                                defaultCurrency = AppSettings.getInstance(context).getTradingMode();

                                response = sellOrderResponseGenericErrorPair.first;
                            }

                            // Retry once
                            if (isRetry && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {
                                // Repeats with the same arguments and isRetry false, so at most
                                // two sell requests go out.
                                placeSellOrderWithRetry(cryptoPair, tradeSymbol, tradePrice, tradeAmount, useDefaultCurrency, baseAsset, quoteAsset, orderParams, false, callback);
                                return;
                            }

                            if (callback != null)
                                callback.onResult(response, genericError);
                        }
                    }));
        }
    }

    /**
     * The two flags have different roles. isRetry is forwarded unchanged to fetchOrders (the open orders), and
     * fetchOpenOrdersByMarket passes its useCache there. retryAttempt alone decides the nonce
     * repeat, and the repeat keeps isRetry as it was.
     */
    public void fetchOrdersWithRetry(String orderCategory, String tradeDirection, boolean isRetry, final boolean retryAttempt, final OpenOrdersCallback callback) {
        // Recreated when null, so a request made after clearSubscriptions still runs.
        if (subscriptions==null){
            subscriptions = new CompositeSubscription();
        }

        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .fetchOrders(orderCategory, tradeDirection, isRetry)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList<OpenOrderResponse>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<OpenOrderResponse>, GenericError> openOrdersPair) {
                            ArrayList<OpenOrderResponse> list = null;
                            GenericError genericError = null;

                            if (openOrdersPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                list = openOrdersPair.first;
                                genericError = openOrdersPair.second;
                            }

                            // Retry once
                            if (retryAttempt && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {
                                // Repeats with the same isRetry (the cache flag) and retryAttempt
                                // false.
                                fetchOrdersWithRetry(orderCategory, tradeDirection, isRetry, false, callback);
                                return;
                            }

                            // Notification flags are merged only on a response without error, and
                            // only when open-order sync, the subscription state and order sync are
                            // all on.
                            if (genericError == null) {
                                boolean syncEnabled = AppSettings.getInstance(context).isOpenOrdersSyncEnabled();
                                boolean usingSocketData = AppSettings.getInstance(context).isUsingSocketData();
                                // With custom settings the subscription state is the account
                                // login. Otherwise it is the socket-data setting.
                                boolean isSubscribed = AppSettings.getInstance(context).hasCustomSettings() ? AccountManager.isLoggedIn() : usingSocketData;
                                boolean enableSettings = AppSettings.getInstance(context).isOrderSyncEnabled();
                                if (syncEnabled && isSubscribed && enableSettings) {
                                    // Captured in a final local so the sync callback below can
                                    // read it.
                                    final ArrayList<OpenOrderResponse> ordersList = list;
                                    // Mark the orders that have notifications enabled
                                    OpenOrdersSync.getInstance(context).fetchOpenOrderIds(new OpenOrdersSync.OrderIdsCallback() {
                                        @Override
                                        public void onResult(ArrayList<String> uuidList, GenericError error) {
                                            if (callback != null) {
                                                if (uuidList != null && !uuidList.isEmpty()) {
                                                    if (ordersList != null) {
                                                        // Flags are reset only when the id list is
                                                        // non-empty. A null or empty list leaves each
                                                        // order's flag as the repository delivered it.
                                                        for (OpenOrderResponse order : ordersList) {
                                                            order.setNotifEnabled(false);
                                                            for (String orderID : uuidList) {
                                                                // Matching is by substring: order uuid "abc" matches
                                                                // a stored id "x-abc-1". The first match sets the
                                                                // flag and ends the inner loop.
                                                                if (orderID.contains(order.getOrderUuid())) {
                                                                    order.setNotifEnabled(true);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                callback.onResult(ordersList, null);
                                            }
                                        }
                                    });

                                    // The return keeps the direct callback below from firing a
                                    // second time.
                                    return;
                                }
                            }

                            // Reached for an error, for a null pair, or when any of the three sync
                            // settings is off.
                            if (callback != null)
                                callback.onResult(list, genericError);
                        }
                    }));
        }
    }

    /**
     * Loads trade history rows as string maps, with one nonce repeat allowed. While subscriptions
     * is null, the request is skipped and the callback is never called.
     */
    public void fetchTradeHistoryWithRetry(String marketSymbol, String unitFilter, final boolean isRetry, final OrderListCallback callback) {
        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .loadTradeHistory(marketSymbol, unitFilter)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList<HashMap<String, String>>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<HashMap<String, String>>, GenericError> historyPair) {
                            ArrayList<HashMap<String, String>> list = null;
                            GenericError genericError = null;

                            if (historyPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                list = historyPair.first;
                                genericError = historyPair.second;
                            }

                            // Retry once
                            if (isRetry && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {
                                // The repeat also checks subscriptions for null, so it is dropped
                                // if clearSubscriptions ran in between.
                                fetchTradeHistoryWithRetry(marketSymbol, unitFilter, false, callback);
                                return;
                            }

                            if (callback != null)
                                callback.onResult(list, genericError);
                        }
                    }));
        }
    }

    public void notifyApiKeyStatus(final int accountIndex, String targetCurrency, boolean exchangeAuth) {
        // Builds one APIKeyStatus from the three values exactly as given and stores it. Each call
        // overwrites whatever AppSettings keeps for that entry.
        APIKeyStatus status = new APIKeyStatus(accountIndex, targetCurrency, exchangeAuth);
        AppSettings.getInstance(context).setApiKeyStatus(status);
    }

    /**
     * Passes cryptoPair to loginFromCredentialsJson, reports whether the login worked through
     * onSettingChanged and the callback, and sets the spot key flag on success.
     */
    public void fetchDepositAddress(final String cryptoPair, final boolean isRetry, final DepositAddressCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .loginFromCredentialsJson(cryptoPair)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        // A stream error lowers the setting flag before the fresh GenericError is
                        // reported.
                        OrdersRepository.getInstance(context).onSettingChanged(false);

                        if (callback != null)
                            callback.onResult(false, genericError);
                    }

                    @Override
                    public void onNext(Pair<Boolean, GenericError> booleanGenericErrorPair) {
                        boolean result = false;
                        GenericError genericError = null;

                        if (booleanGenericErrorPair != null) {
                            // True needs a non-null flag and a null error. A null pair gives false
                            // with no error.
                            if (booleanGenericErrorPair.first != null && booleanGenericErrorPair.second == null) {
                                result = booleanGenericErrorPair.first;
                            }
                            genericError = booleanGenericErrorPair.second;
                        }

                        OrdersRepository.getInstance(context).onSettingChanged(result);

                        if (result) {
                            // Only success sets the spot key flag, and failure leaves it
                            // untouched.
                            AppSettings.getInstance(context).setSpotKeyValid(true);
                        }

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            // Repeats with the same input and isRetry false. onSettingChanged has
                            // already been called once for the first attempt.
                            fetchDepositAddress(cryptoPair, false, callback);
                            return;
                        }

                        if (callback != null)
                            callback.onResult(result, genericError);
                    }
                }));
    }

    public boolean checkKeyPair(String marketFilter, String currencyPair) {
        // Checks availability in the trading mode from AppSettings. isPairValid asks the same
        // repository method with a third value supplied by the caller.
        String baseCurrency = AppSettings.getInstance(context).getTradingMode();
        return OrdersRepository.getInstance(context).isMarketAvailable(marketFilter, currencyPair, baseCurrency);
    }

    /**
     * Uses the account balance request as a key check. The balance pair is reduced to (first part
     * present, error), handled like the other boolean checks, and reported through onStateChanged
     * and, on success, the margin key flag.
     */
    public void fetchOpenOrdersWithRetry(String cryptoPair, boolean isRetry, final OpenOrdersStatusCallback callback) {
        // Examples for the map step: a balance pair (data, null) becomes (true, null) and gives
        // true; (null, null) becomes (false, null) and gives false. A null balance stays null,
        // which onNext also turns into false with no error.
        subscriptions.add(OrdersRepository.getInstance(context)
                .getAccountBalance(true, true, null)
                .map(balance -> balance == null ? null : new Pair<>(((Pair) balance).first != null, (GenericError) ((Pair) balance).second))
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        // A stream error lowers the state through onStateChanged before reporting
                        // false with a fresh GenericError.
                        OrdersRepository.getInstance(context).onStateChanged(false);

                        if (callback != null)
                            callback.onResult(false, genericError);
                    }

                    @Override
                    public void onNext(Pair<Boolean, GenericError> booleanGenericErrorPair) {
                        boolean result = false;
                        GenericError genericError = null;

                        if (booleanGenericErrorPair != null) {
                            if (booleanGenericErrorPair.first != null && booleanGenericErrorPair.second == null) {
                                result = booleanGenericErrorPair.first;
                            }
                            genericError = booleanGenericErrorPair.second;
                        }

                        // Written on every attempt, including one about to be repeated.
                        OrdersRepository.getInstance(context).onStateChanged(result);

                        if (result) {
                            // Only success sets the margin key flag.
                            AppSettings.getInstance(context).setMarginKeyValid(true);
                        }

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            // cryptoPair is passed along unchanged for the repeat.
                            fetchOpenOrdersWithRetry(cryptoPair, false, callback);
                            return;
                        }

                        if (callback != null)
                            callback.onResult(result, genericError);
                    }
                }));
    }

    public boolean isPremium() {
        return AppSettings.getInstance(context).isPremium();
    }


    /**
     * Loads balance strings through TradingRepository2.fetchBalances, with no nonce repeat. A
     * dropped composite is rebuilt first.
     */
    public void fetchBalances(String fromCurrency, String toCurrency, final BalanceListCallback callback) {
        if (subscriptions==null){
            subscriptions = new CompositeSubscription();
        }

        if (subscriptions!=null){
            subscriptions.add(TradingRepository2.getInstance(context)
                    .fetchBalances()
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList<String>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<String>, GenericError> balancesPair) {
                            ArrayList<String> list = null;
                            GenericError genericError = null;

                            // A null pair becomes a fresh GenericError. Otherwise the list and
                            // error pass through together.
                            if (balancesPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                list = balancesPair.first;
                                genericError = balancesPair.second;
                            }

                            if (callback != null)
                                callback.onResult(list, genericError);
                        }
                    }));
        }
    }

    public void fetchOrderHistoryList(String orderCategory, String tradeDirection, boolean useCache, final BalanceListCallback callback) {
        // useCache goes to loadOrderHistoryList, and one nonce repeat is allowed.
        fetchOrderHistoryListWithRetry(orderCategory, tradeDirection, useCache, true, callback);
    }

    /**
     * Loads order history strings. Unlike fetchOrdersWithRetry, the cache flag and the repeat flag
     * are separate parameters here, and the repeat keeps useCache unchanged.
     */
    public void fetchOrderHistoryListWithRetry(String orderCategory, String tradeDirection, boolean useCache, final boolean isRetry, final BalanceListCallback callback) {
        if (subscriptions==null){
            subscriptions = new CompositeSubscription();
        }

        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .loadOrderHistoryList(orderCategory, tradeDirection, useCache)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList<String>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<String>, GenericError> historyPair) {
                            ArrayList<String> list = null;
                            GenericError genericError = null;

                            if (historyPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                list = historyPair.first;
                                genericError = historyPair.second;
                            }

                            // Retry once
                            if (isRetry && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {
                                fetchOrderHistoryListWithRetry(orderCategory, tradeDirection, useCache, false, callback);
                                return;
                            }

                            if (callback != null)
                                callback.onResult(list, genericError);
                        }
                    }));
        }
    }


    public void fetchOrderHistoryDefault(final String cancelOrderUuid, final boolean isBuyOrder, final OrderHistoryCallback callback) {
        // Starts the lookup of the last placed order with one nonce repeat allowed.
        fetchOrderHistory(cancelOrderUuid, isBuyOrder, true, callback);
    }

    /**
     * Looks up the last buy or sell placed by this interactor, using the stored market, order id
     * and trading mode. It reports whether an order came back, with its price, quantity, cancel
     * state and uuid.
     */
    public void fetchOrderHistory(final String cancelOrderUuid, final boolean isBuyOrder, final boolean isRetry, final OrderHistoryCallback callback) {
        // Without saved keys, it returns without calling the callback.
        if (isBusy()) {
            return;
        }

        // isBuyOrder true reads the A fields written by placeBuyOrderWithRetry, and false reads
        // the B fields from placeSellOrderWithRetry. Before any such order they are empty strings.
        String market = isBuyOrder ? marketA : marketB;
        String orderId = isBuyOrder ? orderIdA : orderIdB;
        // The local hides the field of the same name and holds its value at call time. A nonce
        // repeat reads the fields again and may see a newer order.
        String defaultCurrency = this.defaultCurrency;

        // While subscriptions is null, the lookup is skipped and the callback is never called.
        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .fetchOrderHistory(cancelOrderUuid, market, orderId, isBuyOrder, defaultCurrency)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<OrderHistoryResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            // On a stream error the callback gets: no order, zero price and
                            // quantity, not cancelled, and an empty uuid.
                            if (callback != null)
                                callback.onResult(false, 0, 0, false, "", new GenericError());
                        }

                        @Override
                        public void onNext(Pair<OrderHistoryResponse, GenericError> buyOrderResponseGenericErrorPair) {
                            double orderPrice = 0;
                            double allPrice = 0;
                            boolean cancelled = false;
                            boolean hasOrder = false;
                            GenericError genericError = null;
                            String orderId = "";

                            if (buyOrderResponseGenericErrorPair != null) {
                                if (buyOrderResponseGenericErrorPair.first != null) {
                                    // allPrice receives the order quantity rather than a total
                                    // price. A pair holding both an order and an error reports
                                    // both.
                                    hasOrder = true;
                                    orderPrice = buyOrderResponseGenericErrorPair.first.getPricePerUnit();
                                    allPrice = buyOrderResponseGenericErrorPair.first.getQuantity();
                                    cancelled = buyOrderResponseGenericErrorPair.first.isCanceled();
                                    orderId = buyOrderResponseGenericErrorPair.first.getOrderUuid();
                                }

                                genericError = buyOrderResponseGenericErrorPair.second;
                            }
                            else {
                                // A null pair reports no order with a fresh GenericError.
                                genericError = new GenericError();
                            }

                            // Retry once
                            if (isRetry && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {
                                // Repeats with the same uuid and side and isRetry false.
                                fetchOrderHistory(cancelOrderUuid, isBuyOrder, false, callback);
                                return;
                            }

                            if (callback != null) {
                                callback.onResult(hasOrder, orderPrice, allPrice, cancelled, orderId, genericError);
                            }
                        }
                    }));
        }
    }

    /**
     * Reads a single number from the repository's order book request. A null number becomes 0, and
     * no nonce repeat is tried.
     */
    public void fetchBalanceValue(String tradeDirection, String orderType, final BalanceValueCallback callback) {
        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .getOrderBook(tradeDirection, orderType)
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<Double, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError genericError = new GenericError();

                                if (callback != null)
                                    callback.onResult(0, genericError);
                            }

                            @Override
                            public void onNext(Pair<Double, GenericError> doubleGenericErrorPair) {
                                double value = 0;
                                GenericError genericError = null;

                                if (doubleGenericErrorPair == null) {
                                    genericError = new GenericError();
                                }
                                else {
                                    // Example: a pair (null, error) reports 0 with that error, and
                                    // (2.5, null) reports 2.5.
                                    value = doubleGenericErrorPair.first == null ? 0 : doubleGenericErrorPair.first;
                                    genericError = doubleGenericErrorPair.second;
                                }

                                if (callback != null)
                                    callback.onResult(value, genericError);
                            }
                        }));
    }

    public void fetchBalanceInfoDefault(String marketType, final boolean isBuyOrder, final BalanceInfoCallback callback) {
        // Starts the fill check with one nonce repeat allowed.
        fetchBalanceInfo(marketType, isBuyOrder, true, callback);
    }

    /**
     * Loads the order data only while the repository holds no tickers. Otherwise the callback gets
     * (null, null) at once, meaning nothing had to be loaded.
     */
    public void notifyApiKeyStatusFetch(final MarketStatusCallback callback) {
        if (!OrdersRepository.getInstance(context).hasTickers()) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .getOrdersObservable()
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<Map<String, String>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<Map<String, String>, GenericError> orderBooks) {
                            Map<String, String> books = null;
                            GenericError genericError = null;

                            // A null pair becomes a fresh GenericError. Otherwise the map and
                            // error pass through together.
                            if (orderBooks == null) {
                                genericError = new GenericError();
                            }
                            else {
                                books = orderBooks.first;
                                genericError = orderBooks.second;
                            }

                            if (callback != null)
                                callback.onResult(books, genericError);
                        }
                    }));
        }
        else if (callback != null) {
            callback.onResult(null, null);
        }
    }

    /**
     * Asks whether the remembered buy or sell order is filled, with one nonce repeat allowed.
     * Unlike fetchOrderHistory, it runs without checking for saved keys and without a null check
     * on subscriptions.
     */
    public void fetchBalanceInfo(String marketType, final boolean isBuyOrder, final boolean isRetry, final BalanceInfoCallback callback) {
        // Reads the same A or B fields as fetchOrderHistory, so the order must have been placed
        // through this instance.
        String market = isBuyOrder ? marketA : marketB;
        String orderId = isBuyOrder ? orderIdA : orderIdB;
        String defaultCurrency = this.defaultCurrency;

        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .isOrderFilled(marketType, market, orderId, isBuyOrder, defaultCurrency)
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError genericError = new GenericError();

                                if (callback != null)
                                    callback.onResult(false, new GenericError());
                            }

                            @Override
                            public void onNext(Pair<Boolean, GenericError> booleanGenericErrorPair) {
                                boolean result = false;
                                GenericError genericError = null;

                                if (booleanGenericErrorPair != null) {
                                    // A null flag counts as not filled. The error is reported
                                    // alongside whatever flag came back.
                                    result = booleanGenericErrorPair.first != null ? booleanGenericErrorPair.first : false;
                                    genericError = booleanGenericErrorPair.second;
                                }
                                else {
                                    // A null pair reports false with a fresh GenericError.
                                    genericError = new GenericError();
                                }

                                // Retry once
                                if (isRetry && genericError != null &&
                                        genericError.getMessage() != null &&
                                        genericError.getMessage().toLowerCase().contains("nonce")) {
                                    // Repeats with the same market type and side. The fields are
                                    // read again, so a newer order of that side is checked
                                    // instead.
                                    fetchBalanceInfo(marketType, isBuyOrder, false, callback);
                                    return;
                                }

                                if (callback != null) {
                                    callback.onResult(result, genericError);
                                }
                            }
                        }));
    }

    /**
     * Reads the available amount of a currency balance, with one nonce repeat allowed. The result
     * is 0 when no response comes back.
     */
    public void fetchBalanceWithRetry(String fromCurrency, String toCurrency, String baseValue, boolean isRetry, final PriceCallback callback) {
        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .getCurrencyBalance(fromCurrency, toCurrency, baseValue)
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<CurrencyBalanceResponse, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError genericError = new GenericError();

                                if (callback != null)
                                    callback.onResult(0, genericError);
                            }

                            @Override
                            public void onNext(Pair<CurrencyBalanceResponse, GenericError> accountDetailsPair) {
                                CurrencyBalanceResponse response = null;
                                double value = 0;
                                GenericError genericError = null;

                                if (accountDetailsPair == null) {
                                    genericError = new GenericError();
                                }
                                else {
                                    genericError = accountDetailsPair.second;

                                    response = accountDetailsPair.first;
                                }

                                // Retry once
                                if (isRetry && genericError != null &&
                                        genericError.getMessage() != null &&
                                        genericError.getMessage().toLowerCase().contains("nonce")) {
                                    // The repeat is decided before the value is read, so the first
                                    // attempt's response is dropped.
                                    fetchBalanceWithRetry(fromCurrency, toCurrency, baseValue, false, callback);
                                    return;
                                }

                                if (response != null) {
                                    // Only getAvailable is read from the response, and other
                                    // balance fields are not reported.
                                    value = response.getAvailable();
                                }

                                if (callback != null)
                                    callback.onResult(value, genericError);
                            }
                        }));
    }

    /**
     * Fetches one order's details and sets its partial-fill flag before reporting. While
     * subscriptions is null, the request is skipped and the callback is never called.
     */
    public void fetchOrderDetailWithRetry(String searchQuery, String initialValue, String fallbackValue, boolean addPrefix, String removeSuffix, boolean isRetry, final OrderDetailFetchCallback callback) {
        if (subscriptions!=null){
            subscriptions.add(OrdersRepository.getInstance(context)
                    .fetchOrderDetail(searchQuery, initialValue, fallbackValue, addPrefix, removeSuffix)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<OrderDetailResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<OrderDetailResponse, GenericError> accountDetailsPair) {
                            OrderDetailResponse response = null;
                            GenericError genericError = null;

                            // A null pair becomes a fresh GenericError. Otherwise the response and
                            // error pass through together.
                            if (accountDetailsPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                genericError = accountDetailsPair.second;

                                response = accountDetailsPair.first;
                            }

                            // Retry once
                            if (isRetry && genericError != null &&
                                    genericError.getMessage() != null &&
                                    genericError.getMessage().toLowerCase().contains("nonce")) {
                                fetchOrderDetailWithRetry(searchQuery, initialValue, fallbackValue, addPrefix, removeSuffix, false, callback);
                                return;
                            }

                            // Marks a partial fill only when some but not all of the quantity
                            // remains. Examples: quantity 10 with 4 remaining gives true; 10
                            // remaining or 0 remaining gives false.
                            if (response != null) {
                                if (response.getQuantityRemaining() > 0 && response.getQuantityRemaining() < response.getQuantity())
                                    response.setIsPartiallyFilled(true);
                                else
                                    response.setIsPartiallyFilled(false);
                            }


                            if (callback != null)
                                callback.onResult(response, genericError);
                        }
                    }));
        }
    }

    public void subscribeToMarket(String marketType, String orderSide, OrdersRepository.OrderBookCallback callback) {
        // Registers an order book callback in the trading mode currently set in AppSettings.
        subscribeToMarketUpdates(marketType, orderSide, AppSettings.getInstance(context).getTradingMode(), callback);
    }

    public void subscribeToMarketUpdates(String marketType, String orderSide, String baseSymbol, OrdersRepository.OrderBookCallback callback) {
        // The callback is held by the repository until unsubscribeFromMarket removes it.
        OrdersRepository.getInstance(context).requestOrderBook(marketType, orderSide, baseSymbol, callback);
    }

    public void unsubscribeFromMarket(OrdersRepository.OrderBookCallback callback) {
        // Removes a callback registered through subscribeToMarket or subscribeToMarketUpdates.
        OrdersRepository.getInstance(context).removeOrderBookCallback(callback);
    }

    public boolean hasOrderForMarket(String marketFilter) {
        // Passes null as the market filter and the argument as the currency type. The answer is
        // the repository's enabled check for that combination, joined with the live-trading
        // setting.
        return checkTradePermission(null, marketFilter);
    }

    public void unsubscribeAll() {
        // Ends the repository's own subscriptions. The composite of this class is left as it is.
        OrdersRepository.getInstance(context).unsubscribeAll();
    }

    public ArrayList getMarketSummaries(String marketType, String unitFilter) {
        // Returns the repository's market items for the type and unit as a raw ArrayList.
        return OrdersRepository.getInstance(context).getMarketItems(marketType, unitFilter);
    }

    public ArrayList getMarketPairs(String marketType, String unitFilter) {
        // Returns the repository's symbols for the type and unit as a raw ArrayList.
        return OrdersRepository.getInstance(context).getSymbols(marketType, unitFilter);
    }

    public void fetchMarketItems(String fromCurrency, final MarketItemsCallback callback) {
        // Passes null as toCurrency, which then reaches the price-decimal lookup for each item.
        fetchMarketItemsForPair(fromCurrency, null, callback);
    }

    public void fetchMarketItemsForPair(final String fromCurrency, String toCurrency, final MarketItemsCallback callback) {
        // Starts the market item request with one nonce repeat allowed.
        fetchMarketItemsWithRetry(fromCurrency, toCurrency, true, callback);
    }

    /**
     * Loads summaries for fromCurrency and fills in currency names and display codes from the
     * cached market items. The pair's second part holds the favourites, not an error.
     */
    public void fetchMarketItemsWithRetry(final String fromCurrency, final String toCurrency, boolean isRetry, final MarketItemsCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .loadFilteredMarketSummaries(fromCurrency, toCurrency)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(null, genericError);
                    }

                    @Override
                    public void onNext(Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>> marketPair) {
                        ArrayList<MarketSummaryItem> list = null;
                        GenericError genericError = null;

                        // genericError is set only for a null pair. Any other pair reports a null
                        // error, even when its list is null.
                        if (marketPair == null) {
                            genericError = new GenericError();
                        }
                        else if (marketPair.first != null) {
                            list = marketPair.first;
                            // Assign item values
                            ArrayList<MarketItem> marketItems = OrdersRepository.getInstance(context).getMarkets(fromCurrency);
                            if (list != null && marketItems != null) {
                                for (MarketSummaryItem summaryItem : list) {
                                    for (MarketItem item : marketItems) {
                                        // The first market item whose name matches
                                        // case-insensitively supplies the long name and currency.
                                        // Summaries with no match keep the values they arrived
                                        // with.
                                        if (summaryItem.getMarketName().equalsIgnoreCase(item.getMarketName())) {
                                            summaryItem.setCurrencyLong(item.getMarketCurrencyLong());
                                            summaryItem.setCurrency(item.getMarketCurrency());
                                            break;
                                        }
                                    }
                                }

                                for (MarketSummaryItem summaryItem : list) {
                                    String currency = summaryItem.getCurrency();
                                    if (currency != null) {
                                        // Remove currency prefixes
                                        if (AccountSections.emptyAccountList.length > 0) {
                                            currency = FormatUtils.stripSymbolPrefixes(currency);
                                        }

                                        // When the code ends with fromCurrency, only that suffix
                                        // is removed. After that, XBT
                                        // is shown as BTC. With fromCurrency "USD", "XBTUSD"
                                        // becomes "XBT" and then "BTC", and "ETHBTC" with "BTC"
                                        // becomes "ETH".
                                        if (currency.endsWith(fromCurrency)) {
                                            currency = currency.substring(0, currency.length() - fromCurrency.length());
                                        }
                                        // The trimmed code goes into a separate field. getCurrency
                                        // keeps the untrimmed value used just below.
                                        summaryItem.setCurrencyCode(currency.replace("XBT", "BTC"));
                                    }
                                    String marketName = summaryItem.getTradingMarket();
                                    // Price decimals use the item's currency (not the trimmed
                                    // code) together with its last price and toCurrency.
                                    // toCurrency is null when called from fetchMarketItems.
                                    int priceMaxDecimals = OrdersRepository.getInstance(context).getPriceDecimals(marketName, summaryItem.getCurrency(), summaryItem.getLast(), toCurrency);
                                    summaryItem.setPriceMaxDecimals(priceMaxDecimals);
                                }
                            }
                        }

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            // The repeat reloads the summaries and runs the whole name merge
                            // again.
                            fetchMarketItemsWithRetry(fromCurrency, toCurrency, false, callback);
                            return;
                        }

                        if (callback != null)
                            callback.onResult(list, genericError);
                    }
                }));
    }

    public void fetchMarketSummary(String tradeCurrency, String marketFilter, String unitFilter, final MarketSummaryCallback callback) {
        // Starts the single market summary request with one nonce repeat allowed.
        fetchMarketSummaryWithRetry(tradeCurrency, marketFilter, unitFilter, true, callback);
    }

    public boolean isNotificationEnabled() {
        return AppSettings.getInstance(context).isSubscribed();
    }

    public double getValue(String marketFilter, String unitFilter) {
        // Returns the step size via calculateVolume with an empty base, so the trading mode is
        // used.
        return calculateVolume(marketFilter, unitFilter, "");
    }

    public void resetOrders() {
        // Resets the repository's state. The fields of this class, such as orderIdA and orderIdB,
        // are left as they are.
        OrdersRepository.getInstance(context).reset();
    }

    /**
     * Transfers through the same repository call as submitLimitOrder, but the currency argument is
     * derived from selectedAccount by FormatUtils.getQuoteCurrency.
     */
    public void submitWithdrawal(double withdrawAmount, String selectedAccount, String accountType, final WithdrawalCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .transferFunds(withdrawAmount, FormatUtils.getQuoteCurrency(selectedAccount), selectedAccount, accountType)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        if (callback != null)
                            callback.onResult(genericError);
                    }
                }));
    }

    public double getRate(String marketFilter, String unitFilter) {
        // Returns the price via calculateAverage in the trading mode, and 0 if the lookup throws.
        return calculateAverage(marketFilter, unitFilter, "");
    }

    /**
     * Returns the minimum order value for the pair, with the same trading-mode fallback and
     * 0-on-exception rule as calculateVolume.
     */
    public double calculateChange(String currencyCode, String cryptoSymbol, String baseValue) {
        String tradingBase = baseValue;
        if (tradingBase == null || tradingBase.isEmpty()) {
            tradingBase = AppSettings.getInstance(context).getTradingMode();
        }
        double changeValue = 0;

        try {
            changeValue = Double.valueOf(OrdersRepository.getInstance(context).getMinOrderValue(currencyCode, cryptoSymbol, tradingBase));

        } catch (Exception e) {
        }
        return changeValue;
    }

    public double calculateOrderTotal(String currencyUnit, String baseCurrency, String cryptoAsset, double currencyPrice, double spread, double exchangeRate, double marketPrice, double feeRate, String assetType) {
        // Returns the repository's calculateContractValue for the nine values, passed on in the
        // same order.
        return OrdersRepository.getInstance(context).calculateContractValue(currencyUnit, baseCurrency, cryptoAsset, currencyPrice, spread, exchangeRate, marketPrice, feeRate, assetType);
    }

    public int calculatePrecision(String marketType, String baseSymbol, double assetValue) {
        // Passes the trading mode explicitly. calculatePrecisionWithUnit would fall back to it
        // anyway for an empty unit.
        return calculatePrecisionWithUnit(marketType, baseSymbol, assetValue, AppSettings.getInstance(context).getTradingMode());
    }

    /**
     * Returns the price decimals for the market. A null or empty unitFilter becomes the trading
     * mode from AppSettings.
     */
    public int calculatePrecisionWithUnit(String marketType, String baseSymbol, double assetValue, String unitFilter) {
        String marketIdentifier = unitFilter;
        if (marketIdentifier == null || marketIdentifier.isEmpty()) {
            marketIdentifier = AppSettings.getInstance(context).getTradingMode();
        }
        return OrdersRepository.getInstance(context).getPriceDecimals(marketType, baseSymbol, assetValue, marketIdentifier);
    }

    public int getAmountPrecision(String marketType, String baseSymbol, double assetValue) {
        // getDecimalsFallback takes no unit, so the trading mode plays no part here.
        return OrdersRepository.getInstance(context).getDecimalsFallback(marketType, baseSymbol, assetValue);
    }


    /**
     * Deletes the key for accountId through TradingRepository2 and reports the GenericError it
     * emits, with no nonce repeat.
     */
    public void deleteApiKey(String accountId, final DeleteApiKeyCallback callback) {
        subscriptions.add(TradingRepository2.getInstance(context)
                .deleteApiKey(accountId)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        if (callback != null)
                            callback.onResult(genericError);
                    }
                }));
    }

    /**
     * The four values go to transferFunds unchanged and in order, and the emitted GenericError is
     * reported as is.
     */
    public void submitLimitOrder(double orderValue, String sourceAccount, String targetAccount, String sourceAccountName, final GenericErrorCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .transferFunds(orderValue, sourceAccount, targetAccount, sourceAccountName)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        if (callback != null)
                            callback.onResult(genericError);
                    }
                }));
    }

    public double calculateSpread(String marketFilter, String pairCode) {
        // Returns the tick size in the trading mode through calculateSpreadValue.
        return calculateSpreadValue(marketFilter, pairCode, AppSettings.getInstance(context).getTradingMode());
    }

    /**
     * Returns the tick size with a trading-mode fallback for a null or empty unit, and 0 when the
     * lookup throws.
     */
    public double calculateSpreadValue(String marketFilter, String pairCode, String unitFilter) {
        String valueBasis = unitFilter;
        if (valueBasis == null || valueBasis.isEmpty()) {
            valueBasis = AppSettings.getInstance(context).getTradingMode();
        }
        double spreadValue = 0;

        try {
            spreadValue = Double.valueOf(OrdersRepository.getInstance(context).getTickSize(marketFilter, pairCode, valueBasis));

        } catch (Exception e) {
        }
        return spreadValue;
    }

    /**
     * True when the active key or secret is null or empty. The passphrase is not checked.
     */
    public boolean checkMissingCredentials() {
        String key = AppSettings.getInstance(context).getApiKey();
        String secret = AppSettings.getInstance(context).getApiSecret();
        if (key == null || key.isEmpty() || secret == null || secret.isEmpty()) {
            return true;
        }
        return false;
    }

    public void resetOrdersState() {
        // Starts the repository's polling timer and then its refresh timer. resetTradeState stops
        // the spot and futures timers.
        OrdersRepository.getInstance(context).startPollingTimer();
        OrdersRepository.getInstance(context).startRefreshTimer();
    }

    public boolean isPairSupported(String pairSymbol) {
        // Asks the repository whether it supports the pair symbol.
        return OrdersRepository.getInstance(context).isPairSupported(pairSymbol);
    }

    /**
     * Runs the repository's credential check and reports the result through onSettingChanged and
     * the callback, with one nonce repeat allowed.
     */
    public void fetchWalletBalanceWithRetry(final boolean isRetry, final WalletBalanceCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .checkCredentials()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        OrdersRepository.getInstance(context).onSettingChanged(false);

                        if (callback != null)
                            callback.onResult(false, genericError);
                    }

                    @Override
                    public void onNext(Pair<Boolean, GenericError> sessionBoolResult) {
                        boolean result = false;
                        GenericError genericError = null;

                        if (sessionBoolResult != null) {
                            // True needs a non-null flag and a null error. A null pair gives false
                            // with no error.
                            if (sessionBoolResult.first != null && sessionBoolResult.second == null) {
                                result = sessionBoolResult.first;
                            }
                            genericError = sessionBoolResult.second;
                        }

                        // Written on every attempt, including one about to be repeated.
                        OrdersRepository.getInstance(context).onSettingChanged(result);

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            fetchWalletBalanceWithRetry(false, callback);
                            return;
                        }

                        if (callback != null) {
                            callback.onResult(result, genericError);
                        }
                    }
                }));
    }

    /**
     * Loads the exchange rules only while the repository reports them unloaded, logging timing
     * markers on each path. If they are already loaded, the callback gets (null, null) at once.
     */
    public void checkMarkets(final MarketsCheckCallback callback) {
        if (!OrdersRepository.getInstance(context).isExchangeInfoLoaded()) {
            Logger.log("PERFORM-TIME", "OrdersInteractor checkMarkets not Loaded");

            // The spot, futures and USDC rules loaded into the repository, with the symbol map.
            subscriptions.add(OrdersRepository.getInstance(context)
                    .getOrdersObservable()
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<Map<String, String>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            Logger.log("PERFORM-TIME", "OrdersInteractor checkMarkets error");
                            // The stream error is recorded in Crashlytics before the callback
                            // hears of it.
                            FirebaseCrashlytics.getInstance().recordException(e);

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<Map<String, String>, GenericError> orderBooks) {
                            Map<String, String> books = null;
                            GenericError genericError = null;

                            if (orderBooks == null) {
                                genericError = new GenericError();
                                // A null pair is logged as a Crashlytics message rather than an
                                // exception, and reported as a fresh GenericError.
                                FirebaseCrashlytics.getInstance().log("OrdersInteractor checkMarkets onNext error");
                            }
                            else {
                                books = orderBooks.first;
                                genericError = orderBooks.second;
                            }

                            if (callback != null)
                                callback.onResult(books, genericError);
                        }
                    }));
        }
        else {
            Logger.log("PERFORM-TIME", "OrdersInteractor checkMarkets loaded");
            // (null, null) here means the rules were already in place, while the load path
            // delivers the symbol map.
            if (callback != null)
                callback.onResult(null, null);
        }
    }

    /**
     * Places an order for an existing open order through placeOpenOrder and reports only a
     * GenericError. isSellOrder acts as the nonce repeat flag, and the repeat passes false.
     */
    public void placeOrder(OpenOrderResponse openOrderResponse, double orderQuantity, double minSellPrice, double maxSellPrice, double targetProfit, double maxProfit, double buyPrice, double sellPrice, String tradeType, boolean isSellOrder, final OrderPlacedCallback callback) {
        // Without saved keys, the callback gets a fresh GenericError and nothing is sent.
        if (isBusy()) {
            if (callback != null) {
                callback.onResult(new GenericError());
            }
            return;
        }
        subscriptions.add(OrdersRepository.getInstance(context)
                .placeOpenOrder(openOrderResponse, orderQuantity, minSellPrice, maxSellPrice, targetProfit, maxProfit, buyPrice, sellPrice, tradeType)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(genericError);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        // Retry once
                        if (isSellOrder && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            // The emitted GenericError itself decides the repeat. A null error
                            // means success and goes straight to the callback.
                            placeOrder(openOrderResponse, orderQuantity, minSellPrice, maxSellPrice, targetProfit, maxProfit, buyPrice, sellPrice, tradeType, false, callback);
                            return;
                        }

                        if (callback != null)
                            callback.onResult(genericError);
                    }
                }));
    }

    /**
     * Loads market summaries for marketType. genericError is set only for a null pair; otherwise
     * the list is reported with a null error, and the favourites in the pair's second part are not
     * passed on.
     */
    public void fetchOpenOrdersInternal(final String marketType, boolean useCache, final boolean isRetry, final boolean forceRefresh, final MarketItemsCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .loadMarketSummaries(marketType, useCache, forceRefresh)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(null, genericError);
                    }

                    @Override
                    public void onNext(Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>> ordersPair) {
                        ArrayList<MarketSummaryItem> list = null;
                        GenericError genericError = null;

                        if (ordersPair == null) {
                            genericError = new GenericError();
                        }
                        else if (ordersPair.first != null) {
                            list = ordersPair.first;
                        }

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            // The repeat forces useCache to true and isRetry to false, and keeps
                            // forceRefresh.
                            fetchOpenOrdersInternal(marketType, true, false, forceRefresh, callback);
                            return;
                        }

                        if (callback != null)
                            callback.onResult(list, genericError);
                    }
                }));
    }

    public void fetchOpenOrdersDefault(String marketType, boolean useCache, final MarketItemsCallback callback) {
        // Starts with one nonce repeat allowed and forceRefresh false.
        fetchOpenOrdersInternal(marketType, useCache, true, false, callback);
    }

    public boolean isTradingEnabled() {
        // Returns the repository's canTrade answer.
        return OrdersRepository.getInstance(context).canTrade();
    }

    public boolean isAutoRefreshEnabled() {
        // Reads the auto-refresh setting that checkCredentialsWithRetry consults before touching
        // key statuses.
        return AppSettings.getInstance(context).isAutoRefreshEnabled();
    }

    public boolean isMarketActive(String marketType, String pairCode, String accountType) {
        // Asks the repository whether the symbol is active for the account type.
        return OrdersRepository.getInstance(context).isSymbolActive(marketType, pairCode, accountType);
    }

    /**
     * Stops the spot timer and then the futures timer. resetOrdersState starts the polling and
     * refresh timers.
     */
    public void resetTradeState() {
        OrdersRepository.getInstance(context).stopSpotTimer();
        OrdersRepository.getInstance(context).stopFuturesTimer();
    }

    /**
     * Clears the repository's cache for marketType and always returns false.
     */
    public boolean clearCache(String marketType) {
        OrdersRepository.getInstance(context).clearMarketCache(marketType);

        return false;
    }

    /**
     * Loads every open order through TradingRepository2, with the same notification-flag merge as
     * fetchOrdersWithRetry but without a nonce repeat. A dropped composite is rebuilt first.
     */
    public void fetchAllOpenOrders(final OpenOrdersCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }

        if (subscriptions!=null){
            subscriptions.add(TradingRepository2.getInstance(context)
                    .fetchAllOpenOrdersList()
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList<OpenOrderResponse>, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();

                            if (callback != null)
                                callback.onResult(null, genericError);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<OpenOrderResponse>, GenericError> openOrdersPair) {
                            ArrayList<OpenOrderResponse> list = null;
                            GenericError genericError = null;

                            if (openOrdersPair == null) {
                                genericError = new GenericError();
                            }
                            else {
                                list = openOrdersPair.first;
                                genericError = openOrdersPair.second;
                            }

                            if (genericError == null) {
                                boolean syncEnabled = AppSettings.getInstance(context).isOpenOrdersSyncEnabled();
                                boolean usingSocketData = AppSettings.getInstance(context).isUsingSocketData();
                                boolean isSubscribed = AppSettings.getInstance(context).hasCustomSettings() ? AccountManager.isLoggedIn() : usingSocketData;
                                boolean enableSettings = AppSettings.getInstance(context).isOrderSyncEnabled();
                                if (syncEnabled && isSubscribed && enableSettings) {
                                    final ArrayList<OpenOrderResponse> ordersList = list;
                                    // Mark the orders that have notifications enabled
                                    OpenOrdersSync.getInstance(context).fetchOpenOrderIds(new OpenOrdersSync.OrderIdsCallback() {
                                        @Override
                                        public void onResult(ArrayList<String> uuidList, GenericError error) {
                                            if (callback != null) {
                                                if (uuidList != null && !uuidList.isEmpty()) {
                                                    if (ordersList != null) {
                                                        for (OpenOrderResponse order : ordersList) {
                                                            order.setNotifEnabled(false);
                                                            for (String orderID : uuidList) {
                                                                if (orderID.contains(order.getOrderUuid())) {
                                                                    order.setNotifEnabled(true);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                callback.onResult(ordersList, null);
                                            }
                                        }
                                    });

                                    // The return keeps the direct callback below from firing a
                                    // second time.
                                    return;
                                }
                            }

                            if (callback != null) {
                                callback.onResult(list, genericError);
                            }
                        }
                    }));
        }
    }

    public boolean isConnected() {
        // True when the credentials object from AppSettings reports itself complete.
        return AppSettings.getInstance(context).getCredentials().isComplete();
    }

    public void closeOpenPositions() {
        // Asks the repository to close all positions. Nothing is reported back here.
        OrdersRepository.getInstance(context).closeAllPositions();
    }

    public void clearOrderCache() {
        // Resets the repository's caches. The CacheManager cleared by verifyApiCredentials is not
        // touched here.
        OrdersRepository.getInstance(context).resetCaches();
    }

    public void refreshAccount() {
        // Does nothing unless live trading is on.
        if (!AppSettings.getInstance(context).isLiveTradingEnabled()){
            return;
        }
        OrdersRepository.getInstance(context).refreshConnections();
    }

    public void reloadPositions() {
        // Does nothing unless live trading is on.
        if (!AppSettings.getInstance(context).isLiveTradingEnabled()){
            return;
        }
        OrdersRepository.getInstance(context).reloadData();
    }
    public boolean isPairValid(String tradingPair, String orderDirection, String transactionState) {
        // Same repository check as checkKeyPair, but with the third value supplied by the caller
        // instead of the trading mode.
        return OrdersRepository.getInstance(context).isMarketAvailable(tradingPair, orderDirection, transactionState);
    }

    public String getMarketSymbol(String orderUuid, String transactionType, String tradeDate, boolean parseAsFloat) {
        // Returns the repository's getDefaultValue for the four values.
        return OrdersRepository.getInstance(context).getDefaultValue(orderUuid, transactionType, tradeDate, parseAsFloat);
    }

    public String getTradeStatus(String marketType, String unitFilter, String orderRef) {
        // Returns the repository's resolveSymbol for the three values.
        return OrdersRepository.getInstance(context).resolveSymbol(marketType, unitFilter, orderRef);
    }

    public void fetchBrokerInfo(String apiKey, String apiSecret, String passphrase, int accountIndex, final BrokerInfoCallback callback) {
        // Starts the broker info request with one nonce repeat allowed.
        fetchBrokerInfoWithRetry(apiKey, apiSecret, passphrase, accountIndex, true, callback);
    }

    /**
     * Fetches broker info with credentials given by the caller and stores the outcome as futures
     * account info for accountIndex. On success this includes the account id and label.
     */
    public void fetchBrokerInfoWithRetry(final String apiKey, final String apiSecret, final String passphrase, final int accountIndex, final boolean isRetry, final BrokerInfoCallback callback) {
        subscriptions.add(
                OrdersRepository.getInstance(context)
                        .fetchBrokerInfo(apiKey, apiSecret, passphrase, accountIndex)
                        .subscribeOn(subscribeScheduler)
                        .observeOn(observeScheduler)
                        .subscribe(new Subscriber<Pair<BrokerInfoItem, GenericError>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // A stream error stores wrong keys for the index before reporting
                                // a fresh GenericError.
                                BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                accountItem.setAccountIndex(accountIndex);
                                accountItem.setWrongKeys(true);
                                AppSettings.getInstance(context).setFuturesAccountInfo(accountItem);
                                GenericError genericError = new GenericError();
                                if (callback != null)
                                    callback.onResult(null, genericError);
                            }

                            @Override
                            public void onNext(Pair<BrokerInfoItem, GenericError> genericErrorPair) {
                                BrokerInfoItem brokerInfoItem = null;
                                GenericError genericError = null;

                                if (genericErrorPair != null) {
                                    brokerInfoItem = genericErrorPair.first;
                                    genericError = genericErrorPair.second;

                                    if (brokerInfoItem != null) {
                                        BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                        accountItem.setAccountIndex(accountIndex);
                                        accountItem.setSpotEnabled(brokerInfoItem.isSpotEnabled());
                                        accountItem.setFuturesEnabled(brokerInfoItem.isFuturesEnabled());
                                        accountItem.setWrongKeys(brokerInfoItem.isWrongKeys());
                                        accountItem.setAccountId(brokerInfoItem.getAccountId());
                                        accountItem.setAccountLabel(brokerInfoItem.getAccountLabel());
                                        AppSettings.getInstance(context).setFuturesAccountInfo(accountItem);
                                    }
                                    else {
                                        // Unlike fetchAccountDetailsWithRetry, a pair without an
                                        // item stores wrong keys and gets an error created if it
                                        // had none, so the callback never receives (null, null).
                                        if (genericError == null) {
                                            genericError = new GenericError();
                                        }
                                        BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                        accountItem.setAccountIndex(accountIndex);
                                        accountItem.setWrongKeys(true);
                                        AppSettings.getInstance(context).setFuturesAccountInfo(accountItem);
                                    }
                                }
                                else {
                                    genericError = new GenericError();
                                    BrokerInfoAccountItem accountItem = new BrokerInfoAccountItem();
                                    accountItem.setAccountIndex(accountIndex);
                                    accountItem.setWrongKeys(true);
                                    AppSettings.getInstance(context).setFuturesAccountInfo(accountItem);
                                }

                                // Retry once
                                if (isRetry && genericError != null &&
                                        genericError.getMessage() != null &&
                                        genericError.getMessage().toLowerCase().contains("nonce")) {
                                    // The repeat uses the same explicit credentials and index and
                                    // writes the futures info again.
                                    fetchBrokerInfoWithRetry(apiKey, apiSecret, passphrase, accountIndex, false, callback);
                                    return;
                                }

                                if (callback != null)
                                    callback.onResult(brokerInfoItem, genericError);
                            }
                        }));
    }

    /**
     * Unsubscribes every running request and drops the composite. Methods that check for null then
     * either rebuild it (fetchMarketSummaries, fetchOrdersWithRetry, fetchBalances,
     * fetchOrderHistoryListWithRetry, fetchAllOpenOrders) or skip their request
     * (fetchTickerForUnit, fetchTickerDetail, fetchTradeHistoryWithRetry,
     * fetchOrderDetailWithRetry, fetchOrderHistory).
     */
    public void clearSubscriptions() {
        if (subscriptions != null) {
            // clear unsubscribes each member before the field is dropped, so their Subscribers
            // stop receiving events.
            subscriptions.clear();
            subscriptions = null;
        }
        if (handler != null) {
            handler = null;
        }
    }

    /**
     * Reports only the list of deposit rows. A stream error and a pair without a list both give
     * null, and the pair's error is not passed on.
     */
    public void fetchDepositHistory(String marketType, String unitFilter, String transactionId, final DepositHistoryCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .loadDepositHistory(marketType, unitFilter, transactionId)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<ArrayList<HashMap<String, String>>, GenericError>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(null);
                    }

                    @Override
                    public void onNext(Pair<ArrayList<HashMap<String, String>>, GenericError> depositsPair) {
                        if (depositsPair != null && depositsPair.first != null) {
                            if (callback != null)
                                callback.onResult(depositsPair.first);
                        }
                        else {
                            if (callback != null)
                                callback.onResult(null);
                        }
                    }
                }));
    }

    /**
     * Fetches one market summary with one nonce repeat allowed. An error in the pair takes
     * precedence over an item, and both parts null report (null, null).
     */
    public void fetchMarketSummaryWithRetry(String tradeCurrency, String marketFilter, String unitFilter, boolean isRetry, final MarketSummaryCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context)
                .fetchMarketSummary(tradeCurrency, marketFilter, unitFilter)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<MarketSummaryItem, GenericError>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError genericError = new GenericError();

                        if (callback != null)
                            callback.onResult(null, genericError);
                    }

                    @Override
                    public void onNext(Pair<MarketSummaryItem, GenericError> summaryPair) {
                        MarketSummaryItem item = null;
                        GenericError genericError = null;

                        if (summaryPair == null) {
                            genericError = new GenericError();
                        }
                        else if (summaryPair.second != null) {
                            genericError = summaryPair.second;
                        }
                        else if (summaryPair.first != null) {
                            item = summaryPair.first;
                        }

                        // Retry once
                        if (isRetry && genericError != null &&
                                genericError.getMessage() != null &&
                                genericError.getMessage().toLowerCase().contains("nonce")) {
                            // Repeats with the same three filters and isRetry false.
                            fetchMarketSummaryWithRetry(tradeCurrency, marketFilter, unitFilter, false, callback);
                            return;
                        }

                        if (callback != null)
                            callback.onResult(item, genericError);
                    }
                }));
    }

    /**
     * The quantity decimals of the market, read the way calculateQuantityWithMarket reads its price decimals: an
     * empty or null unitFilter falls back to the trading mode; 0 when the market's rules aren't loaded or the pair
     * is unknown.
     */
    public int calculateTradeQuantityWithMarket(String exchangeName, String marketType, double assetValue, String unitFilter) {
        String marketIdentifier = unitFilter;
        if (marketIdentifier == null || marketIdentifier.isEmpty()) {
            marketIdentifier = AppSettings.getInstance(context).getTradingMode();
        }
        OrdersRepository repository = OrdersRepository.getInstance(context);
        // An identifier that FormatUtils.isFuturesType accepts is upper-cased and used as the info
        // type. Anything else looks up the EXCHANGE rules.
        String infoType = FormatUtils.isFuturesType(marketIdentifier) ? marketIdentifier.toUpperCase() : "EXCHANGE";
        // The symbol is built from exchangeName, marketType and the identifier before the exchange
        // rules are looked up.
        ExchangeInfoItem info = repository.getExchangeInfo(repository.buildSymbol(exchangeName, marketType, marketIdentifier), infoType);
        return info != null ? info.getAllowedDecimals() : 0;
    }
}
