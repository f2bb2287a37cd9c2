/*
 * Handles the sell-order response of KUCSellOrderResponse and reports to the wrapped subscriber as
 * (SellOrderResponse, null) or (null, GenericError), completing it afterwards. On success it saves
 * the client order id, tracks the event, optionally logs and syncs, records an order book entry,
 * and for a colorIndex of 0 or more stores an orderKey-to-exchange-id mapping. Failure messages go
 * through Translator, and the translator subscribers emit the final error via the subscriber
 * field. A rate-limit code hands this subscriber to a RateLimitRetryTask, which re-places the
 * order through placement after 2000 ms.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import analytics.Tracker;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSellOrderResponse;


import network.NetworkMonitor;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import settings.AccountManager;
import settings.AppSettings;
import preferences.ConsentSettings;

import translation.Translator;

class KucoinSellOrderSubscriber extends Subscriber {
    final String market;
    final OrderPlacement placement;
    final String quantity;
    final String index;
    final String price;
    final String triggerPrice;
    final String orderIdPrefix;
    final String orderKey;
    /**
     * Downstream receiver of the result Pair, shared with the translator subscribers and
     * RateLimitRetryTask, which passes it to placeOrder.
     */
    final Subscriber subscriber;
    final String symbol;
    KucoinSellOrderSubscriber(OrderPlacement placement, Subscriber subscriber, String orderIdPrefix, String symbol, String quantity, String price, String market, String orderKey, String triggerPrice, String index) {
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
     * Success needs non-null data and isSuccess() to be true; every other response goes to the
     * translated-message path at the end.
     */
    public void handleResponse(KUCSellOrderResponse response) {
        if(response != null) {
            if(response.getData() != null) {
                if(response.isSuccess()) {
                    AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).saveLastClientOrderId(this.orderKey);
                    // The reported id is orderIdPrefix plus the exchange id, e.g. "K-" and "987"
                    // give "K-987".
                    String orderId = new StringBuilder().append(this.orderIdPrefix).append(response.getData().getOrderId()).toString();
                    SellOrderResponse sellResponse = new SellOrderResponse();
                    sellResponse.setOrderId(orderId);
                    Tracker.getInstance().track(AppSettings.getInstance().getTrackingId());
                    boolean orderLogEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isOrderLogEnabled();
                    boolean logEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isGlobalLogEnabled();
                    // With account settings in use, the consent flag replaces the global log flag
                    // instead of being combined with it.
                    if(AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isUseAccountSettings()) {
                        logEnabled = ConsentSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isConsentGranted();
                    }
                    boolean syncEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isSyncEnabled();
                    // Local logging needs order logging, the effective log flag and sync all
                    // enabled.
                    if(orderLogEnabled && logEnabled) {
                        if(syncEnabled) {
                            OrderLogger.from(OrdersRepository.getAppContext(placement.repository)).logOrder(placement.currency, this.orderKey, this.symbol, this.quantity, this.price, "sell", orderId, this.market);
                        }
                    }
                    // Sync is gated by isSyncAllowed plus order logging and ignores the consent
                    // flag.
                    if(AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isSyncAllowed() && AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).isOrderLogEnabled()) {
                        String syncOrderId = response.getData().getOrderId();
                        // A colorIndex of 0 or more syncs under the client orderKey; a negative
                        // one syncs under the exchange id.
                        if(this.placement.colorIndex >= 0) {
                            syncOrderId = this.orderKey;
                        }
                        OrderSyncer.from(OrdersRepository.getAppContext(this.placement.repository)).syncOrder(syncOrderId, this.symbol, this.market, this.triggerPrice, this.placement.operationMode, this.quantity, this.price, this.index, this.placement.colorIndex);
                    }
                    // For example, price "2" and quantity "3" give priceValue 2.0 and total 6.0; a
                    // parse failure skips only the order book entry.
                    try {
                        double priceValue = Double.valueOf(this.price).doubleValue();
                        double total = priceValue * Double.valueOf(this.quantity).doubleValue();
                        OrdersRepository.addOrderBookEntry(placement.repository, this.market, placement.currency, this.orderKey, priceValue, total, "SELL");
                    }
                    catch(Exception e) {
                    }
                    // For a colorIndex of 0 or more, the orderKey-to-exchange-id mapping is saved
                    // together with that index.
                    if(this.placement.colorIndex >= 0) {
                        String placedOrderId = response.getData().getOrderId();
                        AppSettings.getInstance(OrdersRepository.getAppContext(placement.repository)).saveOrderIdMapping(this.orderKey, placedOrderId, this.placement.colorIndex);
                    }
                    this.subscriber.onNext(new Pair(sellResponse, null));
                    this.subscriber.onCompleted();
                    return;
                }
            }
        }
        // Reached when data is null or isSuccess() is false; msg is translated from "en" into the
        // account language.
        String msg = response.getMsg();
        String region = AccountManager.getInstance(OrdersRepository.getAppContext(placement.repository)).getLanguageCode();
        Observable<String> translation = Translator.getInstance(OrdersRepository.getAppContext(placement.repository)).translate(msg, "en", region);
        if(translation != null) {
            translation.subscribe(new KucoinMessageTranslator(this, msg));
        }
    }
    public void onCompleted() {
    }
    /**
     * Offline failures get the connection-error text; online failures are sorted by exception type
     * and error body.
     */
    public void onError(Throwable throwable) {
        GenericError error = new GenericError();
        if(NetworkMonitor.getInstance(OrdersRepository.getAppContext(placement.repository)).isConnected()) {
            // A non-HTTP failure while online gets a GenericError with no message.
            if(!(throwable instanceof HttpException)) {
                subscriber.onNext(new Pair(null, error));
                subscriber.onCompleted();
            }
            else {
                try {
                    HttpException httpException = ((HttpException)throwable);
                    // A body without "msg" or "code" makes getString throw, leading to the catch
                    // below.
                    JSONObject body = new JSONObject(httpException.response().errorBody().string());
                    String msg = body.getString("msg");
                    String code = body.getString("code");
                    // Rate limited: retry after a short delay
                    if(code != null && code.equalsIgnoreCase("429000") && OrdersRepository.isConnectionHealthy(placement.repository)) {
                        OrdersRepository.pingSocket(placement.repository);
                        // Nothing is emitted now, so subscriber stays open until
                        // RateLimitRetryTask places the order again.
                        OrdersRepository.scheduleRetry(new RateLimitRetryTask(this), 2000);
                        return;
                    }
                    // Unlike CreateOrderSubscriber, a timestamp complaint is grouped with the key
                    // errors here and triggers no server time sync.
                    if(msg != null && (msg.contains("KC-API-KEY") || msg.contains("KC-API-SIGN") || msg.contains("KC-API-TIMESTAMP") || msg.contains("KC-API-PASSPHRASE"))) {
                        error = new GenericError();
                        error.setMessage(OrdersRepository.getAppContext(placement.repository).getString(R.string.settings_invalid_api_keys_error));
                        subscriber.onNext(new Pair(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                    String region = AccountManager.getInstance(OrdersRepository.getAppContext(placement.repository)).getLanguageCode();
                    // When the translator returns null, this path emits nothing.
                    Observable<String> translation = Translator.getInstance(OrdersRepository.getAppContext(placement.repository)).translate(msg, "en", region);
                    if(translation != null) {
                        translation.subscribe(new KucoinErrorTranslator(this, msg));
                        return;
                    }
                }
                catch(Exception e) {
                    subscriber.onNext(new Pair(null, error));
                    subscriber.onCompleted();
                    return;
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
        // The cast requires a KUCSellOrderResponse; any other type throws ClassCastException.
        this.handleResponse(((KUCSellOrderResponse)value));
    }
}
