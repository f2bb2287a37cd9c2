/*
 * Builds the balance request for one stored key set and hands the reply to BalanceSubscriber,
 * which finishes the downstream subscriber. It checks the key and secret, then signs a GET using
 * the repository's server timestamp as nonce. Any failure before the request is sent reaches the
 * subscriber as a Pair of null and a GenericError, followed by onCompleted, rather than through
 * onError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class BalanceOnSubscribe implements Observable.OnSubscribe {

    final OrdersRepository repository;
    final String apiKey;
    final String apiSecret;
    final String passphrase;
    final int accountIndex;

    BalanceOnSubscribe(final OrdersRepository repository, String apiKey, String apiSecret, String apiPassphrase, int accountIndex) {
        super();

        this.repository = repository;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = apiPassphrase;
        this.accountIndex = accountIndex;
    }

    @Override
    public void call(final Object tSubscriber) {
        fetchBalance((Subscriber) tSubscriber);
    }

    public void fetchBalance(final Subscriber subscriber) {
        // A missing or empty key or secret ends the stream at once with a message-less error pair,
        // and no request is made.
        if(apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();

            return;
        }

        // The same nonce string is both signed and passed to the request, so the two must come
        // from this single call.
        String nonce = repository.getServerTimestamp();

        String strToSign = nonce + "GET" + "/api/v1/accounts";
        String signature = OrdersRepository.signRequest(strToSign, apiSecret);

        final Observable<BTGBalanceResponse> response = repository.selectApi(true).getBitgetBalance(apiKey, signature, nonce,passphrase,"https://api.bitget.com/api/v2/accounts");

        if(response != null) {
            // The request runs on the io scheduler and its result is delivered on the Android main
            // thread. BalanceSubscriber's callbacks, including the store save, therefore run
            // there.
            response.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BalanceSubscriber(BalanceOnSubscribe.this, subscriber));
        } else {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();

            return;
        }
    }
}
