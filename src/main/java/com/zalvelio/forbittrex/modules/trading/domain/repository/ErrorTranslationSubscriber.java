/*
 * Completes a spot order call once its HTTP error message has been translated. It emits a
 * GenericError holding the translation, or the original message when the translation is null,
 * empty or fails. The error goes out as a pair with a null response, then completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class ErrorTranslationSubscriber extends Subscriber {
    final String message;
    final SpotOrderSubscriber subscriber;

    ErrorTranslationSubscriber(SpotOrderSubscriber subscriber, String message) {
        this.subscriber = subscriber;
        this.message = message;
    }

    /**
     * The fallback keeps a blank translation from becoming an empty error message.
     */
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
