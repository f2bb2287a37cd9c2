/*
 * Starts the exchange-info load when an observer subscribes. call hands the subscriber to
 * fetchExchangeInfo, which marks the repository as connecting, picks the endpoint from the
 * test-mode setting and subscribes an ExchangeInfoSubscriber to the repository's request. When the
 * repository returns no observable, the subscriber gets a null item and completion at once, and
 * the connecting flag is cleared.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import settings.AppSettings;

import rx.Observable;
import rx.Subscriber;

class ExchangeInfoOnSubscribe implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final boolean refresh;

    ExchangeInfoOnSubscribe(OrdersRepository repository, boolean refresh) {
        this.repository = repository;
        this.refresh = refresh;
    }

    public void fetchExchangeInfo(Subscriber subscriber) {
        repository.connecting = true;
        // Test mode selects the sandbox symbols endpoint, and the same flag is passed to the next
        // subscriber so the futures requests use the matching source.
        boolean useAltSource = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).isTestModeEnabled();
        String url = useAltSource ? "https://openapi-sandbox.kucoin.com/api/v1/spot/public/symbols" : "https://api.bitget.com/api/v2/spot/public/symbols";
        Observable observable = OrdersRepository.fetchExchangeInfo(repository, url, refresh);

        if (observable != null) {
            observable.subscribe(new ExchangeInfoSubscriber(this, subscriber, useAltSource));
        } else {
            // With no request to wait on, the flag set above must be cleared here, because no
            // subscriber will do it.
            subscriber.onNext(null);
            subscriber.onCompleted();
            repository.connecting = false;
        }
    }

    @Override
    public void call(Object object) {
        fetchExchangeInfo((Subscriber) object);
    }
}
