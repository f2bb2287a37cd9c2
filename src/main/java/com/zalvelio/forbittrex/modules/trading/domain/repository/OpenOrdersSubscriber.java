/*
 * Turns the fetched open orders into one cancel request per order and waits for all of them. A
 * null pair or list emits null. An empty list emits an empty CancelAllOrdersResponse at once.
 * Otherwise the cancel observables are zipped, run on the IO scheduler and observed on the main
 * thread. CancelOrderZipper builds the result list and CancelOrdersSubscriber reports the final
 * outcome.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

class OpenOrdersSubscriber extends Subscriber
{
    final OpenOrdersFetcher fetcher;
    final Subscriber subscriber;

    OpenOrdersSubscriber(OpenOrdersFetcher openordersfetcher, Subscriber subscriber1)
    {
        super();
        fetcher = openordersfetcher;
        subscriber = subscriber1;
    }

    public void handleOpenOrders(Pair pair)
    {
        if (pair == null || pair.first == null)
        {
            subscriber.onNext(null);
            subscriber.onCompleted();
            return;
        }
        // The pair's first element is treated as a list of OpenOrderResponse; the second element
        // is not read.
        if (((ArrayList)pair.first).isEmpty())
        {
            subscriber.onNext(new CancelAllOrdersResponse());
            subscriber.onCompleted();
            return;
        }
        CompositeSubscription subscription = new CompositeSubscription();
        ArrayList arraylist = new ArrayList();
        int i = 0;
        for (Object obj : (ArrayList)pair.first)
        {
            OpenOrderResponse openorderresponse = (OpenOrderResponse)obj;
            String s = openorderresponse.getTradingMarket();
            String s1 = openorderresponse.getExchange();
            // Cancel requests are spaced 200 ms apart
            arraylist.add(fetcher.repository.cancelOrder(s, s1, openorderresponse.getOrderUuid(), openorderresponse.isBuy(), fetcher.accountType, fetcher.apiKey, fetcher.apiSecret, fetcher.passphrase, "").delaySubscription(i * 200, TimeUnit.MILLISECONDS));
            i++;
        }
        // zip emits only after every cancel has emitted, and an error from any cancel ends the zip
        // in CancelOrdersSubscriber.onError. The composite is passed in so that subscriber can
        // dispose of itself.
        subscription.add(Observable.zip(arraylist, new CancelOrderZipper(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CancelOrdersSubscriber(this, subscription)));
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable throwable)
    {
        // A failure while fetching the orders emits null and completes, with no cancels attempted.
        subscriber.onNext(null);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object obj)
    {
        handleOpenOrders((Pair)obj);
    }
}
