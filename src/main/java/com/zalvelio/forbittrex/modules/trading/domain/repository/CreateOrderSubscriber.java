/*
 * Receives the create-order response for one sell order and reports it to the wrapped subscriber
 * as (SellOrderResponse, null) on success or (null, GenericError) on failure, then completes that
 * subscriber. On success it saves the client order id, tracks the event, and may log, sync and add
 * an order book entry, depending on settings. Failure messages from a non-success body or an HTTP
 * error body are passed through Translator. The translator subscribers then emit the result
 * through this object's subscriber field. A rate-limit code instead hands this subscriber to a
 * RetryTimerTask scheduled after 2000 ms.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import analytics.Tracker;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGCreateOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;


import network.NetworkMonitor;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import settings.AccountManager;
import settings.AppSettings;
import preferences.ConsentSettings;

import translation.Translator;

class CreateOrderSubscriber extends Subscriber {
    final String market;
    final OrderPlacement placement;
    final String quantity;
    final String index;
    final String orderKey;
    final String price;
    final String triggerPrice;
    /**
     * Prepended to the exchange order id, e.g. prefix "B-" and id "123" give the reported id
     * "B-123".
     */
    final String orderIdPrefix;
    /**
     * Downstream receiver of the result Pair; the translator subscribers write to it directly
     * through this package-visible field.
     */
    final Subscriber subscriber;
    final String symbol;
    CreateOrderSubscriber(OrderPlacement placement, Subscriber subscriber, String orderIdPrefix, String symbol, String quantity, String price, String market, String orderKey, String triggerPrice, String index) {
        this.placement = placement;
        this.subscriber = subscriber;
        this.orderIdPrefix = orderIdPrefix;
        this.symbol = symbol;
        this.quantity = quantity;
        this.price = price;
        this.market = market;
        this.orderKey = orderKey;
        this.triggerPrice = triggerPrice;
        this.index = index;
    }
    /**
     * Success requires non-null data and isSuccess() to be true; any other response falls through
     * to the translated-message path at the end.
     */
    public void handleResponse(BTGCreateOrderResponse response) {
        if(response != null) {
            if(response.getData() != null) {
                if(response.isSuccess()) {
                    // Persists orderKey as the last client order id as soon as the order is
                    // confirmed.
                    AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).saveLastClientOrderId(this.orderKey);
                    String orderId = new StringBuilder().append(this.orderIdPrefix).append(response.getData().getOrderId()).toString();
                    SellOrderResponse sellResponse = new SellOrderResponse();
                    sellResponse.setOrderId(orderId);
                    Tracker.getInstance().track(AppSettings.getInstance().getTrackingId());
                    boolean orderLogEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isOrderLogEnabled();
                    boolean logEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isGlobalLogEnabled();
                    // When account settings are in use, the consent flag replaces the global log
                    // flag outright rather than being combined with it.
                    if(AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isUseAccountSettings()) {
                        logEnabled = ConsentSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isConsentGranted();
                    }
                    boolean syncEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isSyncEnabled();
                    // The order is written to the local log only when order logging, the effective
                    // log flag and sync are all enabled.
                    if(orderLogEnabled && logEnabled) {
                        if(syncEnabled) {
                            OrderLogger.from(OrdersRepository.getAppContext(placement.repository)).logOrder(placement.currency, this.orderKey, this.symbol, this.quantity, this.price, "sell", orderId, this.market);
                        }
                    }
                    // Syncing has its own gate, isSyncAllowed plus order logging, and ignores the
                    // consent flag above.
                    if(AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isSyncAllowed() && AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isOrderLogEnabled()) {
                        String syncOrderId = response.getData().getOrderId();
                        // A colorIndex of 0 or more makes the sync use the client orderKey instead
                        // of the exchange order id; a negative index keeps the exchange id.
                        if(this.placement.colorIndex >= 0) {
                            syncOrderId = this.orderKey;
                        }
                        OrderSyncer.from(OrdersRepository.getAppContext(this.placement.repository)).syncOrder(syncOrderId, this.symbol, this.market, this.triggerPrice, this.placement.operationMode, this.quantity, this.price, this.index, this.placement.colorIndex);
                    }
                    // Price and quantity arrive as strings, e.g. "0.5" and "10" give priceValue
                    // 0.5 and total 5.0; a value that cannot be parsed skips only the order book
                    // entry and leaves the success result below unchanged.
                    try {
                        double priceValue = Double.valueOf(this.price).doubleValue();
                        double total = priceValue * Double.valueOf(this.quantity).doubleValue();
                        OrdersRepository.addOrderBookEntry(placement.repository, this.market, placement.currency, this.orderKey, priceValue, total, "SELL");
                    }
                    catch(Exception e) {
                    }
                    // Success Pair: the response in the first slot and a null error in the second.
                    this.subscriber.onNext(new Pair(sellResponse, null));
                    this.subscriber.onCompleted();
                    return;
                }
            }
        }
        // Reached when data is null or isSuccess() is false; the body's msg is translated from
        // "en" into the account's language code.
        String msg = response.getMsg();
        String region = AccountManager.getInstance(OrdersRepository.getAppContext(placement.repository)).getLanguageCode();
        Observable<String> translation = Translator.getInstance(OrdersRepository.getAppContext(placement.repository)).translate(msg, "en", region);
        // When the translator returns null, this path emits nothing to subscriber.
        if(translation != null) {
            translation.subscribe(new CreateOrderMessageTranslator(this, msg));
        }
    }
    public void onCompleted() {
    }
    /**
     * Connectivity is checked first: offline gives the connection-error text, while online
     * failures are classified by type and response body.
     */
    public void onError(Throwable throwable) {
        GenericError error = new GenericError();
        if(NetworkMonitor.getInstance(OrdersRepository.getAppContext(placement.repository)).isConnected()) {
            // A non-HTTP failure while online gets a GenericError with no message set.
            if(!(throwable instanceof HttpException)) {
                subscriber.onNext(new Pair(null, error));
                subscriber.onCompleted();
            }
            else {
                try {
                    HttpException httpException = ((HttpException)throwable);
                    // The error body is parsed as JSON; a missing "msg" or "code" key makes
                    // getString throw, which lands in the catch below.
                    JSONObject body = new JSONObject(httpException.response().errorBody().string());
                    String msg = body.getString("msg");
                    String code = body.getString("code");
                    // Rate limited: retry after a short delay
                    if(code != null && code.equalsIgnoreCase("429000") && OrdersRepository.isConnectionHealthy(placement.repository)) {
                        OrdersRepository.pingSocket(placement.repository);
                        // No result is emitted here, so subscriber stays open and this subscriber,
                        // with its order parameters, is passed to the retry task.
                        OrdersRepository.scheduleRetry(new RetryTimerTask(this), 2000);
                        return;
                    }
                    if(msg != null) {
                        // A KC-API-TIMESTAMP message is reported as a data error suffixed "
                        // (nonce)", and syncServerTime runs only after the error has been
                        // delivered.
                        if(msg.contains("KC-API-TIMESTAMP")) {
                            GenericError nonceError = new GenericError();
                            String dataError = OrdersRepository.getAppContext(placement.repository).getString(R.string.generic_data_error);
                            nonceError.setMessage(dataError + " (nonce)");
                            subscriber.onNext(new Pair(null, nonceError));
                            subscriber.onCompleted();
                            placement.repository.syncServerTime();
                            return;
                        }
                        // Key, signature and passphrase complaints map to the invalid-API-keys
                        // message and skip translation.
                        if(msg.contains("KC-API-KEY") || msg.contains("KC-API-SIGN") || msg.contains("KC-API-PASSPHRASE")) {
                            GenericError keysError = new GenericError();
                            String keysMessage = OrdersRepository.getAppContext(placement.repository).getString(R.string.settings_invalid_api_keys_error);
                            keysError.setMessage(keysMessage);
                            subscriber.onNext(new Pair(null, keysError));
                            subscriber.onCompleted();
                            return;
                        }
                    }

                    // Any other message is translated, and CreateOrderErrorTranslator falls back
                    // to the raw msg when the translation is empty or fails.
                    String region = AccountManager.getInstance(OrdersRepository.getAppContext(placement.repository)).getLanguageCode();
                    Observable<String> translation = Translator.getInstance(OrdersRepository.getAppContext(placement.repository)).translate(msg, "en", region);
                    if(translation != null) {
                        translation.subscribe(new CreateOrderErrorTranslator(this, msg));
                    }
                }
                catch(Exception e) {
                    subscriber.onNext(new Pair(null, error));
                    subscriber.onCompleted();
                }
            }
        }
        else {
            error.setMessage(OrdersRepository.getAppContext(placement.repository).getString(R.string.connection_error));
            subscriber.onNext(new Pair(null, error));
            subscriber.onCompleted();
        }
    }
    public void onNext(Object value) {
        // Each emitted value must be a BTGCreateOrderResponse; any other type throws
        // ClassCastException at this cast.
        this.handleResponse(((BTGCreateOrderResponse)value));
    }
}
