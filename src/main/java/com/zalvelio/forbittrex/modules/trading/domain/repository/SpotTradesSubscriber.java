/*
 * Receives spot trade history fetched by TradeHistoryOnSubscribe and forwards it downstream as a
 * Pair of a LastTradeItem list and a GenericError, followed by onCompleted. It mirrors
 * FuturesTradesSubscriber, but reads each trade's time from getTime and reverses the list before
 * emitting. onError retries the fetch once after resetting the shared HTTP client and calling
 * OrdersRepository.reconnectAll; fetchHistory then wraps the same downstream subscriber in a fresh
 * instance.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import app.proxy.HttpClientFactory;
import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LastTradeItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCLastTradesResponse;

import settings.AccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import rx.Subscriber;

/**
 * Turns a spot trade response into LastTradeItems. An SSL handshake failure reruns the same fetch
 * once with the same downstream subscriber.
 */
class SpotTradesSubscriber extends rx.Subscriber {
    /**
     * Static and kept apart from FuturesTradesSubscriber's set; add returns false on a repeat, so
     * each downstream subscriber gets one retry, and weak keys release entries for unreachable
     * subscribers.
     */
    private static final Set<Subscriber> retriedSubscribers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));
    final TradeHistoryOnSubscribe tradeHistory;
    final Subscriber subscriber;

    SpotTradesSubscriber(TradeHistoryOnSubscribe tradeHistory, Subscriber subscriber) {
        this.tradeHistory = tradeHistory;
        this.subscriber = subscriber;
    }

    public void handleSpotTrades(KUCLastTradesResponse value) {
        List<LastTradeItem> tradesList = new ArrayList<>();
        GenericError error;
        // A null reply or null data yields an empty list with a GenericError; empty data yields an
        // empty list and a null error.
        if (
                value != null &&
                        value.getData() != null
        ) {
            List<KUCLastTradesResponse.LastTradesResponseObject> data = value.getData();
            for (KUCLastTradesResponse.LastTradesResponseObject item : data) {
                LastTradeItem lastTradeItem = new LastTradeItem();
                lastTradeItem.setPrice(Double.valueOf(item.getPrice()));
                lastTradeItem.setAmount(Double.valueOf(item.getSize()));
                // A null side or any side other than "buy" is treated as a sell.
                boolean isSell = item.getSide() == null || !item.getSide().equalsIgnoreCase("buy");
                lastTradeItem.setBuy(!isSell);
                lastTradeItem.setFilled(true);
                try {
                    // Divided by 1,000,000, so "5000000000" becomes 5000; a parse failure leaves
                    // the timestamp unset while the trade is still kept.
                    lastTradeItem.setTimestamp(Long.valueOf(item.getTime()) / 1000000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                tradesList.add(lastTradeItem);
            }
            error = null;
        } else {
            error = new GenericError();
        }
        // Reverses the received order, so [a, b, c] is emitted as [c, b, a]; an empty list passes
        // through unchanged.
        Collections.reverse(tradesList);
        subscriber.onNext(new Pair<>(tradesList, error));
        subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof SSLHandshakeException && retriedSubscribers.add(subscriber)) {
            HttpClientFactory.getInstance().reset();
            OrdersRepository.reconnectAll(tradeHistory.repository);
            tradeHistory.fetchHistory(subscriber);
        } else {
            // Covers non-handshake errors and a second handshake failure, with a null list rather
            // than an empty one.
            subscriber.onNext(new Pair<List<LastTradeItem>, GenericError>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }

    @Override
    public void onNext(Object value) {
        handleSpotTrades((KUCLastTradesResponse) value);
    }
}
