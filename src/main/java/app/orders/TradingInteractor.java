/*
 * Turns order, position, leverage, margin and credential actions into asynchronous requests and
 * reports each outcome through a caller-supplied callback. Each request method subscribes to an
 * RxJava observable from the OrdersRepository, BrokerInfoStore or TradingRepository2 singleton,
 * runs it on the subscribe scheduler, delivers results on the observe scheduler and adds the
 * subscription to one shared CompositeSubscription. release cancels everything in that composite,
 * and later calls rebuild it, so the object stays usable. The broker-mode flag in AppSettings,
 * read on each call, sends position closes through BrokerInfoStore instead of OrdersRepository.
 * Several fetches and the non-broker close-all repeat once on a nonce error, while getPosition,
 * storePosition and clearPositionCache work synchronously on the shared PositionCache.
 */
package app.orders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CloseAllPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.UserMargin;
import com.zalvelio.forbittrex.modules.trading.domain.repository.BrokerInfoStore;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2;
import com.zalvelio.forbittrex.modules.trading.domain.repository.PositionCache;

import app.response.AmountUpdateCallback;
import app.response.CancelAllOrdersCallback;
import app.response.CancelOrderCallback;
import app.response.CloseAllPositionsCallback;
import app.response.ClosePositionCallback;
import app.response.CreateOrderCallback;
import app.response.LeverageCallback;
import app.response.LeverageUpdateCallback;
import app.response.OpenPositionsCallback;
import app.response.OpenPositionsCallback2;
import app.response.RemoveCredentialsCallback;
import app.response.TransferCallback;
import app.response.UserMarginCallback;

import settings.AppSettings;

import base.SchedulerBase;

import rx.Scheduler;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

import java.util.ArrayList;

/**
 * subscribeScheduler and observeScheduler come from SchedulerBase and are set through the
 * constructor; every request method below uses them the same way.
 */
public class TradingInteractor extends SchedulerBase {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the subscription of every request started here so that release can cancel them all at
     * once; it is null after release until the next request method recreates it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Passed to every singleton getInstance call and to AppSettings; only the constructor checks
     * it for null.
     */
    private Context context;

    /**
     * With a non-null context, OrdersRepository.getInstance is called once and its result dropped;
     * request methods call getInstance again on each use.
     */
    public TradingInteractor(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;
        if (context != null) {
            OrdersRepository.getInstance(context);
        }
    }

    /**
     * Empties the same PositionCache that storePosition writes and getPosition reads.
     */
    public void clearPositionCache() {
        PositionCache.getInstance(context).clear();
    }

    /**
     * CompositeSubscription.clear unsubscribes every added subscription, so pending requests stop
     * delivering events and their callbacks never fire; nulling the field lets the next request
     * method start a fresh composite.
     */
    public void release() {
        if (subscriptions != null) {
            subscriptions.clear();
            subscriptions = null;
        }
        if (mainHandler != null) {
            mainHandler = null;
        }
    }

    /**
     * Returns the repository's getLeverageOptions result for the trading mode in settings, as an
     * untyped list.
     */
    public ArrayList getOpenOrders(String crypto, String fiat) {
        // The trading mode string from settings is what goes into the repository as the account id
        // argument.
        String accountId = AppSettings.getInstance(context).getTradingMode();
        return OrdersRepository.getInstance(context).getLeverageOptions(crypto, fiat, accountId);
    }

    /**
     * Reads the cached position synchronously; no request is made.
     */
    public OpenPositionResponse getPosition() {
        return PositionCache.getInstance(context).getPosition();
    }

    /**
     * Public entry point; the first attempt is always allowed one nonce retry.
     */
    public void fetchUserMargin(String tickerFull, String accountId, UserMarginCallback callback) {
        fetchUserMargin(tickerFull, accountId, callback, true);
    }

