/*
 * Finishes a futures order call after its HTTP error message has been through translation. The
 * translated text becomes the message of a GenericError. If translation is empty or errors, the
 * original message is used instead. The error is sent to the order's downstream as a pair with no
 * response, followed by completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class ConditionalErrorTranslationSubscriber extends Subscriber {
    final String message;
    final FuturesOrderSubscriber subscriber;

    ConditionalErrorTranslationSubscriber(FuturesOrderSubscriber subscriber, String message) {
        this.subscriber = subscriber;
        this.message = message;
    }

    /**
     * A null or empty translation falls back to the message captured at construction.
     */
    public void handleMessage(String translation) {
        if (translation == null || translation.isEmpty()) {
            translation = this.message;
        }
        GenericError genericError = new GenericError();
        genericError.setMessage(translation);
        this.subscriber.downstream.onNext(new Pair(null, genericError));
        this.subscriber.downstream.onCompleted();
    }

    /**
     * Left empty because handleMessage and onError already complete the downstream themselves.
     */
    public void onCompleted() {
    }

    public void onError(Throwable e) {
        GenericError genericError = new GenericError();
        genericError.setMessage(this.message);
        this.subscriber.downstream.onNext(new Pair(null, genericError));
        this.subscriber.downstream.onCompleted();
    }

    public void onNext(Object obj) {
        handleMessage((String) obj);
    }
}
