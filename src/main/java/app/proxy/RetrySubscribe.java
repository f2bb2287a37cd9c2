/*
 * Subscription logic for the retry started after a block: when subscribed it checks that AppState
 * has a proxy, then waits one second and runs the credentials check on an io thread, passing the
 * result to RetrySubscriber, which can call back here for another attempt.
 */
package app.proxy;

import com.zalvelio.forbittrex.modules.settings.domain.model.PrAux;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import app.core.AppState;

class RetrySubscribe implements Observable.OnSubscribe {
    /**
     * Kept so RetrySubscriber can rebuild this adapter's client between attempts.
     */
    final BitgetProxyAdapter adapter;

    RetrySubscribe(BitgetProxyAdapter proyA)
    {
        adapter = proyA;
    }

    public void subscribeAfterDelay(Subscriber subscriber)
    {
        PrAux currProxy = AppState.getInstance().getCurrentProxy();
        if( currProxy == null) {
            // With no proxy the retry ends at once with an error, which clears the loading flag
            // downstream.
            subscriber.onError(new IllegalStateException("No current proxy set"));
        } else {
            // Each attempt, including repeats after another block, waits one second before the
            // credentials check starts.
            OrdersRepository.getDefaultInstance().checkCredentials().delaySubscription(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).subscribe(new RetrySubscriber(this, subscriber));

        }
    }

    public void call(Object obj)
    {
        subscribeAfterDelay((Subscriber)obj);
    }
}
