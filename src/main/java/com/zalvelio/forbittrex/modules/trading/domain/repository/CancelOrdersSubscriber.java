/*
 * Receives the zipped list of individual cancel results and reports one outcome to the original
 * subscriber of OpenOrdersSubscriber. If no response in the list carries an error, an empty
 * CancelAllOrdersResponse is sent. The first response with an error, or a null list, sends null. A
 * stream error sends a response carrying a GenericError and disposes the shared
 * CompositeSubscription. Each path then calls onCompleted on the outer subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;

import java.util.ArrayList;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

class CancelOrdersSubscriber extends Subscriber
{
    final OpenOrdersSubscriber parent;
    /**
     * The composite that holds this very subscription, so onError can tear down the zip it belongs
     * to.
     */
    final CompositeSubscription subscription;

    CancelOrdersSubscriber(OpenOrdersSubscriber openorderssubscriber, CompositeSubscription compositesubscription)
    {
        super();
        parent = openorderssubscriber;
        subscription = compositesubscription;
    }

    public void handleCancelOrders(ArrayList arraylist)
    {
        if (arraylist != null)
        {
            for (Object obj : arraylist)
            {
                CancelOrderResponse cancelorderresponse = (CancelOrderResponse)obj;
                // Stops at the first failing response; e.g. results [ok, error, ok] emit null
                // after checking two items.
                if (cancelorderresponse.getError() != null)
                {
                    parent.subscriber.onNext(null);
                    parent.subscriber.onCompleted();
                    return;
                }
            }

            // An empty list passes the loop and counts as success.
            CancelAllOrdersResponse cancelallordersresponse = new CancelAllOrdersResponse();
            parent.subscriber.onNext(cancelallordersresponse);
            parent.subscriber.onCompleted();
            return;
        } else
        {
            parent.subscriber.onNext(null);
            parent.subscriber.onCompleted();
            return;
        }
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable throwable)
    {
        CancelAllOrdersResponse cancelallordersresponse = new CancelAllOrdersResponse();
        cancelallordersresponse.setError(new GenericError());
        parent.subscriber.onNext(cancelallordersresponse);
        parent.subscriber.onCompleted();
        // The outer subscriber is notified and completed before the zip subscription is disposed.
        subscription.unsubscribe();
    }

    @Override
    public void onNext(Object obj)
    {
        handleCancelOrders((ArrayList)obj);
    }
}
