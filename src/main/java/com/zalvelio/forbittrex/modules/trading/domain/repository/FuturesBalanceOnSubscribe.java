/*
 * Loads the futures account overview for one stored API key when subscribed. call passes the
 * subscriber to fetchBalance, which signs a timestamped request, runs it on the IO scheduler and
 * delivers the result to FuturesBalanceSubscriber on the Android main thread. Missing credentials
 * or a missing observable short-circuit with a Pair of null and an empty GenericError, followed by
 * completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class FuturesBalanceOnSubscribe implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final String apiKey;
    final String apiSecret;
    final String passphrase;
    /**
     * Index of the stored account; FuturesBalanceSubscriber copies it into the result and uses it
     * to decide whether the broker is allowed.
     */
    final int accountIndex;

    FuturesBalanceOnSubscribe(OrdersRepository repository, String str, String str2, String str3, int i) {
        this.repository = repository;
        apiKey = str;
        apiSecret = str2;
        passphrase = str3;
        accountIndex = i;
    }

    public void fetchBalance(Subscriber subscriber) {
        String str = apiKey;
        // Key and secret must both be non-empty; the passphrase is not checked here.
        if (str == null || str.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
            subscriber.onNext(new Pair(null, new GenericError()));
            subscriber.onCompleted();
            return;
        }

        String timestamp = repository.getServerTimestamp();
        // The signature covers timestamp, method and path joined with no separators, so timestamp
        // 1700 signs "1700GET/api/v1/account-overview". The same timestamp is sent with the
        // request.
        String signRequest = OrdersRepository.signRequest(timestamp + "GET/api/v1/account-overview", apiSecret);
        Observable observable = repository.selectApi(true)
                .fetchAccountOverview(apiKey, signRequest, timestamp, passphrase, "https://api.bitget.com/api/v2/account-overview");

        if (observable != null) {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FuturesBalanceSubscriber(this, subscriber));
        } else {
            subscriber.onNext(new Pair(null, new GenericError()));
            subscriber.onCompleted();
        }
    }

    @Override
    public void call(Object subscriber) {
        fetchBalance((Subscriber) subscriber);
    }
}
