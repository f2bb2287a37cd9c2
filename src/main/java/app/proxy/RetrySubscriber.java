/*
 * Handles the credentials check result for one retry attempt. A value, or an error that is not a
 * blocking one, emits AppState's current proxy and completes the downstream subscriber. A blocking
 * error marks AppState blocked, rebuilds the adapter if the proxy host changed, and starts another
 * delayed attempt.
 */
package app.proxy;

import androidx.core.util.Pair;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

import app.core.AppState;

class RetrySubscriber extends Subscriber {
    final RetrySubscribe retrySubscribe;
    final Subscriber subscriber;

    RetrySubscriber(RetrySubscribe  retryS, Subscriber subscriber)
    {
        super();
        this.retrySubscribe = retryS;
        this.subscriber = subscriber;
    }

    /**
     * The pair's content is ignored; only the proxy AppState holds now is emitted before
     * completing.
     */
    public void emitCurrentProxy(Pair pair)
    {
        subscriber.onNext( AppState.getInstance().getCurrentProxy());
        subscriber.onCompleted();
    }

    /**
     * Connection failures map to 998 and timeouts to 999; 403 and 451 are not recognised here, so
     * they end the loop.
     */
    public void onError(Throwable t)
    {
        int errorCode = 0;
        if ( t instanceof ConnectException)
            errorCode = 998;
        else if( t instanceof SocketTimeoutException)
            errorCode = 999;
        else if ( t instanceof HttpException) {
            HttpException e = (HttpException)t;
            int statusCode = e.code();
            if (statusCode == 418)
                errorCode = 418;
            else if (statusCode == 429)
                errorCode = 429;
            else if (statusCode == 999)
                errorCode = 999;
        }
        // For example, a 429 marks AppState blocked with 429, rebuilds if needed and waits another
        // second before checking again.
        if( errorCode > 0 ){
            AppState.getInstance().markBlocked(errorCode);
            BitgetProxyAdapter.reinitProxy(retrySubscribe.adapter);
            retrySubscribe.subscribeAfterDelay(subscriber);
        } else {
            // Other errors are not passed on; downstream sees a normal emission followed by
            // completion.
            subscriber.onNext(AppState.getInstance().getCurrentProxy());
            subscriber.onCompleted();
        }
    }

    public void onNext(Object obj)
    {
        emitCurrentProxy((Pair)obj);
    }
    /**
     * Left empty because emitCurrentProxy already completes the downstream subscriber.
     */
    @Override
    public void onCompleted() {}
}
