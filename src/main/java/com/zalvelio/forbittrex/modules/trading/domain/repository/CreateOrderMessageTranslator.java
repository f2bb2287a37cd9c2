/*
 * Delivers the translated message of a non-success create-order response from
 * CreateOrderSubscriber.handleResponse as a (null, GenericError) Pair to the parent's subscriber,
 * then completes it. A null or empty translation, or a failing translation stream, falls back to
 * the untranslated message given at construction.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class CreateOrderMessageTranslator extends Subscriber {
    final String message;
    final CreateOrderSubscriber parent;
    CreateOrderMessageTranslator(CreateOrderSubscriber parent, String message) {
        this.parent = parent;
        this.message = message;
    }
    public void emitError(String translated) {
        // Null and empty translations take separate branches but end the same way, both falling
        // back to message.
        if(translated == null) {
            translated = this.message;
        }
        else if(translated.isEmpty()) {
            translated = this.message;
        }
        GenericError error = new GenericError();
        error.setMessage(translated);
        parent.subscriber.onNext(new Pair(null, error));
        parent.subscriber.onCompleted();
    }
    /**
     * Intentionally empty: completion of the parent's subscriber happens in emitError and onError.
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
