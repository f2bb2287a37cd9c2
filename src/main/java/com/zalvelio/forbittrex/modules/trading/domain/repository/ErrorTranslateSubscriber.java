/*
 * Turns a translated exchange error into the close-position result: the close-position
 * subscriber's downstream receives a Pair with a null response and a GenericError. The message is
 * the translation, or the original message when the translation is null or empty, or when
 * translating fails.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;

import rx.Subscriber;

class ErrorTranslateSubscriber extends Subscriber<String> {

    /**
     * Fallback text used when no usable translation arrives.
     */
    final String originalMessage;
    final ClosePositionOrderSubscriber parent;

    ErrorTranslateSubscriber(ClosePositionOrderSubscriber parent, String originalMessage)
    {
        this.parent = parent;
        this.originalMessage = originalMessage;
    }

    @Override
    public void onNext(String translation) {
        handleErrorMessage(translation);
    }

    @Override
    public void onError(Throwable throwable) {
        // A translation failure still produces a result, so the caller is not left waiting.
        GenericError error = new GenericError();
        error.setMessage(originalMessage);
        parent.subscriber.onNext(new Pair<ClosePositionResponse, GenericError>(null, error));
        parent.subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {}

    public void handleErrorMessage(String translation)
    {
        String msg;
        if (translation == null || translation.isEmpty()) {
            msg = originalMessage;
        } else {
            msg = translation;
        }

        GenericError error = new GenericError();
        error.setMessage(msg);

        parent.subscriber.onNext(new Pair<ClosePositionResponse, GenericError>(null, error));
        parent.subscriber.onCompleted();
    }
}
