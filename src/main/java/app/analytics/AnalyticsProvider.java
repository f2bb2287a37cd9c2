/*
 * Lazily builds one provider holding the FirebaseAnalytics instance, taken from the application
 * context rather than the caller's. getInstance is synchronized, so racing first calls build just
 * one, and every later call ignores its context.
 */
package app.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Hands out the app's analytics instance. */
public class AnalyticsProvider {

    private static AnalyticsProvider instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private AnalyticsProvider(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public static synchronized AnalyticsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsProvider(context);
        }
        return instance;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }
}
