/*
 * Turns the FUTURES account-overview reply into an APIKeyStatus using the parent's key id and
 * label. A non-null reply means the key works, and an error means it does not. Each outcome emits
 * one status and then completes the downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;

import rx.Subscriber;

/**
 * FUTURES subscriber
 */
class KucoinFuturesBalanceSubscriber extends Subscriber<KUCFuturesBalanceResponse> {

    final ApiKeyStatusSubscribe parent;
    final Subscriber subscriber;

    KucoinFuturesBalanceSubscriber(ApiKeyStatusSubscribe parent, Subscriber subscriber)
    {
        this.parent = parent;
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(KUCFuturesBalanceResponse kucBalanceResponse) {
        handleFuturesBalance(kucBalanceResponse);
    }

    @Override
    public void onError(Throwable throwable) {
        subscriber.onNext(new APIKeyStatus(parent.keyId, parent.label, false));
        subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {}

    public void handleFuturesBalance(KUCFuturesBalanceResponse kucBalanceResponse)
    {
        // The key counts as valid whenever the reply is non-null; its fields are not read.
        Boolean resp = kucBalanceResponse != null;
        subscriber.onNext(new APIKeyStatus(parent.keyId, parent.label, resp));
        subscriber.onCompleted();
    }
}
