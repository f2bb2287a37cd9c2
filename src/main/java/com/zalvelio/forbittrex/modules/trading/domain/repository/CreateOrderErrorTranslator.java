/*
 * Turns the translation of an HTTP error message from CreateOrderSubscriber.onError into a failure
 * Pair of (null, GenericError) on the parent's downstream subscriber, then completes it. A
 * non-empty translated string is used as given. Otherwise, or when the translation stream errors,
 * the original message captured at construction is sent instead.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class CreateOrderErrorTranslator extends Subscriber {
    final String message;
    final CreateOrderSubscriber parent;
    CreateOrderErrorTranslator(CreateOrderSubscriber parent, String message) {
        this.parent = parent;
        this.message = message;
    }
    public void emitError(String translated) {
        // Fall back to the untranslated message
        if(translated == null || translated.isEmpty()) {
            translated = this.message;
        }
        GenericError error = new GenericError();
        error.setMessage(translated);
        // The null first slot marks failure and mirrors the (SellOrderResponse, null) success
        // shape used by CreateOrderSubscriber.
        parent.subscriber.onNext(new Pair(null, error));
        parent.subscriber.onCompleted();
    }
    /**
     * Left empty because emitError and onError already complete the parent's subscriber.
     */
    public void onCompleted() {
    }
    public void onError(Throwable throwable) {
        GenericError error = new GenericError();
        error.setMessage(this.message);
        parent.subscriber.onNext(new Pair(null, error));
        parent.subscriber.onCompleted();
    }
    public void onNext(Object value) {
        this.emitError(((String)value));
    }
}
