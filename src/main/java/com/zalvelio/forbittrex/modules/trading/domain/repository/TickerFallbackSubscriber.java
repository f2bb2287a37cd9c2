/*
 * Converts a BTGTickerResponse into a Pair of TickerResponse and GenericError for the outer
 * subscriber, completing it each time except on the first SSL handshake failure. A valid ticker
 * updates the last price in MarketStatsStore. When both of the repository's maps exist, the ticker
 * is also cached under market plus suffix along with a timestamp in seconds. Every path clears the
 * repository's socket token. A first handshake failure resets the HTTP client and reconnects
 * before fetchTicker is called again.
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

class TickerFallbackSubscriber extends Subscriber
{
    /**
     * This set is separate from the one in TickerSubscriber, so each class allows its own single
     * retry per outer subscriber; weak keys drop subscribers that are no longer referenced.
     */
    private static final Set<Subscriber> retriedSubscribers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));
    final TickerSubscribe tickerSubscribe;
    final Subscriber subscriber;
    final String market;
    /**
     * Appended to market to form the cache key, e.g. market "ABC" and suffix "X" give "ABCX".
     */
    final String suffix;

    TickerFallbackSubscriber(TickerSubscribe tickersubscribe, Subscriber subscriber1, String s, String s1)
    {
        super();
        tickerSubscribe = tickersubscribe;
        subscriber = subscriber1;
        market = s;
        suffix = s1;
    }

    public void handleFallbackTickerResponse(BTGTickerResponse btgtickerresponse)
    {
        TickerResponse tickerresponse;
        GenericError genericerror;
        // The null checks come before isSuccess so a missing ticker cannot throw; a successful
        // response with no ticker is treated as an error.
        if (btgtickerresponse != null && btgtickerresponse.getFirstTicker() != null && btgtickerresponse.isSuccess())
        {
            MarketStatsStore.updateLastPrice(market, FormatUtils.parseDoubleSafe(btgtickerresponse.getFirstTicker().getLastPr()), tickerSubscribe.symbol);
            tickerresponse = new TickerResponse();
            // Double.valueOf throws NumberFormatException for text that is not a number, unlike
            // the parseDoubleSafe call above.
            tickerresponse.setAsk(Double.valueOf(btgtickerresponse.getFirstTicker().getAskPr()));
            tickerresponse.setBid(Double.valueOf(btgtickerresponse.getFirstTicker().getBidPr()));
            tickerresponse.setLast(Double.valueOf(btgtickerresponse.getFirstTicker().getLastPr()));
            // Cache the ticker together with the time it was fetched (seconds)
            if (OrdersRepository.getBids2(tickerSubscribe.repository) != null && OrdersRepository.getAsks2(tickerSubscribe.repository) != null)
            {
                String s = (new StringBuilder()).append(market).append(suffix).toString();
                // Milliseconds are cut to whole seconds, e.g. 12345678 becomes 12345.
                long l = System.currentTimeMillis() / 1000L;
                // getBids2 holds the fetch time and getAsks2 holds the ticker, both under the same
                // key.
                OrdersRepository.getBids2(tickerSubscribe.repository).put(s, Long.valueOf(l));
                OrdersRepository.getAsks2(tickerSubscribe.repository).put(s, tickerresponse);
            }
            genericerror = null;
        } else
        {
            genericerror = new GenericError();
            tickerresponse = null;
        }
        // Exactly one half of the pair is non-null: the ticker on success, the error otherwise.
        Pair pair = new Pair(tickerresponse, genericerror);
        subscriber.onNext(pair);
        subscriber.onCompleted();
        // The token is cleared only after the subscriber has been notified and completed.
        OrdersRepository.setSocketToken(tickerSubscribe.repository, null);
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable throwable)
    {
        // A first handshake failure retries once through fetchTicker, not through this fallback,
        // with the same subscriber and no emission on this attempt.
        if (throwable instanceof SSLHandshakeException && retriedSubscribers.add(subscriber))
        {
            // Reset the connection and retry the request
            HttpClientFactory.getInstance().reset();
            OrdersRepository.reconnectAll(tickerSubscribe.repository);
            OrdersRepository.setSocketToken(tickerSubscribe.repository, null);
            // The retry uses the outer subscriber, so a second handshake failure finds it already
            // in the set and ends in the error branch.
            tickerSubscribe.fetchTicker(subscriber);
            return;
        } else
        {
            // Other errors and repeat failures emit a null ticker with an empty GenericError.
            subscriber.onNext(new Pair(null, new GenericError()));
            subscriber.onCompleted();
            OrdersRepository.setSocketToken(tickerSubscribe.repository, null);
            return;
        }
    }

    @Override
    public void onNext(Object obj)
    {
        handleFallbackTickerResponse((BTGTickerResponse)obj);
    }
}
