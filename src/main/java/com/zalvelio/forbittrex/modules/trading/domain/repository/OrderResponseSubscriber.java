/*
 * Turns the text reply of an order request into a GenericError pair for the downstream subscriber
 * held by positionsSubscriber, then completes that subscriber. A non-empty reply becomes the error
 * message unchanged; a null or empty reply uses fallbackMessage instead.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class OrderResponseSubscriber extends Subscriber {
    final PositionsSubscriber positionsSubscriber;
    final String fallbackMessage;

    OrderResponseSubscriber(PositionsSubscriber positionsSubscriber, String fallbackMessage) {
        this.positionsSubscriber = positionsSubscriber;
        this.fallbackMessage = fallbackMessage;
    }

    public void handleResponse(String response) {
        String message = response != null && !response.isEmpty() ? response : fallbackMessage;
        GenericError error = new GenericError();
        error.setMessage(message);
        positionsSubscriber.val$subscriber.onNext(new Pair<>(null, error));
        positionsSubscriber.val$subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // The throwable's details are dropped; only fallbackMessage reaches the caller.
        GenericError error = new GenericError();
        error.setMessage(fallbackMessage);
        positionsSubscriber.val$subscriber.onNext(new Pair<>(null, error));
        positionsSubscriber.val$subscriber.onCompleted();
    }

    @Override
    public void onNext(Object value) {
        handleResponse((String) value);
    }
}
