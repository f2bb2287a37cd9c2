/*
 * Maps a BTGTickerResponse from fetchTicker into a Pair of TickerResponse and GenericError, then
 * completes the outer subscriber. A valid ticker updates the last price in MarketStatsStore. It is
 * also cached with its fetch time when the repository's maps exist. Apart from the first SSL
 * handshake failure, which reconnects and fetches again, each outcome emits exactly once. Each
 * path clears the socket token. The logic matches TickerFallbackSubscriber but keeps its own retry
 * set.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import app.proxy.HttpClientFactory;
import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import rx.Subscriber;

import app.util.FormatUtils;
import app.util.MarketStatsStore;

import settings.AccountManager;

class TickerSubscriber extends Subscriber
{
    /**
     * One retry per outer subscriber for this class; entries drop once a subscriber is no longer
     * referenced.
     */
    private static final Set<Subscriber> retriedSubscribers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));
    final TickerSubscribe tickerSubscribe;
    final Subscriber subscriber;
    final String market;
    final String suffix;

    TickerSubscriber(TickerSubscribe tickersubscribe, Subscriber subscriber1, String s, String s1)
    {
        super();
        tickerSubscribe = tickersubscribe;
        subscriber = subscriber1;
        market = s;
        suffix = s1;
    }

    public void handleTickerResponse(BTGTickerResponse btgtickerresponse)
    {
        TickerResponse tickerresponse;
        GenericError genericerror;
        // The checks run in this order so a missing ticker is caught before it is dereferenced; a
        // success flag alone is not enough.
        if (btgtickerresponse != null && btgtickerresponse.getFirstTicker() != null && btgtickerresponse.isSuccess())
        {
            // The last price is stored under the market and the TickerSubscribe symbol, parsed
            // with parseDoubleSafe.
            MarketStatsStore.updateLastPrice(market, FormatUtils.parseDoubleSafe(btgtickerresponse.getFirstTicker().getLastPr()), tickerSubscribe.symbol);
            tickerresponse = new TickerResponse();
            // These conversions throw NumberFormatException on text that is not a number.
            tickerresponse.setAsk(Double.valueOf(btgtickerresponse.getFirstTicker().getAskPr()));
            tickerresponse.setBid(Double.valueOf(btgtickerresponse.getFirstTicker().getBidPr()));
            tickerresponse.setLast(Double.valueOf(btgtickerresponse.getFirstTicker().getLastPr()));
            // Cache the ticker together with the time it was fetched (seconds)
            if (OrdersRepository.getBids2(tickerSubscribe.repository) != null && OrdersRepository.getAsks2(tickerSubscribe.repository) != null)
            {
                String s = (new StringBuilder()).append(market).append(suffix).toString();
                // Seconds since the epoch, e.g. 12345678 ms becomes 12345.
                long l = System.currentTimeMillis() / 1000L;
                OrdersRepository.getBids2(tickerSubscribe.repository).put(s, Long.valueOf(l));
                OrdersRepository.getAsks2(tickerSubscribe.repository).put(s, tickerresponse);
            }
            genericerror = null;
        } else
        {
            genericerror = new GenericError();
            tickerresponse = null;
        }
        // The ticker half is set on success and the error half on failure, never both.
        Pair pair = new Pair(tickerresponse, genericerror);
        subscriber.onNext(pair);
        subscriber.onCompleted();
        // The token is cleared after notification, on both success and failure.
        OrdersRepository.setSocketToken(tickerSubscribe.repository, null);
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable throwable)
    {
        // A first SSL handshake failure emits nothing here; account keys are cleared, connections
        // rebuilt, and the ticker fetched again once for the same subscriber.
        if (throwable instanceof SSLHandshakeException && retriedSubscribers.add(subscriber))
        {
            // Reset the connection and retry the request
            HttpClientFactory.getInstance().reset();
            OrdersRepository.reconnectAll(tickerSubscribe.repository);
            OrdersRepository.setSocketToken(tickerSubscribe.repository, null);
            // fetchTicker gets the outer subscriber, which is already in the set, so a second
            // handshake failure falls through to the error branch.
            tickerSubscribe.fetchTicker(subscriber);
            return;
        } else
        {
            // Emits a null ticker with an empty GenericError, then completes.
            subscriber.onNext(new Pair(null, new GenericError()));
            subscriber.onCompleted();
            OrdersRepository.setSocketToken(tickerSubscribe.repository, null);
            return;
        }
    }

    @Override
    public void onNext(Object obj)
    {
        handleTickerResponse((BTGTickerResponse)obj);
    }
}
