package candles;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import java.util.ArrayList;

import base.SchedulerBase;
import charts.CandlesCallback;
import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * Candles of a market (OrdersRepository.loadCandles) delivered to a callback on the observe
 * scheduler.
 */
public class CandleRepository extends SchedulerBase {

    private final Context context;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public CandleRepository(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;
    }

    /** count candles of period for the market; a stream error gives null items and an error. */
    public void fetchCandles(String primary, String secondary, String period, String type, String count, final CandlesCallback callback) {
        Observable<Pair<ArrayList, GenericError>> candles = OrdersRepository.getInstance(context).loadCandles(primary, secondary, period, type, count);
        subscriptions.add(candles.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<ArrayList, GenericError>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) callback.onResult(null, new GenericError());
            }

            @Override
            public void onNext(Pair<ArrayList, GenericError> result) {
                if (callback != null) {
                    if (result == null) callback.onResult(null, new GenericError());
                    else callback.onResult(result.first, result.second);
                }
            }
        }));
    }
}
