package candles;

import android.content.Context;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.newcharts.domain.model.ChartIndicatorItem;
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

    // ---- chart indicators: kept as JSON in the app settings under "chart_indicators", the key the settings
    // sheet's "reset indicators" removes.

    private android.content.SharedPreferences indicatorPrefs() {
        return context.getApplicationContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** The indicators saved for the chart, in the order they were added; empty when none were. */
    public ArrayList getSavedIndicators() {
        String json = indicatorPrefs().getString("chart_indicators", null);
        ArrayList<ChartIndicatorItem> items = null;
        if (json != null) {
            items = new Gson().fromJson(json, new TypeToken<ArrayList<ChartIndicatorItem>>() {}.getType());
        }
        return items != null ? items : new ArrayList<ChartIndicatorItem>();
    }

    /** The indicators on the chart: a fresh copy of the saved ones. */
    public ArrayList getIndicators() {
        return getSavedIndicators();
    }

    public void saveIndicators(ArrayList<ChartIndicatorItem> indicators) {
        indicatorPrefs().edit().putString("chart_indicators", new Gson().toJson(indicators)).apply();
    }

    /** The pair's TradingView symbol on Bitget, e.g. "BITGET:BTCUSDT": the coin, then the quote (or the market). */
    public String buildSymbol(String market, String baseCurrency, String quoteCurrency) {
        String quote = quoteCurrency != null && !quoteCurrency.isEmpty() ? quoteCurrency : market;
        return "BITGET:" + baseCurrency.toUpperCase() + quote.toUpperCase();
    }
}
