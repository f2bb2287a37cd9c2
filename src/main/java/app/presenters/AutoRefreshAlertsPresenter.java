/*
 * Polls market summaries for one symbol and exchange and pushes each result to a ListCallback
 * view. startAutoRefresh runs loadData on a java.util.Timer every 3 seconds. Each pass posts
 * onEmpty and onLoading to the main thread, asks OrdersInteractor for summaries, and reports
 * items, an empty result or a retry. The two counters shown with the items are filled only by
 * onTick through loadCount, so they stay 0 until onTick runs and otherwise hold the last values
 * read. onStartRefresh begins polling, onStop ends it, and onRefreshClicked runs a single load.
 */
package app.presenters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import base.BaseRxPresenter;
import app.trading.callbacks.ListCallback;
import app.orders.OrdersInteractor;
import app.response.MarketSummariesCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AutoRefreshAlertsPresenter extends BaseRxPresenter {

    protected Context context;
    protected Activity activity;

    private OrdersInteractor alertsHelper;
    private ListCallback view;

    private String symbol;
    private String exchange;
    private String filter;

    /**
     * Non-null only while polling; stopTimer cancels and clears it, so startAutoRefresh keeps at
     * most one timer scheduled.
     */
    private Timer refreshTimer;
    /**
     * Both counters change only in loadCount; loadData passes whatever values they hold when a
     * result arrives.
     */
    private int alertCount = 0;
    private int triggeredCount = 0;

    public AutoRefreshAlertsPresenter(ListCallback callback, Context context, Activity activity, String symbol, String exchange, String title) {
        super(AndroidSchedulers.mainThread(), Schedulers.io());

        this.view = callback;
        this.context = context;
        this.activity = activity;

        this.symbol = symbol;
        this.exchange = exchange;
        alertsHelper = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        filter = "";

        // A null or empty title leaves filter as an empty string; either way the same filter goes
        // to every count and fetch call.
        if (title != null && !title.isEmpty()) {
            filter = title;
        }
    }

    private void loadCount() {
        // Both counts use the same symbol, exchange and filter, with 0 as the third argument.
        alertCount = alertsHelper.calculateTradeQuantityWithMarket(symbol, exchange, 0, filter);
        triggeredCount = alertsHelper.calculateQuantityWithMarket(symbol, exchange, 0, filter);
    }

    private void loadData() {

        // loadData can run on the Timer's background thread, so the view's onEmpty and onLoading
        // are posted to the main looper instead of being called directly; they may therefore run
        // after the fetch has started.
        new Handler(context.getMainLooper()).post(new Runnable() {
            public void run() {
                view.onEmpty();
                view.onLoading();
            }
        });

        alertsHelper.fetchMarketSummaries(symbol, exchange, filter, new MarketSummariesCallback() {
            @Override
            public void onResult(ArrayList summary, GenericError genericError) {
                // The view is null-checked inside the result callback; a null error means the
                // fetch succeeded.
                if (view != null) {
                    view.onRefresh();
                    if (genericError == null) {
                        // A non-null empty list calls onDismiss and still falls through to
                        // onItemsShown with that empty list; a null list skips onDismiss but is
                        // also passed on.
                        if (summary != null && summary.isEmpty())
                            view.onDismiss();
                        view.onItemsShown(summary, symbol, exchange, alertCount, triggeredCount);
                    } else {
                        view.onRetry();
                    }
                }
            }
        });
    }

    private void startAutoRefresh() {
        // Cancelling any old timer first keeps a repeated onStartRefresh from leaving two timers
        // loading in parallel.
        stopTimer();

        refreshTimer = new Timer();
        // Delay 0 and period 3000 ms: the first load runs at once on the timer thread, then
        // roughly at 3000 ms, 6000 ms and so on until the timer is cancelled.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadData();
            }
        }, 0, 3000); // Refresh every 3 seconds
    }

    private void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Refreshes only the counters; it neither fetches nor notifies the view.
     */
    public void onTick() {
        loadCount();
    }

    /**
     * Clears the interactor's subscriptions but leaves the timer running; only onStop cancels it.
     */
    public void onPause() {
        alertsHelper.clearSubscriptions();
    }

    public void onStop() {
        stopTimer();
    }

    /**
     * A one-off load on the caller's thread, separate from the timer.
     */
    public void onRefreshClicked() {
        view.onClear();
        loadData();
    }

    public void onStartRefresh() {
        view.onClear();
        startAutoRefresh();
    }
}
