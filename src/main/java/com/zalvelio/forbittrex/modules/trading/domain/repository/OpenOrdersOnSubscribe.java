/*
 * Entry point of the open-orders stream. On subscription it reads the trading mode and credentials
 * from the app settings and optionally resolves a symbol key for the given base currency and
 * market. It then signs a GET using the server timestamp and passes the reply to
 * SpotOpenOrdersSubscriber for EXCHANGE and MARGIN, or to FuturesOpenOrdersSubscriber for FUTURES.
 * Results reach the subscriber as a Pair of an order list and a GenericError. The futures
 * subscribers use the shared repository reference for the server timestamp, API selection,
 * exchange info and clock resync.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

import settings.AppSettings;

class OpenOrdersOnSubscribe implements Observable.OnSubscribe {

    final OrdersRepository repository;
    final String market;
    /**
     * When set, no symbol filter is added, so orders for every symbol are requested.
     */
    final boolean skipSymbol;
    final String baseCurrency;

    OpenOrdersOnSubscribe(final OrdersRepository repository, final String market, boolean skipSymbol, String baseCurrency) {
        super();

        this.repository = repository;
        this.market = market;
        this.skipSymbol = skipSymbol;
        this.baseCurrency = baseCurrency;
    }

    @Override
    public void call(final Object tSubscriber) {
        fetchOrders((Subscriber) tSubscriber);
    }

    public void fetchOrders(Subscriber subscriber) {
        // A null or empty market skips all requests and emits an empty list with no error.
        if(market != null && !market.isEmpty()) {
            String symbolKey = "";
            // The symbol key is built only when filtering is wanted and a base currency is given.
            // Otherwise it stays empty and the query omits the symbol.
            if(!skipSymbol && baseCurrency != null && !baseCurrency.isEmpty() && market != null && !market.isEmpty()) {
                symbolKey = this.repository.getSymbolKey(baseCurrency.toUpperCase(), market.toUpperCase());
            }

            String tradingMode = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
            // Credentials are read from settings on every subscription, so changed keys apply to
            // the next fetch without rebuilding this object.
            final String apiKey = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getApiKey();
            final String apiSecret = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getApiSecret();
            final String apiPassphrase = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getPassphrase();

            if(tradingMode.equalsIgnoreCase("EXCHANGE") || tradingMode.equalsIgnoreCase("MARGIN")) {
                // The key, the secret and the passphrase are all required. If any one is missing,
                // the invalid-API-keys message is sent as an error pair, not through onError.
                if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty() && apiPassphrase != null && !apiPassphrase.isEmpty()) {
                    String nonce = repository.getServerTimestamp();

                    // For example, MARGIN with symbol key K gives
                    // ?status=active&tradeType=MARGIN_TRADE&symbol=K. That same string is both
                    // signed and appended to the URL.
                    String queryString = "?status=active" + "&tradeType=" + (tradingMode.equalsIgnoreCase("EXCHANGE") ? "TRADE" : "MARGIN_TRADE");
                    if (symbolKey != null && !symbolKey.isEmpty()) {
                        queryString += "&symbol=" + symbolKey;
                    }

                    String strToSign = nonce + "GET" + "/api/v1/orders" + queryString;
                    String signature = OrdersRepository.signRequest(strToSign, apiSecret);

                    String fullUrl = "https://api.bitget.com/api/v2/orders" + queryString;

                    Observable observable = repository.selectApi(true).getKucoinOpenOrders(apiKey, signature, nonce, apiPassphrase, fullUrl);
                    if (observable != null) {
                        observable.subscribe(new SpotOpenOrdersSubscriber(OpenOrdersOnSubscribe.this, subscriber, tradingMode, symbolKey, apiSecret, apiKey, apiPassphrase));
                    } else {
                        subscriber.onError(null);
                    }
                } else {
                    final GenericError error = new GenericError();
                    error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));

                    subscriber.onNext(new Pair<>(null, error));
                    subscriber.onCompleted();
                }
            } else if(tradingMode.equalsIgnoreCase("FUTURES")) {
                if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty() && apiPassphrase != null && !apiPassphrase.isEmpty()) {
                    String nonce = repository.getServerTimestamp();

                    // Futures queries carry no tradeType, only the status and the optional symbol.
                    String queryString = "?status=active";
                    if (symbolKey != null && !symbolKey.isEmpty()) {
                        queryString += "&symbol=" + symbolKey;
                    }

                    String strToSign = nonce + "GET" + "/api/v1/orders" + queryString;
                    String signature = OrdersRepository.signRequest(strToSign, apiSecret);

                    String fullUrl = "https://api.bitget.com/api/v2/mix/order/place-order" + queryString;

                    Observable<KUCFuturesOpenOrdersResponse> observable = repository.selectApi(true).getKucoinFuturesOpenOrders(apiKey, signature, nonce, apiPassphrase, fullUrl);
                    if (observable != null) {
                        // The trading mode is passed where the subscriber expects a market, and
                        // the symbol key as its symbol. The subscriber uses them for exchange-info
                        // lookups and for filtering the later stop-order request.
                        observable.subscribe(new FuturesOpenOrdersSubscriber(OpenOrdersOnSubscribe.this, subscriber, tradingMode, symbolKey, apiSecret, apiKey, apiPassphrase));
                    } else {
                        subscriber.onError(null);
                    }
                } else {
                    final GenericError error = new GenericError();
                    error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));

                    subscriber.onNext(new Pair<>(null, error));
                    subscriber.onCompleted();
                }
            }
        } else {
            subscriber.onNext(new Pair<>(new ArrayList(), null));
            subscriber.onCompleted();
        }
    }
}
