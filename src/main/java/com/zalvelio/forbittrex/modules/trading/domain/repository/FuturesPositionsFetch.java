/*
 * Starts a futures positions request for an Rx Observable: each subscription picks the market
 * type, resolves the API key, secret and passphrase, installs an exchange client on the shared
 * OrdersRepository, signs a GET for all positions and hands the response to PositionsSubscriber.
 * That subscriber reads the base and quote currencies back from this object and sends the
 * downstream subscriber a pair of position list or GenericError, then completes it. When the
 * market type is not a futures one and futures is not selected in the settings, the subscription
 * returns without emitting or completing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;

import rx.Observable;
import rx.Subscriber;

import settings.AppSettings;
import app.util.FormatUtils;

class FuturesPositionsFetch implements Observable.OnSubscribe {
    /**
     * Values captured at construction and read on each subscription; a null or empty market type
     * defers to the trading mode stored in AppSettings.
     */
    final String val$marketType;
    final APICredentials val$credentials;
    final String val$apiKey;
    final String val$secret;
    final String val$passphrase;
    final String val$baseCurrency;
    final String val$quoteCurrency;
    /**
     * Repository whose exchange client is replaced by every subscription through setExchangeApi,
     * so the request below goes through whichever client was set last.
     */
    final OrdersRepository this$0;

    FuturesPositionsFetch(OrdersRepository ordersRepository, String s, APICredentials aPICredentials, String s2, String s3, String s4, String s5, String s6) {
        this.this$0 = ordersRepository;
        this.val$marketType = s;
        this.val$credentials = aPICredentials;
        this.val$apiKey = s2;
        this.val$secret = s3;
        this.val$passphrase = s4;
        this.val$baseCurrency = s5;
        this.val$quoteCurrency = s6;
    }

    @Override
    public void call(Object object) {
        fetchPositions((Subscriber) object);
    }

    public void fetchPositions(Subscriber subscriber) {
        String marketType;
        if (this.val$marketType != null && !this.val$marketType.isEmpty()) {
            marketType = this.val$marketType;
        } else {
            marketType = AppSettings.getInstance(OrdersRepository.getAppContext(this.this$0)).getTradingMode();
        }
        if (marketType.equalsIgnoreCase("FUTURES") || marketType.equalsIgnoreCase("FUT_USDC")
                || AppSettings.getInstance(OrdersRepository.getAppContext(this.this$0)).isFuturesSelected()) {
            String s;
            String s2;
            String s3;
            // Explicit credentials win over the loose key strings and get a client built from
            // them; if none can be built, the subscriber gets a GenericError pair and a
            // completion.
            if (this.val$credentials != null) {
                s = this.val$credentials.getApiKey();
                s2 = this.val$credentials.getApiSecret();
                s3 = this.val$credentials.getPassphrase();
                OrdersRepository.setExchangeApi(this.this$0, this.this$0.createApiClient(this.val$credentials));
                if (OrdersRepository.getExchangeApi(this.this$0) == null) {
                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair(null, genericError));
                    subscriber.onCompleted();
                    return;
                }
            } else {
                OrdersRepository.setExchangeApi(this.this$0, this.this$0.selectApi(true));
                s = this.val$apiKey;
                s2 = this.val$secret;
                s3 = this.val$passphrase;
            }
            // With no API key from either source, the stored account credentials replace all three
            // values together; like every stored-key request they go through the active client.
            if (FormatUtils.isNullOrEmpty(s)) {
                APICredentials credentials = AppSettings.getInstance().getCredentials();
                if (credentials != null) {
                    s = credentials.getApiKey();
                    s2 = credentials.getApiSecret();
                    s3 = credentials.getPassphrase();
                    OrdersRepository.setExchangeApi(this.this$0, this.this$0.selectApi(true));
                    if (OrdersRepository.getExchangeApi(this.this$0) == null) {
                        GenericError genericError2 = new GenericError();
                        subscriber.onNext(new Pair(null, genericError2));
                        subscriber.onCompleted();
                        return;
                    }
                }
            }
            String serverTimestamp = this.this$0.getServerTimestamp();
            // FUT_USDC in any case selects USDC-FUTURES; FUTURES, or any mode let through only by
            // isFuturesSelected, falls back to USDT-FUTURES.
            String query = "?productType=" + (marketType.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES");
            // The signed text is timestamp, method, path and query with no host, e.g. the
            // timestamp followed by GET/api/v2/mix/position/all-position?productType=USDT-FUTURES.
            // It is keyed with the resolved secret, and the same timestamp is sent with the
            // request.
            String signature = OrdersRepository.signRequest(serverTimestamp + "GET/api/v2/mix/position/all-position" + query, s2);
            String str = "https://api.bitget.com/api/v2/mix/position/all-position" + query;
            Observable allPositions = OrdersRepository.getExchangeApi(this.this$0).getBitgetFuturesPositions(s, signature, serverTimestamp, s3, str);
            if (allPositions != null) {
                allPositions.subscribe(new PositionsSubscriber(this, subscriber, marketType));
            } else {
                subscriber.onError((Throwable) null);
            }
        }
    }
}
