/*
 * First step of cancelling every open order. When subscribed, it fetches open orders through the
 * repository using the stored market, interval and refresh flag, then passes them to
 * OpenOrdersSubscriber. That subscriber later uses the stored credentials and account type for
 * each cancel.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import rx.Observable;
import rx.Subscriber;

class OpenOrdersFetcher
    implements rx.Observable.OnSubscribe
{
    final OrdersRepository repository;
    final String market;
    final String interval;
    final boolean refresh;
    final String apiKey;
    final String apiSecret;
    final String passphrase;
    final String accountType;

    OpenOrdersFetcher(OrdersRepository ordersrepository, String s, String s1, boolean flag, String s2, String s3, String s4, String s5)
    {
        repository = ordersrepository;
        market = s;
        interval = s1;
        refresh = flag;
        apiKey = s2;
        apiSecret = s3;
        passphrase = s4;
        accountType = s5;
    }

    @Override
    public void call(Object obj)
    {
        subscribeOpenOrders((Subscriber)obj);
    }

    public void subscribeOpenOrders(Subscriber subscriber)
    {
        // Only market, interval and refresh go into the fetch; the credentials and account type
        // are used only at the cancel stage.
        Observable observable = repository.fetchOrders(market, interval, refresh);
        if (observable != null)
        {
            observable.subscribe(new OpenOrdersSubscriber(this, subscriber));
        } else
        {
            subscriber.onError(null);
            subscriber.onCompleted();
            return;
        }
    }
}
