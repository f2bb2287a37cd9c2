/*
 * Fetches recent trades for a currency pair on each subscription, choosing the futures or spot
 * history endpoint by market type and wrapping the reply in FuturesTradesSubscriber or
 * SpotTradesSubscriber. fetchHistory is entered both from call and from those subscribers when
 * they retry after an SSL handshake failure, reusing the same downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import settings.AppSettings;

import rx.Observable;
import rx.Subscriber;

class TradeHistoryOnSubscribe implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final String marketType;
    final String baseCurrency;
    final String quoteCurrency;

    TradeHistoryOnSubscribe(OrdersRepository repository, String marketType, String baseCurrency, String quoteCurrency) {
        this.repository = repository;
        this.marketType = marketType;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
    }

    public void fetchHistory(Subscriber subscriber) {
        String type;
        // A null or empty marketType falls back to the app's trading mode, which then also goes to
        // buildSymbol.
        if (marketType == null || marketType.isEmpty()) type = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
        else type = marketType;
        String symbol = repository.buildSymbol(baseCurrency, quoteCurrency, type);
        // Only "FUTURES" in any case takes the futures endpoint; every other value uses the spot
        // one. The symbol is placed into the query as is.
        if (type.equalsIgnoreCase("FUTURES")) {
            String URL = String.format("https://api.bitget.com/api/v2/trade/history?symbol=%1$s", symbol);
            Observable futuresTrades = repository.getApi().getKucoinLastTrades(URL);
            if (futuresTrades != null) futuresTrades.subscribe(new FuturesTradesSubscriber(this, subscriber));
            else {
                subscriber.onError(null);
                subscriber.onCompleted();
            }
        } else {
            String URL = String.format("https://api.bitget.com/api/v2/market/histories?symbol=%1$s", symbol);
            Observable spotTrades = repository.getApi().getKucoinLastTrades(URL);
            if (spotTrades != null) spotTrades.subscribe(new SpotTradesSubscriber(this, subscriber));
            else {
                subscriber.onError(null);
                subscriber.onCompleted();
            }
        }
    }

    @Override
    public void call(Object t) {
        Subscriber subscriber = (Subscriber) t;
        fetchHistory(subscriber);
    }
}
