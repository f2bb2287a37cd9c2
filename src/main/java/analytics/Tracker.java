package analytics;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import app.util.AnalyticsLogger;

/** Sends the configured tracking event when an order has been placed. */
public class Tracker {

    private static Tracker instance;

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    /** Logs the event named {@code eventName}; an empty name means no tracking is configured. */
    public void track(String eventName) {
        if (eventName != null && !eventName.isEmpty()) {
            AnalyticsLogger.logSimpleEvent(Application.getInstance(), eventName);
        }
    }
}
