/*
 * Stores a value through AccountManager, retrying every 100 ms until an account is logged in, and
 * reads or flushes it through the same manager.
 */
package billing;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import base.SchedulerBase;
import settings.AccountManager;

import rx.Scheduler;

public class StorageRetryHelper
        extends SchedulerBase {

    private Context context;

    public void storeValue(final String value) {

        if (AccountManager.isLoggedIn()) {

            AccountManager.getInstance(context).setValue(value);

        }
        else {

            // Not ready yet: try again in 100 ms.
            final Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Cancelling ends this one-shot timer's thread, since each retry runs on that
                    // thread and makes a fresh timer if still logged out.
                    timer.cancel();
                    storeValue(value);

                }
            }, 100);

        }
    }

    public void flushPending() {
        AccountManager.getInstance(context).flush();
    }

    public StorageRetryHelper(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;

    }

    public String getStoredValue () {

        return AccountManager.getInstance(context).getValue();
    }

}
