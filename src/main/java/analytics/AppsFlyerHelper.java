package analytics;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import app.analytics.AnalyticsProvider;

/** Ties the analytics events to the signed-in customer. */
public class AppsFlyerHelper {

    private static AppsFlyerHelper instance;

    public static synchronized AppsFlyerHelper getInstance() {
        if (instance == null) {
            instance = new AppsFlyerHelper();
        }
        return instance;
    }

    /** Events sent from now on carry this user id (none when it is empty). */
    public void setCustomerUserId(String userId) {
        AnalyticsProvider.getInstance(Application.getInstance()).getFirebaseAnalytics()
                .setUserId(userId == null || userId.isEmpty() ? null : userId);
    }
}
