/*
 * Handles the cancel-all response from CancelAllOrdersFetcher. For EXCHANGE or MARGIN, a
 * successful response sends an empty CancelAllOrdersResponse to the outer subscriber and completes
 * it. For any other mode, a second signed DELETE is sent for stop orders and its result goes to
 * CancelAllPlanOrdersSubscriber. A null or failed response, or any error, emits null without
 * completing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCCancelAllOrdersResponse;

import rx.Observable;
import rx.Subscriber;

class CancelAllOrdersSubscriber extends Subscriber
{
    final CancelAllOrdersFetcher fetcher;
    final Subscriber subscriber;
    /**
     * The resolved mode; the fetcher has already called equalsIgnoreCase on it, so it is not null
     * here.
     */
    final String tradeType;

    CancelAllOrdersSubscriber(CancelAllOrdersFetcher canceallordersfetcher, Subscriber subscriber1, String s)
    {
        super();
        fetcher = canceallordersfetcher;
        subscriber = subscriber1;
        tradeType = s;
    }

    public void handleCancelAllResponse(KUCCancelAllOrdersResponse kuccancelallordersresponse)
    {
        if (kuccancelallordersresponse != null && kuccancelallordersresponse.isSuccess())
        {
            // Every other mode, including an unrecognised one, takes the stop-order path below.
            if (tradeType.equalsIgnoreCase("EXCHANGE") || tradeType.equalsIgnoreCase("MARGIN"))
            {
                CancelAllOrdersResponse cancelallordersresponse = new CancelAllOrdersResponse();
                subscriber.onNext(cancelallordersresponse);
                subscriber.onCompleted();
                return;
            }
            // Futures: the stop orders have to be cancelled as well
            String s = fetcher.repository.getServerTimestamp();
            // The second request gets its own timestamp and signature instead of reusing those
            // from the first request.
            String s1 = OrdersRepository.signRequest((new StringBuilder()).append(s).append("DELETE/api/v1/stopOrders").toString(), fetcher.apiSecret);
            OrdersRepository.ExchangeApi exchangeApi = fetcher.repository.selectApi(true);
            Observable observable = exchangeApi.cancelAllKucoinOrders(fetcher.apiKey, s1, s, fetcher.passphrase, "https://api.bitget.com/api/v2/mix/order/place-plan-order");
            if (observable != null)
            {
                // The next stage reaches the original caller through this instance's subscriber
                // field.
                observable.subscribe(new CancelAllPlanOrdersSubscriber(this));
            } else
            {
                subscriber.onError(null);
                return;
            }
        } else
        {
            subscriber.onNext(null);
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
        // Errors become the same null emission as an unsuccessful response, so callers cannot tell
        // the two apart.
        subscriber.onNext(null);
    }

    @Override
    public void onNext(Object obj)
    {
        handleCancelAllResponse((KUCCancelAllOrdersResponse)obj);
    }
}
