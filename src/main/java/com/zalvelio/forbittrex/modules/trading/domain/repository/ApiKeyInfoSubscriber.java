/*
 * Turns the key-info response for ApiKeyInfoFetcher into a Pair of Boolean and GenericError for
 * the outer subscriber. If the response has spot or futures permission, the three credentials are
 * stored in AppSettings and the repository is reset; every other outcome emits false. An SSL
 * handshake failure triggers one reconnect and resubmission per outer subscriber, tracked in a
 * static weak set. No path here calls onCompleted on the outer subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import app.proxy.HttpClientFactory;
import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIKeyInfoResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

import network.NetworkMonitor;
import settings.AccountManager;
import settings.AppSettings;

class ApiKeyInfoSubscriber extends Subscriber {
    /**
     * Shared by all instances. Weak keys let an entry go once its outer subscriber is no longer
     * referenced, and the synchronized wrapper covers adds from different threads. add returns
     * false the second time for the same subscriber, which limits retries to one.
     */
    private static final Set<Subscriber> retriedSubscribers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));
    final ApiKeyInfoFetcher fetcher;
    final Subscriber subscriber;

    ApiKeyInfoSubscriber(ApiKeyInfoFetcher apiKeyInfoFetcher, Subscriber subscriber1)
    {
        super();
        fetcher = apiKeyInfoFetcher;
        subscriber = subscriber1;
    }

    public void handleKeyInfo(KUCAPIKeyInfoResponse kucapikeyinforesponse)
    {
        boolean flag;
        // A null response counts as a failure rather than throwing.
        if (kucapikeyinforesponse != null)
        { flag = kucapikeyinforesponse.hasSpotOrFuturesPermission(); } else { flag = false; }
        // The outcome is recorded in the repository before the fetching flag below is read back
        // from isFromCache.
        OrdersRepository.setFromCache(fetcher.repository, flag);
        if (flag)
        {
            // Persist the credentials only once the key has been validated
            AppSettings.getInstance(OrdersRepository.getAppContext(fetcher.repository)).setApiKey(fetcher.apiKey);
            AppSettings.getInstance(OrdersRepository.getAppContext(fetcher.repository)).setApiSecret(fetcher.apiSecret);
            AppSettings.getInstance(OrdersRepository.getAppContext(fetcher.repository)).setPassphrase(fetcher.passphrase);
            fetcher.repository.reset();
        }
        AppSettings.getInstance(OrdersRepository.getAppContext(fetcher.repository)).setFetching(OrdersRepository.isFromCache(fetcher.repository));
        // The error half is null both on success and on a missing permission, so callers can tell
        // them apart only by the Boolean.
        subscriber.onNext(new Pair(Boolean.valueOf(flag), null));
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable throwable)
    {
        GenericError genericerror = new GenericError();
        // A first SSL handshake failure emits nothing here; the request is rebuilt and re-sent once
        // to the same outer subscriber.
        if (throwable instanceof SSLHandshakeException && retriedSubscribers.add(subscriber))
        {
            // Reset the connection and retry the request
            HttpClientFactory.getInstance().reset();
            OrdersRepository.reconnectAll(fetcher.repository);
            // The retry passes the outer subscriber, not this one, so a second handshake failure
            // finds it already in the set and takes the error branch.
            fetcher.subscribeKeyInfo(subscriber);
        } else
        {
            if (throwable instanceof HttpException)
            {
                retrofit2.HttpException httpexception = (HttpException) throwable;
                // The server's message is used only while the device reports a connection;
                // offline, the localized connection-error string is used instead.
                if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(fetcher.repository)).isConnected())
                {
                    try
                    {
                        // The error body is parsed as JSON and its "msg" field becomes the
                        // message; a missing body, invalid JSON or absent key is swallowed and
                        // leaves the message unset.
                        genericerror.setMessage((new JSONObject(httpexception.response().errorBody().string())).getString("msg"));
                    }
                    catch (Exception exception) { }
                } else
                {
                    genericerror.setMessage(OrdersRepository.getAppContext(fetcher.repository).getString(R.string.connection_error));
                }
            }
            // Errors that are not HTTP errors, and repeated handshake failures, reach this point
            // with a GenericError whose message was never set.
            AppSettings.getInstance(OrdersRepository.getAppContext(fetcher.repository)).setFetching(OrdersRepository.isFromCache(fetcher.repository));
            subscriber.onNext(new Pair(Boolean.valueOf(false), genericerror));
        }
    }

    @Override
    public void onNext(Object obj)
    {
        // The cast assumes the observable emits KUCAPIKeyInfoResponse; any other type throws
        // ClassCastException.
        handleKeyInfo((KUCAPIKeyInfoResponse)obj);
    }
}
