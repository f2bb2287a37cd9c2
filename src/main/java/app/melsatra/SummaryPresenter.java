/*
 * Computes fiat values for market summaries and reads or writes the base currency setting in
 * AppSettings. applyBtcValues prices each item from CurrenciesRepository rates and returns the
 * same list through the callback synchronously, on the caller's thread. The handler and
 * subscription set are built here, but no method shown uses them.
 */
package app.melsatra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.orders.BalanceHistoryManager;

import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import base.SchedulerBase;

import app.listeners.ItemsResultCallback;

import settings.AppSettings;

import java.util.ArrayList;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SummaryPresenter extends SchedulerBase {
    private Handler handler;
    private Context context;
    private CompositeSubscription subscriptions;
    private BalanceHistoryManager calculator;

    /**
     * The scheduler arguments go only to the base class; the calculator is given the main-thread
     * and io schedulers instead.
     */
    public SummaryPresenter(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        subscriptions = new CompositeSubscription();
        handler = new Handler(Looper.getMainLooper());
        calculator = new BalanceHistoryManager(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        this.context = context;
    }

    /**
     * Sets each item's fiat value to last × rate, the rate being one unit of the trading market
     * (the quote coin) in the base currency. Example: last 0.002 at rate 30000 gives 60. A
     * null list does nothing and never calls the callback.
     */
    public void applyBtcValues(String baseCurrency, ArrayList items, ItemsResultCallback callback) {
        if(items != null) {
            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) items) {
                // The repository is looked up once per item. Items are changed in place, so the
                // callback sees the very list that was passed in.
                double rate = CurrenciesRepository.getInstance(context).getRate(item.getTradingMarket(), baseCurrency);
                item.setFiatValue(item.getLast() * rate);
            }
            if (callback != null) {
                callback.onResult(items, null);
            }
        }
    }

    /**
     * applyBtcValues does not read this setting itself; its caller passes the base currency in.
     */
    public String getBaseCurrency() {
        return AppSettings.getInstance(context).getBaseCurrency();
    }

    /**
     * The value is stored as given, with no check here for null or empty.
     */
    public void setBaseCurrency(String baseCurrency){
        AppSettings.getInstance(context).setBaseCurrency(baseCurrency);
    }
}
