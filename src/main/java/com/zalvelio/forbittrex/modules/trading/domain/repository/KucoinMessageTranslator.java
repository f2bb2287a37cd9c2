/*
 * Converts the translation of a non-success sell-order response's msg from
 * KucoinSellOrderSubscriber.handleResponse into a (null, GenericError) Pair for the parent's
 * subscriber, then completes it. The original message is used when the translation is empty or
 * null. It is also used when the translation stream reports an error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class KucoinMessageTranslator extends Subscriber {
    final String message;
    final KucoinSellOrderSubscriber parent;
    KucoinMessageTranslator(KucoinSellOrderSubscriber parent, String message) {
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
        // Writes straight to the parent's package-visible subscriber field, so this object ends
        // the order flow started by the parent.
        parent.subscriber.onNext(new Pair(null, error));
        parent.subscriber.onCompleted();
    }
    /**
     * Empty because completion is signalled in emitError and onError.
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
