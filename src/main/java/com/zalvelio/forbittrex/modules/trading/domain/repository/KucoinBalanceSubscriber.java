/*
 * Turns the EXCHANGE account reply into an APIKeyStatus using the parent's key id and label. Any
 * reply counts as a working key, and an error marks it as not working. Either way the status is
 * followed by completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;

import rx.Subscriber;

/**
 * EXCHANGE subscriber
 */
class KucoinBalanceSubscriber extends Subscriber<KUCBalanceResponse> {

    final ApiKeyStatusSubscribe parent;
    final Subscriber subscriber;

    KucoinBalanceSubscriber(ApiKeyStatusSubscribe parent, Subscriber subscriber)
    {
        this.parent = parent;
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(KUCBalanceResponse kucBalanceResponse) {
        handleBalance(kucBalanceResponse);
    }

    @Override
    public void onError(Throwable throwable) {
        subscriber.onNext(new APIKeyStatus(parent.keyId, parent.label, false));
        subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {}

    public void handleBalance(KUCBalanceResponse kucBalanceResponse)
    {
        // Only null is checked here; the balance contents are never inspected.
        Boolean resp = kucBalanceResponse != null;
        subscriber.onNext(new APIKeyStatus(parent.keyId, parent.label, resp));
        subscriber.onCompleted();
    }
}
