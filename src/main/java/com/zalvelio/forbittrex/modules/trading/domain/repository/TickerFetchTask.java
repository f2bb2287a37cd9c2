/*
 * Wraps one fetchTicker call for a given subscriber as a Runnable, so the fetch can be handed to
 * anything that runs Runnables.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import rx.Subscriber;

class TickerFetchTask
    implements Runnable
{
    final TickerSubscribe tickerSubscribe;
    final Subscriber subscriber;

    TickerFetchTask(TickerSubscribe tickersubscribe, Subscriber subscriber1)
    {
        tickerSubscribe = tickersubscribe;
        subscriber = subscriber1;
    }

    @Override
    public void run()
    {
        tickerSubscribe.fetchTicker(subscriber);
    }
}
