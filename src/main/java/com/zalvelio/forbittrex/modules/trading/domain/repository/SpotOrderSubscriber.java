/*
 * Turns the result of a spot create-order call into a Pair for the downstream subscriber: an order
 * response with a null error on success, or a null response with a GenericError on failure. A body
 * that reports failure is checked for timestamp and key markers before its message goes to
 * Translator and ResponseErrorTranslationSubscriber. HTTP errors go to ErrorTranslationSubscriber
 * unless rate limited, in which case RetryOrderTask places the order again with the same
 * downstream. On success, the client id is saved, tracking, sync and history services run when
 * their AppSettings flags allow, and a local order book entry is added.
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

class SpotOrderSubscriber extends Subscriber {
    /**
     * Receives the final Pair; ErrorTranslationSubscriber, ResponseErrorTranslationSubscriber and
     * RetryOrderTask all reach it through this field.
     */
    final Subscriber downstream;
    final String idPrefix;
    final String marketId;
    final PlaceOrderOnSubscribe owner;
    final String price;
    /**
     * The caller's client order id, kept apart from the exchange order id the server returns.
     */
    final String clientOrderId;
    final String orderTag;
    final String quantity;
    final String symbol;

    SpotOrderSubscriber(PlaceOrderOnSubscribe owner, Subscriber subscriber, String idPrefix, String symbol, String quantity, String price, String marketId, String clientOrderId, String orderTag) {
        this.owner = owner;
        this.downstream = subscriber;
        this.idPrefix = idPrefix;
        this.symbol = symbol;
        this.quantity = quantity;
        this.price = price;
        this.marketId = marketId;
        this.clientOrderId = clientOrderId;
        this.orderTag = orderTag;
    }

    public void handleResponse(BTGCreateOrderResponse response) {
        // The failure path covers a missing response, missing data or an unsuccessful flag.
        if (response == null || response.getData() == null || !response.isSuccess()) {
            String originalError = response.getMsg();
            if (originalError != null) {
                // "KC-API-TIMESTAMP" in the message yields a data error tagged " (nonce)", and
                // syncServerTime runs only after downstream has completed.
                if (originalError.contains("KC-API-TIMESTAMP")) {
                    GenericError genericError = new GenericError();
                    genericError.setMessage(OrdersRepository.getAppContext(this.owner.repository).getString(R.string.generic_data_error) + " (nonce)");
                    this.downstream.onNext(new Pair(null, genericError));
                    this.downstream.onCompleted();
                    this.owner.repository.syncServerTime();
                    return;
                }
                // Key, signature or passphrase markers map to the invalid API keys string without
                // translation.
                if (originalError.contains("KC-API-KEY") || originalError.contains("KC-API-SIGN") || originalError.contains("KC-API-PASSPHRASE")) {
                    GenericError genericError2 = new GenericError();
                    genericError2.setMessage(OrdersRepository.getAppContext(this.owner.repository).getString(R.string.settings_invalid_api_keys_error));
                    this.downstream.onNext(new Pair(null, genericError2));
                    this.downstream.onCompleted();
                    return;
                }
            }
            String token = AccountManager.getInstance(OrdersRepository.getAppContext(this.owner.repository)).getLanguageCode();
            // Remaining messages are translated from "en" into the account language; the
            // subscriber falls back to the untranslated text.
            Observable obs = Translator.getInstance(OrdersRepository.getAppContext(this.owner.repository)).translate(originalError, "en", token);
            if (obs != null) {
                obs.subscribe(new ResponseErrorTranslationSubscriber(this, originalError));
            }
            return;
        }
        AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).saveLastClientOrderId(this.clientOrderId);
        // The id shown to the caller is idPrefix plus the exchange id, so "S" and "77" give "S77";
        // this local shadows the clientOrderId field.
        String clientOrderId = this.idPrefix + response.getData().getOrderId();
        BuyOrderResponse buyOrderResponse = new BuyOrderResponse();
        buyOrderResponse.setOrderId(clientOrderId);
        AppsFlyerHelper.getInstance().setCustomerUserId(AppSettings.getInstance().getUserId());
        boolean isTrackingEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isTrackingEnabled();
        boolean isUserConsentOn = AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isUserConsentOn();
        // Managed consent replaces the AppSettings consent value with the ConsentSettings answer.
        if (AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isConsentManaged()) {
            isUserConsentOn = ConsentSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isConsentGranted();
        }
        boolean isFlagEnabled = AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isEventFlagEnabled();
        // Tracking, consent and the event flag must all be true to record the order event.
        if (isTrackingEnabled && isUserConsentOn && isFlagEnabled) {
            OrderEventTracker.getInstance(OrdersRepository.getAppContext(this.owner.repository)).trackOrder(this.owner.quoteCoin, this.clientOrderId, this.symbol, this.quantity, this.price, "buy", clientOrderId, this.marketId);
        }
        if (AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isTrackingEnabled() && AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isOrderSyncEnabled()) {
            TradingRepository2.getInstance(OrdersRepository.getAppContext(this.owner.repository)).syncOrder(response.getData().getOrderId(), this.marketId, this.symbol, this.owner.repository.activeSymbol, FormatUtils.truncateToSeven(this.symbol));
        }
        if (AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isOrderHistoryEnabled() && AppSettings.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isTrackingEnabled()) {
            String id;
            // A non-negative idLength records history under the client order id, a negative one
            // under the exchange id; the side passed is always "buy" here.
            if (this.owner.idLength >= 0) {
                id = this.clientOrderId;
            } else {
                id = response.getData().getOrderId();
            }
            OrderRecorder.getInstance(OrdersRepository.getAppContext(this.owner.repository)).recordOrder(id, this.symbol, this.marketId, "buy", this.owner.repository.activeSymbol, this.quantity, this.price, this.orderTag, this.owner.idLength);
        }
        try {
            // Value is quantity times price, so "2" at "1.5" gives 3.0. Parse errors skip the book
            // entry, and the success pair is still sent.
            double p = Double.valueOf(this.price).doubleValue();
            double v = Double.valueOf(this.quantity).doubleValue() * p;
            PlaceOrderOnSubscribe placeOrderOnSubscribe = this.owner;
            OrdersRepository.addOrderBookEntry(placeOrderOnSubscribe.repository, this.marketId, placeOrderOnSubscribe.quoteCoin, this.clientOrderId, p, v, "BUY");
        } catch (Exception e) {
        }
        // No client-to-exchange id mapping is saved before replying on this path.
        this.downstream.onNext(new Pair(buyOrderResponse, null));
        this.downstream.onCompleted();
    }

    /**
     * Empty; completion is sent together with each result.
     */
    public void onCompleted() {
    }

    /**
     * A device without a connection gets the connection_error text; connected non-HTTP errors
     * yield a GenericError with no message.
     */
    public void onError(Throwable e) {
        GenericError genericError = new GenericError();
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(this.owner.repository)).isConnected()) {
            if (e instanceof HttpException) {
                try {
                    // A missing "msg" or "code", or a non-JSON body, throws into the catch, which
                    // emits the empty GenericError.
                    String errorJsonResponse = ((HttpException) e).response().errorBody().string();
                    JSONObject obj = new JSONObject(errorJsonResponse);
                    String errorMsg = obj.getString("msg");
                    String error = obj.getString("code");
                    // Rate limited: retry the order after a short delay
                    if (error != null && error.equalsIgnoreCase("429000") && OrdersRepository.isConnectionHealthy(this.owner.repository)) {
                        OrdersRepository.pingSocket(this.owner.repository);
                        OrdersRepository.scheduleRetry(new RetryOrderTask(this), 2000);
                        return;
                    }
                    // Timestamp and key markers are not checked on this HTTP path; the message
                    // goes straight to translation, with ErrorTranslationSubscriber falling back
                    // to errorMsg.
                    String token = AccountManager.getInstance(OrdersRepository.getAppContext(this.owner.repository)).getLanguageCode();
                    Observable obs = Translator.getInstance(OrdersRepository.getAppContext(this.owner.repository)).translate(errorMsg, "en", token);
                    if (obs != null) {
                        obs.subscribe(new ErrorTranslationSubscriber(this, errorMsg));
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

    public void onNext(Object obj) {
        handleResponse((BTGCreateOrderResponse) obj);
    }
}