    /**
     * Subscribes to OrdersRepository.fetchTradeHistory(tickerFull, accountId), whose items are
     * pairs of a UserMargin and an error, and passes them to the callback after the nonce check.
     */
    private void fetchUserMargin(String tickerFull, String accountId, UserMarginCallback callback, boolean allowNonceRetry) {
        // Rebuilds the composite if release nulled it, so a call after release still runs and can
        // be cancelled by a later release.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .fetchTradeHistory(tickerFull, accountId)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<Pair<UserMargin, GenericError>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The throwable is dropped; the callback gets a null margin and a
                            // blank GenericError, the same shape as the null-pair case below.
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }

                        @Override
                        public void onNext(Pair<UserMargin, GenericError> result) {
                            Pair<UserMargin, GenericError> pair = result;
                            UserMargin margin = null;
                            GenericError error;
                            // A null pair is treated as a failure: margin stays null and the error
                            // is a blank GenericError.
                            if (pair == null) {
                                error = new GenericError();
                            } else {
                                margin = result.first;
                                error = result.second;
                            }
                            // Repeat the request when the exchange rejected its nonce
                            if (allowNonceRetry && error != null && error.getMessage() != null &&
                                    error.getMessage().toLowerCase().contains("nonce")) {
                                // The request is repeated once; a nonce error on the retry is
                                // handed to the callback.
                                fetchUserMargin(tickerFull, accountId, callback, false);
                                // Returning here keeps the first attempt from reaching the
                                // callback, so only the retried request's subscriber reports for
                                // this call.
                                return;
                            }
                            // Margin and error go out as emitted, so a pair with a null second
                            // element reaches the callback with a null error.
                            if (callback != null) {
                                callback.onResult(margin, error);
                            }
                        }
                    })
            );
        }
    }

    /**
     * Subscribes to OrdersRepository.fetchOpenOrders(tickerInfo, credentials, positionSide), which
     * emits a CancelAllOrdersResponse; only that response's error reaches the callback, and there
     * is no nonce retry.
     */
    public void cancelAllOrders(ExchangeInfoItem tickerInfo, APICredentials credentials, String positionSide, CancelAllOrdersCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .fetchOpenOrders(tickerInfo, credentials, positionSide)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<CancelAllOrdersResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any stream failure becomes a blank GenericError; the throwable
                            // itself is not passed on.
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }

                        @Override
                        public void onNext(CancelAllOrdersResponse result) {
                            // A null response gives a blank error, otherwise the response's own
                            // error is used as is, including null.
                            GenericError error = result == null ? new GenericError() : result.getError();
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }
                    }));
        }
    }

    /**
     * Issues the repository's cancelOrderWithStoredKeys with false and an empty string as fixed last arguments;
     * the callback receives only the resulting error. Unlike most methods here, there is no second
     * null check before adding.
     */
    public void cancelOrder(String crypto, String fiat, String exchangeId, CancelOrderCallback callback) {
        if (this.subscriptions == null) {
            this.subscriptions = new CompositeSubscription();
        }
        // The field is non-null here because of the check just above, even right after release.
        this.subscriptions.add(OrdersRepository.getInstance(this.context)
                .cancelOrderWithStoredKeys(crypto, fiat, exchangeId, false, "")
                .subscribeOn(this.subscribeScheduler)
                .observeOn(this.observeScheduler).subscribe(new Subscriber<CancelOrderResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) {
                            callback.onResult(error);
                        }
                    }

                    @Override
                    public void onNext(CancelOrderResponse result) {
                        // Same mapping as cancelAllOrders: a null response gives a blank error,
                        // otherwise the response's own error.
                        GenericError error = result == null ? new GenericError() : result.getError();
                        if (callback != null) {
                            callback.onResult(error);
                        }
                    }
                }));
    }

    /**
     * Reads the API key and secret from settings at call time and starts the close with one nonce
     * retry allowed.
     */
    public void closeAllPositions(ArrayList openPositions, String cryptoSymbol, CloseAllPositionsCallback callback) {
        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        closeAllPositionsRetry(openPositions, cryptoSymbol, true, apiKey, apiSecret, callback);
    }

    /**
     * Public, so a caller can pass allowNonceRetry false to get a single attempt; broker mode is
     * read on every call, including the retry.
     */
    public void closeAllPositionsRetry(ArrayList openPositions, String cryptoSymbol, boolean allowNonceRetry, String apiKey, String apiSecret, CloseAllPositionsCallback callback) {
        if (this.subscriptions == null) {
            this.subscriptions = new CompositeSubscription();
        }
        AppSettings settings = AppSettings.getInstance(context);
        // In broker mode each position is closed through the broker, one after the other, as
        // closePosition does; the callback gets an error unless every close completed.
        if (settings.isBrokerMode()) {
            // The raw list is treated as ClosePositionRequest elements. concatMap subscribes to
            // the next close only after the previous one completes, and toList emits one list
            // after the last close finishes; if any close errors, the chain stops, later positions
            // are not attempted and the throwable handler runs.
            this.subscriptions.add(rx.Observable.from((ArrayList<ClosePositionRequest>) openPositions)
                    .concatMap(request -> BrokerInfoStore.getInstance(context).closePosition(request))
                    .toList()
                    .subscribeOn(this.subscribeScheduler)
                    .observeOn(this.observeScheduler).subscribe(results -> {
                        // Example: an empty list makes toList emit an empty list, so error stays
                        // null and the callback reports success; with three results where the
                        // second is not completed, error ends non-null. The loop does not record
                        // which result failed.
                        GenericError error = null;
                        for (BrokerTradeResult result : results) {
                            if (result == null || !result.isCompleted()) error = new GenericError();
                        }
                        if (callback != null) {
                            callback.onResult(error);
                        }
                    }, throwable -> {
                        if (callback != null) {
                            callback.onResult(new GenericError());
                        }
                    }));
        } else {
            // Outside broker mode the whole raw list and the crypto symbol go to the repository in
            // one request.
            this.subscriptions.add(OrdersRepository.getInstance(this.context)
                    .closeAllPositions(openPositions, cryptoSymbol)
                    .subscribeOn(this.subscribeScheduler)
                    .observeOn(this.observeScheduler).subscribe(new Subscriber<CloseAllPositionsResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            GenericError asyncError = new GenericError();
                            if (callback != null) {
                                callback.onResult(asyncError);
                            }
                        }

                        @Override
                        public void onNext(CloseAllPositionsResponse closeAllPositionsResponse) {
                            GenericError error;
                            // A null response counts as a failure with a blank error; otherwise
                            // the response's own error, possibly null, is used.
                            if (closeAllPositionsResponse == null) {
                                error = new GenericError();
                            } else {
                                error = closeAllPositionsResponse.getError();
                            }
                            // A nonce error is retried once, with retrying disabled for the second attempt
                            if (!allowNonceRetry || error == null || error.getMessage() == null ||
                                    !error.getMessage().toLowerCase().contains("nonce")) {
                                if (callback != null) {
                                    callback.onResult(error);
                                }
                                return;
                            }
                            // The retry adds a new subscription to the shared composite and
                            // rereads broker mode, so it goes through the broker path if the mode
                            // was switched in between.
                            closeAllPositionsRetry(openPositions, cryptoSymbol, false, apiKey, apiSecret, callback);
                        }
                    }));
        }
    }

    /**
     * The callback is used in two ways: broker mode calls onBrokerResult with a BrokerTradeResult,
     * or with null on failure, while the repository path calls onResult with a response and an
     * error; a callback must handle both. There is no nonce retry.
     */
    public void closePosition(ClosePositionRequest request, ClosePositionCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (AppSettings.getInstance(context).isBrokerMode()) {
            subscriptions.add(BrokerInfoStore.getInstance(context)
                    .closePosition(request)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<BrokerTradeResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) {
                                // In broker mode a null result stands for failure; no GenericError
                                // is produced.
                                callback.onBrokerResult(null);
                            }
                        }

                        @Override
                        public void onNext(BrokerTradeResult result) {
                            if (callback != null) {
                                callback.onBrokerResult(result);
                            }
                        }
                    }));
        } else {
            // The repository emits a pair of a ClosePositionResponse and an error, which is split
            // below.
            subscriptions.add(OrdersRepository.getInstance(context)
                    .closePosition(request)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<Pair<ClosePositionResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }

                        @Override
                        public void onNext(Pair<ClosePositionResponse, GenericError> result) {
                            ClosePositionResponse response = null;
                            GenericError error;
                            Pair<ClosePositionResponse, GenericError> pair = result;
                            // A null pair gives a null response with a blank GenericError.
                            if (pair == null) {
                                error = new GenericError();
                            } else {
                                response = result.first;
                                error = result.second;
                            }
                            if (callback != null) {
                                callback.onResult(response, error);
                            }
                        }
                    }));
        }
    }

    /**
     * Builds a ClosePositionRequest from the open position, stores amount through setLimit and the
     * market string through setOrderType, then closes it like closePosition does, with the same
     * split between broker and repository paths.
     */
    public void closePositionPartial(OpenPositionResponse position, double amount, String market, ClosePositionCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (AppSettings.getInstance(context).isBrokerMode()) {
            // The request is built the same way in both branches; only the store that receives it
            // and the callback method differ.
            ClosePositionRequest request = new ClosePositionRequest(position);
            request.setLimit(amount);
            request.setOrderType(market);
            subscriptions.add(BrokerInfoStore.getInstance(context)
                    .closePosition(request)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<BrokerTradeResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) {
                                callback.onBrokerResult(null);
                            }
                        }

                        @Override
                        public void onNext(BrokerTradeResult result) {
                            if (callback != null) {
                                callback.onBrokerResult(result);
                            }
                        }
                    }));
        } else {
            // Same request construction as the broker branch, sent to OrdersRepository instead.
            ClosePositionRequest request2 = new ClosePositionRequest(position);
            request2.setLimit(amount);
            request2.setOrderType(market);
            subscriptions.add(OrdersRepository.getInstance(context)
                    .closePosition(request2)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<Pair<ClosePositionResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }

                        @Override
                        public void onNext(Pair<ClosePositionResponse, GenericError> result) {
                            ClosePositionResponse response = null;
                            GenericError error;
                            Pair<ClosePositionResponse, GenericError> pair = result;
                            if (pair == null) {
                                error = new GenericError();
                            } else {
                                response = result.first;
                                error = result.second;
                            }
                            if (callback != null) {
                                callback.onResult(response, error);
                            }
                        }
                    }));
        }
    }

    /**
     * Like placeOrder, it uses the trading mode stored in settings as the account id.
     */
    public void getLeverage(String crypto, String fiat, LeverageCallback callback) {
        String accountId = AppSettings.getInstance(context).getTradingMode();
        requestLeverage(crypto, fiat, accountId, callback);
    }

    /**
     * Subscribes to OrdersRepository.fetchLeverage(crypto, fiat, accountId); the callback always
     * gets a non-null LeverageItem, with a blank one standing in when none arrives.
     */
    public void requestLeverage(String crypto, String fiat, String accountId, LeverageCallback callback) {
        if (this.subscriptions == null) {
            this.subscriptions = new CompositeSubscription();
        }
        if (this.subscriptions != null) {
            this.subscriptions.add(OrdersRepository.getInstance(this.context)
                    .fetchLeverage(crypto, fiat, accountId)
                    .subscribeOn(this.subscribeScheduler)
                    .observeOn(this.observeScheduler).subscribe(new Subscriber<Pair<LeverageItem, GenericError>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            if (callback != null) {
                                // On failure the callback gets an empty LeverageItem, not null,
                                // together with a blank error.
                                callback.onResult(new LeverageItem(), error);
                            }
                        }

                        @Override
                        public void onNext(Pair<LeverageItem, GenericError> result) {
                            // Error starts as null, so a null pair reaches the callback as an
                            // empty item with a null error, unlike the other methods here, where a
                            // null pair gives a blank GenericError.
                            LeverageItem item;
                            GenericError error = null;
                            if (result != null) {
                                item = result.first;
                                error = result.second;
                            } else {
                                item = null;
                            }
                            // Covers both a null pair and a pair whose first element is null.
                            if (item == null) {
                                item = new LeverageItem();
                            }
                            if (callback != null) {
                                callback.onResult(item, error);
                            }
                        }
                    }));
        }
    }

    /**
     * Public entry point with one nonce retry allowed; the request is
     * OrdersRepository.placeOrderWithCredentials with the same five arguments.
     */
    public void fetchTradeHistory(String crypto, String fiat, boolean loadAllAccounts, APICredentials credentials, String accountId, OpenPositionsCallback callback) {
        fetchTradeHistory(crypto, fiat, loadAllAccounts, credentials, accountId, callback, true);
    }

    /**
     * Items are pairs of a raw ArrayList and an error; the list is passed on without being
     * inspected here.
     */
    private void fetchTradeHistory(String crypto, String fiat, boolean loadAllAccounts, APICredentials credentials, String accountId, OpenPositionsCallback callback, boolean allowNonceRetry) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .placeOrderWithCredentials(crypto, fiat, loadAllAccounts, credentials, accountId)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<Pair<ArrayList, GenericError>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed stream gives a null list and a blank error.
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }

                        @Override
                        public void onNext(Pair<ArrayList, GenericError> result) {
                            ArrayList list = null;
                            GenericError error;
                            Pair<ArrayList, GenericError> pair = result;
                            // A null pair gives a null list and a blank error, the same as a
                            // stream failure.
                            if (pair == null) {
                                error = new GenericError();
                            } else {
                                list = result.first;
                                error = result.second;
                            }
                            // Repeat the request once with the same credentials when the exchange rejected its nonce
                            if (allowNonceRetry && error != null && error.getMessage() != null &&
                                    error.getMessage().toLowerCase().contains("nonce")) {
                                // A nonce error on the retry is handed to the callback.
                                fetchTradeHistory(crypto, fiat, loadAllAccounts, credentials, accountId, callback, false);
                                return;
                            }
                            if (callback != null) {
                                callback.onResult(list, error);
                            }
                        }
                    })
            );
        }
    }

    /**
     * Same request with credentials and account id both null.
     */
    public void fetchTradeHistorySimple(String crypto, String fiat, boolean loadAllAccounts, OpenPositionsCallback callback) {
        fetchTradeHistory(crypto, fiat, loadAllAccounts, null, null, callback);
    }

    /**
     * Public entry point with one nonce retry allowed; results go to an OpenPositionsCallback2.
     */
    public void fetchOpenPositions(String crypto, String fiat, boolean loadAllAccounts, OpenPositionsCallback2 callback) {
        fetchOpenPositions(crypto, fiat, loadAllAccounts, callback, true);
    }

    /**
     * Subscribes to OrdersRepository.fetchOrderHistory(crypto, fiat, loadAllAccounts), which emits
     * pairs of a raw list and an error; unlike fetchTradeHistory, no credentials or account id are
     * passed.
     */
    private void fetchOpenPositions(String crypto, String fiat, boolean loadAllAccounts, OpenPositionsCallback2 callback, boolean allowNonceRetry) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .fetchOrderHistory(crypto, fiat, loadAllAccounts)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<Pair<ArrayList, GenericError>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }

                        @Override
                        public void onNext(Pair<ArrayList, GenericError> result) {
                            ArrayList list = null;
                            GenericError error;
                            Pair<ArrayList, GenericError> pair = result;
                            // A null pair gives a null list and a blank error.
                            if (pair == null) {
                                error = new GenericError();
                            } else {
                                list = result.first;
                                error = result.second;
                            }
                            // Repeat the request when the exchange rejected its nonce
                            if (allowNonceRetry && error != null && error.getMessage() != null &&
                                    error.getMessage().toLowerCase().contains("nonce")) {
                                // Repeated once like the margin retry. A nonce error on the retry
                                // is handed to the callback.
                                fetchOpenPositions(crypto, fiat, loadAllAccounts, callback, false);
                                return;
                            }
                            if (callback != null) {
                                callback.onResult(list, error);
                            }
                        }
                    })
            );
        }
    }

    /**
     * Subscribes to OrdersRepository.depositMargin(amount, isAdding, positionMode, isFutures),
     * which emits a GenericError directly; there is no retry.
     */
    public void updateLeverage(double amount, boolean isAdding, String positionMode, boolean isFutures, AmountUpdateCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .depositMargin(amount, isAdding, positionMode, isFutures)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<GenericError>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError asyncError = new GenericError();
                            if (callback != null) {
                                callback.onResult(asyncError);
                            }
                        }

                        @Override
                        public void onNext(GenericError asyncError) {
                            // The emitted error is passed on unchanged, including null.
                            if (callback != null) {
                                callback.onResult(asyncError);
                            }
                        }
                    }));
        }
    }

    /**
     * Uses the trading mode stored in settings at call time.
     */
    public void placeOrder(String exchange, String asset, String side, String price, String quantity, LeverageUpdateCallback callback) {
        String accountId = AppSettings.getInstance(context).getTradingMode();
        placeOrderWithKey(exchange, asset, side, price, quantity, accountId, callback);
    }

    /**
     * Subscribes to OrdersRepository.setLeverage with the six string arguments in the order
     * received; price and quantity stay strings and are not parsed here.
     */
    public void placeOrderWithKey(String exchange, String asset, String side, String price, String quantity, String accountId, LeverageUpdateCallback callback) {
        if (this.subscriptions == null) {
            this.subscriptions = new CompositeSubscription();
        }
        if (this.subscriptions != null) {
            this.subscriptions.add(OrdersRepository.getInstance(this.context)
                    .setLeverage(exchange, asset, side, price, quantity, accountId)
                    .subscribeOn(this.subscribeScheduler)
                    .observeOn(this.observeScheduler).subscribe(new Subscriber<GenericError>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A stream failure becomes a blank GenericError for the callback.
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }

                        @Override
                        public void onNext(GenericError error) {
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }
                    }));
        }
    }

    /**
     * Subscribes to OrdersRepository.changeMarginMode(crypto, fiat, direction) and forwards the
     * single emitted error, or a blank one on stream failure.
     */
    public void transferFunds(String crypto, String fiat, String direction, TransferCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .changeMarginMode(crypto, fiat, direction)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<GenericError>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }

                        @Override
                        public void onNext(GenericError error) {
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }
                    }));
        }
    }

    /**
     * Deletes the account slot's stored keys (TradingRepository2.deleteApiKey). The callback gets
     * the emitted error, or a new GenericError on failure.
     */
    public void removeCredentials(String accountId, RemoveCredentialsCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // Although it goes through TradingRepository2 and not OrdersRepository, the
            // subscription joins the same composite, so release cancels it too.
            subscriptions.add(TradingRepository2.getInstance(context)
                    .deleteApiKey(accountId)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<GenericError>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError asyncError = new GenericError();
                            if (callback != null) {
                                callback.onResult(asyncError);
                            }
                        }

                        @Override
                        public void onNext(GenericError asyncError) {
                            if (callback != null) {
                                callback.onResult(asyncError);
                            }
                        }
                    }));
        }
    }

    /**
     * Subscribes to OrdersRepository.placeOrder with the three doubles and four strings in the
     * order received, and reports only the emitted error.
     */
    public void createOrder(double price, double size, double threshold, String exchange, String asset, String position, String leverage, CreateOrderCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context)
                    .placeOrder(price, size, threshold, exchange, asset, position, leverage)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber<GenericError>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A stream failure becomes a blank GenericError; the throwable is
                            // dropped.
                            GenericError error = new GenericError();
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }

                        @Override
                        public void onNext(GenericError error) {
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }
                    }));
        }
    }

    /**
     * Writes synchronously into the shared PositionCache; getPosition reads it back and
     * clearPositionCache empties it.
     */
    public void storePosition(OpenPositionResponse position) {
        PositionCache.getInstance(context).storePosition(position);
    }
}
