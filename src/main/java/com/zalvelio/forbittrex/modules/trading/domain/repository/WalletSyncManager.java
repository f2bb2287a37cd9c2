package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import app.orders.BalanceHistoryManager;
import app.response.ActionCallback;
import i0.WalletHistoryDatabase;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings;
import v.WalletHistoryStore;

/**
 * The daily wallet-history job: once scheduled, it builds and saves today's history item of every
 * tracked wallet (BalanceHistoryManager.updateAllWalletHistory) now and then every day.
 */
public class WalletSyncManager {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static WalletSyncManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scheduled;
    private boolean running;

    private final Runnable daily = new Runnable() {
        @Override
        public void run() {
            start();
            handler.postDelayed(this, DAY_MS);
        }
    };

    private WalletSyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WalletSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new WalletSyncManager(context);
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isIdle() {
        return !running;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /** Runs the update now and then once a day. */
    public void schedule() {
        if (!scheduled) {
            scheduled = true;
            handler.post(daily);
        }
    }

    /** Runs one update of every tracked wallet now, unless one is already running. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        final BalanceHistoryManager manager = new BalanceHistoryManager(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        manager.updateAllWalletHistory(AppSettings.getInstance(context).isDemoMode(), new ActionCallback() {
            @Override
            public void onDone() {
                running = false;
                manager.dispose();
            }
        });
    }

    /** Saves an item built elsewhere into the history, and online when online sync is on. */
    public void enqueue(WalletHistoryItem item) {
        WalletHistoryDatabase.getInstance().saveItem(item);
        if (AppSettings.getInstance(context).isOnlineSyncEnabled()) {
            WalletHistoryStore.getInstance(context).notifyHistoryChanged();
        }
    }
}
