/*
 * Starts a cancel-all request for one trading mode when subscribed. The trade type comes from the
 * constructor or, when that is null or empty, from the stored trading mode. It picks both the
 * request URL and the path that is signed with the timestamp. The response goes to
 * CancelAllOrdersSubscriber, which also gets the resolved mode to decide whether stop orders must
 * be cancelled as well.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import rx.Observable;
import rx.Subscriber;

import settings.AppSettings;

class CancelAllOrdersFetcher
    implements rx.Observable.OnSubscribe
{
    final OrdersRepository repository;
    final String tradeType;
    final String apiSecret;
    final String apiKey;
    final String passphrase;

    /**
     * Parameters map in order to trade type, API secret, API key and passphrase.
     */
    CancelAllOrdersFetcher(OrdersRepository ordersrepository, String s, String s1, String s2, String s3)
    {
        repository = ordersrepository;
        tradeType = s;
        apiSecret = s1;
        apiKey = s2;
        passphrase = s3;
    }

    @Override
    public void call(Object obj)
    {
        subscribeCancelAll((Subscriber)obj);
    }

    public void subscribeCancelAll(Subscriber subscriber)
    {
        Object obj = tradeType;
        String s1;
        String s2;
        String s3;
        String s4;
        Observable observable;
        // Fall back to the stored trade type when none is given
        if (obj != null && !((String) (obj)).isEmpty())
        {
            obj = tradeType;
        } else
        {
            obj = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
        }
        s3 = repository.getServerTimestamp();
        // Matching ignores case, so "exchange" and "Exchange" both take the TRADE branch.
        if (((String) (obj)).equalsIgnoreCase("EXCHANGE"))
        {
            s1 = "https://api.bitget.com/api/v2/orders?tradeType=TRADE";
            s2 = "/api/v1/orders?tradeType=TRADE";
        } else
        if (((String) (obj)).equalsIgnoreCase("MARGIN"))
        {
            s1 = "https://api.bitget.com/api/v2/orders?tradeType=MARGIN_TRADE";
            s2 = "/api/v1/orders?tradeType=MARGIN_TRADE";
        } else
        if (((String) (obj)).equalsIgnoreCase("FUTURES"))
        {
            s1 = "https://api.bitget.com/api/v2/mix/order/place-order";
            s2 = "/api/v1/orders";
        } else
        {
            // An unrecognised mode leaves both strings empty, so the signed text is just the
            // timestamp followed by DELETE.
            s1 = "";
            s2 = "";
        }
        // The query string is part of the signed path, e.g. timestamp "1700" with MARGIN signs
        // "1700DELETE/api/v1/orders?tradeType=MARGIN_TRADE".
        s4 = OrdersRepository.signRequest((new StringBuilder()).append(s3).append("DELETE").append(s2).toString(), apiSecret);
        observable = repository.selectApi(true).cancelAllKucoinOrders(apiKey, s4, s3, passphrase, s1);
        if (observable != null)
        {
            // No subscribeOn or observeOn is applied here, unlike the key-info fetch.
            observable.subscribe(new CancelAllOrdersSubscriber(this, subscriber, ((String) (obj))));
        } else
        {
            // A missing observable is reported as an error carrying a null Throwable.
            subscriber.onError(null);
            return;
        }
    }
}
