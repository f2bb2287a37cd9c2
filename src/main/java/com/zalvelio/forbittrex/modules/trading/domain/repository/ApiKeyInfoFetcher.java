/*
 * Checks a set of API credentials by asking for the key's info and reports the result to a
 * subscriber as a Pair of success flag and error. When subscribed, it signs the timestamped
 * request path with the secret and gets the key-info observable from the repository's selected
 * API. The response goes to an ApiKeyInfoSubscriber, with the request on the IO scheduler and the
 * result delivered on the Android main thread. That subscriber calls subscribeKeyInfo again to
 * retry.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIKeyInfoResponse;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import settings.AppSettings;

class ApiKeyInfoFetcher
    implements rx.Observable.OnSubscribe
{
    final OrdersRepository repository;
    final String apiSecret;
    final String apiKey;
    final String passphrase;

    ApiKeyInfoFetcher(OrdersRepository ordersrepository, String apiSecret, String apiKey, String passphrase)
    {
        repository = ordersrepository;
        this.apiSecret = apiSecret;
        this.apiKey = apiKey;
        this.passphrase = passphrase;
    }

    @Override
    public void call(Object obj)
    {
        subscribeKeyInfo((Subscriber)obj);
    }

    public void subscribeKeyInfo(Subscriber subscriber)
    {
        String s = repository.getServerTimestamp();
        // The signed text is the server timestamp followed by method and path, e.g. "1700" gives
        // "1700GET/api/v1/user/api-key"; the same timestamp string is passed with the request.
        String s1 = OrdersRepository.signRequest((new StringBuilder()).append(s).append("GET/api/v1/user/api-key").toString(), apiSecret);
        Observable<KUCAPIKeyInfoResponse> observable = repository.selectApi(true).getKucoinApiKeyInfo(apiKey, s1, s, passphrase, "https://api.bitget.com/api/v2/user/api-key");
        if (observable != null)
        {
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiKeyInfoSubscriber(this, subscriber));
        } else
        {
            // With no observable, the fetching flag is set and a false result with an empty
            // GenericError is emitted; onCompleted is not called on this path.
            AppSettings.getInstance(OrdersRepository.getAppContext(repository)).setFetching(OrdersRepository.isFromCache(repository));
            subscriber.onNext(new Pair(Boolean.valueOf(false), new GenericError()));
            return;
        }
    }
}
