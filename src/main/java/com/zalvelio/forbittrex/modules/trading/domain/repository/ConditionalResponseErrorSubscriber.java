/*
 * Ends a futures order call whose response body reported failure. It takes the translated failure
 * message, or the original one when translation is null, empty or fails. The message is wrapped in
 * a GenericError and sent downstream in a pair with a null response, then completion follows.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class ConditionalResponseErrorSubscriber extends Subscriber {
    final String message;
    final FuturesOrderSubscriber subscriber;

    ConditionalResponseErrorSubscriber(FuturesOrderSubscriber subscriber, String message) {
        this.subscriber = subscriber;
        this.message = message;
    }

    public void handleMessage(String translatedMsg) {
        if (translatedMsg == null || translatedMsg.isEmpty()) {
            translatedMsg = this.message;
        }
        GenericError error = new GenericError();
        error.setMessage(translatedMsg);
        this.subscriber.downstream.onNext(new Pair(null, error));
        this.subscriber.downstream.onCompleted();
    }

    public void onCompleted() {
    }

    /**
     * A translation failure still produces an error result, using the untranslated text, so the
     * order call is finished.
     */
    public void onError(Throwable e) {
        GenericError apiError = new GenericError();
        apiError.setMessage(this.message);
        this.subscriber.downstream.onNext(new Pair(null, apiError));
        this.subscriber.downstream.onCompleted();
    }

    public void onNext(Object obj) {
        handleMessage((String) obj);
    }
}
