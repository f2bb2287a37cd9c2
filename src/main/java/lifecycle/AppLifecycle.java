/*
 * Counts started activities app-wide so registered callbacks hear onForeground when the count
 * rises from zero and onBackground when it falls back to zero. The single shared observer hooks
 * into the application on the first register call that finds its instance.
 */
package lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells when the app comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops).
 */
public class AppLifecycle implements android.app.Application.ActivityLifecycleCallbacks {

    public static final AppLifecycle observer = new AppLifecycle();

    public interface AppLifecycleCallback {
        void onForeground();

        void onBackground();
    }

    private final List<AppLifecycleCallback> callbacks = new CopyOnWriteArrayList<>();
    private int startedActivities;
    private boolean registered;

    private AppLifecycle() {
    }

    public synchronized void register(AppLifecycleCallback callback) {
        if (!registered) {
            Application application = Application.getInstance();
            if (application != null) {
                application.registerActivityLifecycleCallbacks(this);
                registered = true;
            }
        }
        // Added even when the hook failed; a callback added twice is called twice.
        callbacks.add(callback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment tests the old count, so a second activity starting while one is started
        // only raises the count to 2.
        if (startedActivities++ == 0) {
            for (AppLifecycleCallback callback : callbacks) {
                callback.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The zero guard keeps the count from going negative when a stop arrives without a counted
        // start, such as for an activity started before the hook.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (AppLifecycleCallback callback : callbacks) {
                callback.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
