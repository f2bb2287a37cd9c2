/*
 * Fetches the ticker for a base and quote pair in one market and hands the response to a spot or
 * mix subscriber. The market is the symbol field, or the app's trading mode when that is empty.
 * With caching on, a request already in flight for the same key defers this call by one second. A
 * cached ticker under five seconds old is emitted at once as a Pair with no error. The
 * repository's token marks the key being fetched, getBids2 holds fetch times in seconds, and
 * getAsks2 holds the tickers, all under the same key.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import settings.AppSettings;

import rx.Observable;
import rx.Subscriber;

class TickerSubscribe implements Observable.OnSubscribe {

    final String base;
    final String quote;
    final String symbol;
    final OrdersRepository repository;
    final boolean useCache;

    TickerSubscribe(OrdersRepository repositoryParam, String symbolParam, String baseParam, String quoteParam, boolean cacheParam)
    {
        this.repository = repositoryParam;
        this.symbol = symbolParam;
        this.base = baseParam;
        this.quote = quoteParam;
        this.useCache = cacheParam;
    }

    @Override
    public void call(Object subscriberObj)
    {
        Subscriber subscriber = (Subscriber) subscriberObj;
        fetchTicker(subscriber);
    }

    public void fetchTicker(Subscriber subscriber) {
        // The symbol field selects the market here, not the trading pair.
        String mSymbol = symbol;
        String market;

        if (mSymbol == null || mSymbol.isEmpty()) {
            market = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
        } else {
            market = mSymbol;
        }

        // Base and quote are uppercased before buildSymbol combines them for the chosen market.
        String rawSymbol = repository.buildSymbol(base.toUpperCase(), quote.toUpperCase(), market);

        if (useCache) {
            // Joining the raw symbol and the market keeps the same pair in different markets under
            // separate cache entries.
            String cacheKey = rawSymbol + market;

            // The same ticker is already being requested: try again shortly
            if (OrdersRepository.getToken(repository) != null &&
                    OrdersRepository.getToken(repository).equalsIgnoreCase(cacheKey)) {

                // Posts a TickerFetchTask carrying this subscriber to the main looper after 1000
                // ms and emits nothing now.
                new Handler(Looper.getMainLooper())
                        .postDelayed(new TickerFetchTask(this, subscriber), 1000);
                return;
            }

            // Reuse a ticker fetched less than 5 seconds ago
            if (OrdersRepository.getBids2(repository) != null &&
                    OrdersRepository.getAsks2(repository) != null &&
                    OrdersRepository.getBids2(repository).get(cacheKey) != null) {

                // Both times are in seconds: an entry stored at 1000 is reused at 1004 (age 4) but
                // refetched at 1005 (age 5).
                long cachedTime = (long) OrdersRepository.getBids2(repository).get(cacheKey);
                long now = System.currentTimeMillis() / 1000;
                long age = now - cachedTime;

                if (age < 5) {
                    TickerResponse cachedTicker = (TickerResponse) OrdersRepository.getAsks2(repository).get(cacheKey);

                    // A stored time with no ticker falls through to a network request.
                    if (cachedTicker != null) {
                        subscriber.onNext(new Pair<TickerResponse, GenericError>(cachedTicker, null));
                        subscriber.onCompleted();
                        return;
                    }
                }
            }
        }

        // Marks this key as in flight so that cached calls for it wait; it is cleared below when
        // no request can be made.
        OrdersRepository.setSocketToken(repository, rawSymbol + market);

        Observable observable;

        // EXCHANGE, SPOT and MARGIN use the spot ticker endpoint; every other market uses the mix
        // endpoint with a product type.
        if (market.equalsIgnoreCase("EXCHANGE") ||
                market.equalsIgnoreCase("SPOT") ||
                market.equalsIgnoreCase("MARGIN")) {

            String urlSpot = String.format(
                    "https://api.bitget.com/api/v2/spot/market/tickers?symbol=%1$s",
                    rawSymbol);

            observable = repository.getApi().getBitgetTicker(urlSpot);
            if (observable != null) {
                observable.subscribe(new TickerSubscriber(this, subscriber, rawSymbol, market));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
                // Clearing the token stops later cached calls from waiting on a request that never
                // started.
                OrdersRepository.setSocketToken(repository, null);
            }

        } else {

            // FUT_USDC maps to USDC-FUTURES; any other market reaching here, such as FUTURES, maps
            // to USDT-FUTURES.
            String productType = market.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES";

            String urlMix = String.format(
                    "https://api.bitget.com/api/v2/mix/market/ticker?symbol=%1$s&productType=%2$s",
                    rawSymbol, productType);

            observable = repository.getApi().getBitgetTicker(urlMix);
            if (observable != null) {
                // Mix replies go to TickerFallbackSubscriber rather than the spot
                // TickerSubscriber.
                observable.subscribe(new TickerFallbackSubscriber(this, subscriber, rawSymbol, market));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
                OrdersRepository.setSocketToken(repository, null);
            }
        }
    }
}
