/*
 * Turns the result of a futures create-order call into a Pair for the downstream subscriber: an
 * order response with a null error on success, or a null response with a GenericError on failure.
 * On success, handleResponse stores the client id, feeds tracking, sync and history services gated
 * by AppSettings flags, and adds a local order book entry. Failures in the body or over HTTP pass
 * through Translator and are finished by ConditionalResponseErrorSubscriber or
 * ConditionalErrorTranslationSubscriber, which write to this object's downstream. A rate-limited
 * HTTP error instead schedules ConditionalRetryOrderTask, which calls the owner's placeOrder again
 * with the same downstream.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGCreateOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;

import analytics.AppsFlyerHelper;

import network.NetworkMonitor;

import settings.AccountManager;
import settings.AppSettings;
import preferences.ConsentSettings;

import translation.Translator;

import app.util.FormatUtils;


import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

class FuturesOrderSubscriber extends Subscriber {
    /**
     * Receives the final Pair; the translation subscribers and the retry task reach it through
     * this field.
     */
    final Subscriber downstream;
    /**
     * Prepended to the exchange order id to form the id returned to the caller.
     */
    final String idPrefix;
    final String marketId;
    final PlaceOrderOnSubscribe owner;
    final String price;
    /**
     * Client-side order id supplied by the caller. It is used for the stored last id, tracking,
     * the order book entry and the id mapping, unlike the exchange id returned in the response.
     */
    final String clientOrderId;
    final String orderTag;
    final String positionSide;
    final String quantity;
    final String symbol;

    FuturesOrderSubscriber(PlaceOrderOnSubscribe owner, Subscriber subscriber, String idPrefix, String symbol, String quantity, String price, String marketId, String clientOrderId, String positionSide, String orderTag) {
        this.owner = owner;
        this.downstream = subscriber;
        this.idPrefix = idPrefix;
        this.symbol = symbol;
        this.quantity = quantity;
        this.price = price;
        this.marketId = marketId;
        this.clientOrderId = clientOrderId;
        this.positionSide = positionSide;
        this.orderTag = orderTag;
    }

    public void handleResponse(BTGCreateOrderResponse response) {
        // A missing response, missing data or an unsuccessful flag all take the failure path; only
        // a success with data reaches the bookkeeping and the success pair.
        if (response == null || response.getData() == null || !response.isSuccess()) {
            String originalError = response.getMsg();
            String token = AccountManager.getInstance(OrdersRepository.getAppContext(this.owner.repository)).getLanguageCode();
            // Translates the server message from "en" into the account's language code; the
            // subscriber falls back to the original text.
            Observable obs = Translator.getInstance(OrdersRepository.getAppContext(this.owner.repository)).translate(originalError, "en", token);
            if (obs != null) {
                obs.subscribe(new ConditionalResponseErrorSubscriber(this, originalError));
            }
        } else {
            AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).saveLastClientOrderId(this.clientOrderId);
            // This local clientOrderId shadows the field. It is idPrefix plus the exchange order
            // id, so prefix "F" and order id "123" give "F123", and it is what the caller
            // receives.
            String clientOrderId = this.idPrefix + response.getData().getOrderId();
            BuyOrderResponse buyOrderResponse = new BuyOrderResponse();
            buyOrderResponse.setOrderId(clientOrderId);
            AppsFlyerHelper.getInstance().setCustomerUserId(AppSettings.getInstance().getUserId());
            boolean isTrackingEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isTrackingEnabled();
            boolean isUserConsentOn = AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isUserConsentOn();
            // When consent is managed, ConsentSettings decides consent and overrides the
            // AppSettings value read just above.
            if (AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isConsentManaged()) {
                isUserConsentOn = ConsentSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isConsentGranted();
            }
            boolean isFlagEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isEventFlagEnabled();
            // Event tracking needs all three conditions: tracking enabled, consent on, and the
            // event flag set.
            if (isTrackingEnabled && isUserConsentOn && isFlagEnabled) {
                OrderEventTracker.getInstance(OrdersRepository.getAppContext(this.owner.repository)).trackOrder(this.owner.quoteCoin, this.clientOrderId, this.symbol, this.quantity, this.price, "buy", clientOrderId, this.marketId);
            }
            if (AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isTrackingEnabled() && AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isOrderSyncEnabled()) {
                TradingRepository2.getInstance(OrdersRepository.getAppContext(this.owner.repository)).syncOrder(response.getData().getOrderId(), this.marketId, this.symbol, this.owner.repository.activeSymbol, FormatUtils.truncateToSeven(this.symbol));
            }
            if (AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isOrderHistoryEnabled() && AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isTrackingEnabled()) {
                String id;
                // A non-negative idLength records history under the caller's client order id; a
                // negative one uses the exchange order id.
                if (this.owner.idLength >= 0) {
                    id = this.clientOrderId;
                } else {
                    id = response.getData().getOrderId();
                }
                OrderRecorder.getInstance(OrdersRepository.getAppContext(this.owner.repository)).recordOrder(id, this.symbol, this.marketId, this.positionSide, this.owner.repository.activeSymbol, this.quantity, this.price, this.orderTag, this.owner.idLength);
            }
            try {
                // Order value is quantity times price, so quantity "0.5" at price "20000" gives
                // 10000.0. A value that fails to parse skips the book entry, but the order is
                // still reported as placed.
                double p = Double.valueOf(this.price).doubleValue();
                double v = Double.valueOf(this.quantity).doubleValue() * p;
                PlaceOrderOnSubscribe placeOrderOnSubscribe = this.owner;
                OrdersRepository.addOrderBookEntry(placeOrderOnSubscribe.repository, this.marketId, placeOrderOnSubscribe.quoteCoin, this.clientOrderId, p, v, "BUY");
            } catch (Exception e) {
            }
            // The client-to-exchange id mapping is saved only when idLength is non-negative,
            // matching the id choice for history.
            if (this.owner.idLength >= 0) {
                AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).saveOrderIdMapping(this.clientOrderId, response.getData().getOrderId(), this.owner.idLength);
            }
            // The success pair carries the response and a null error; completion follows right
            // away.
            this.downstream.onNext(new Pair(buyOrderResponse, null));
            this.downstream.onCompleted();
        }
    }

    /**
     * Empty because completion is sent from handleResponse, onError or the translation
     * subscribers.
     */
    public void onCompleted() {
    }

    /**
     * Without a network connection, the error gets the connection_error text. When connected, only
     * an HttpException is examined; any other throwable yields a GenericError with no message set.
     */
    public void onError(Throwable e) {
        GenericError genericError = new GenericError();
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isConnected()) {
            if (e instanceof HttpException) {
                try {
                    // Reads the error body as JSON. A missing "msg" or "code" key, or an
                    // unparsable body, throws into the catch below, which emits the still-empty
                    // GenericError.
                    String errorJsonResponse = ((HttpException) e).response().errorBody().string();
                    JSONObject obj = new JSONObject(errorJsonResponse);
                    String errorMsg = obj.getString("msg");
                    String error = obj.getString("code");
                    // Rate limited: retry the order after a short delay
                    if (error != null && error.equalsIgnoreCase("429000") && OrdersRepository.isConnectionHealthy(this.owner.repository)) {
                        // Code "429000" while the repository reports a healthy connection pings
                        // the socket and schedules a retry after a delay of 2000. It returns
                        // without emitting, so downstream stays open for the retried call.
                        OrdersRepository.pingSocket(this.owner.repository);
                        OrdersRepository.scheduleRetry(new ConditionalRetryOrderTask(this), 2000);
                        return;
                    }
                    if (errorMsg != null) {
                        // A message containing "KC-API-TIMESTAMP" reports a data error tagged "
                        // (nonce)", and syncServerTime runs after downstream has completed.
                        if (errorMsg.contains("KC-API-TIMESTAMP")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.owner.repository).getString(R.string.generic_data_error) + " (nonce)");
                            this.downstream.onNext(new Pair(null, genericError));
                            this.downstream.onCompleted();
                            this.owner.repository.syncServerTime();
                            return;
                        } else if (errorMsg.contains("KC-API-KEY") || errorMsg.contains("KC-API-SIGN") || errorMsg.contains("KC-API-PASSPHRASE")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.owner.repository).getString(R.string.settings_invalid_api_keys_error));
                            this.downstream.onNext(new Pair(null, genericError));
                            this.downstream.onCompleted();
                            return;
                        }
                    }
                    // Other HTTP errors are translated and finished by
                    // ConditionalErrorTranslationSubscriber, which falls back to errorMsg.
                    String token = AccountManager.getInstance(OrdersRepository.getAppContext(this.owner.repository)).getLanguageCode();
                    Observable obs = Translator.getInstance(OrdersRepository.getAppContext(this.owner.repository)).translate(errorMsg, "en", token);
                    if (obs != null) {
                        obs.subscribe(new ConditionalErrorTranslationSubscriber(this, errorMsg));
                    }
                } catch (Exception pe) {
                    this.downstream.onNext(new Pair(null, genericError));
                    this.downstream.onCompleted();
                }
            } else {
                this.downstream.onNext(new Pair(null, genericError));
                this.downstream.onCompleted();
            }
        } else {
            genericError.setMessage(OrdersRepository.getAppContext(this.owner.repository).getString(R.string.connection_error));
            this.downstream.onNext(new Pair(null, genericError));
            this.downstream.onCompleted();
        }
    }

    /**
     * Each emitted item is cast to BTGCreateOrderResponse before handling.
     */
    public void onNext(Object obj) {
        handleResponse((BTGCreateOrderResponse) obj);
    }
}
