/*
 * Ends a spot order call whose response body reported failure. The translated message becomes a
 * GenericError, or the original message when translation is null, empty or fails. It is sent
 * downstream in a pair with a null response, followed by completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class ResponseErrorTranslationSubscriber extends Subscriber {
    final String message;
    final SpotOrderSubscriber subscriber;

    ResponseErrorTranslationSubscriber(SpotOrderSubscriber subscriber, String message) {
        this.subscriber = subscriber;
        this.message = message;
    }

    public void handleMessage(String translatedMsg) {
        // Starts from the original message and replaces it only with a non-empty translation.
        String errorMsg = this.message;
        if (!(translatedMsg == null || translatedMsg.isEmpty())) {
            errorMsg = translatedMsg;
        }
        GenericError error = new GenericError();
        error.setMessage(errorMsg);
        this.subscriber.downstream.onNext(new Pair(null, error));
        this.subscriber.downstream.onCompleted();
    }

    public void onCompleted() {
    }

    /**
     * A failed translation still finishes the order call with the untranslated text.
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
