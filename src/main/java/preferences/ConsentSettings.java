package preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's answer to the tracking-consent question when consent is managed by the consent
 * form rather than by the app's own setting; no answer means no consent.
 */
public class ConsentSettings {

    private static ConsentSettings instance;

    private final SharedPreferences prefs;

    private ConsentSettings(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentSettings(context);
        }
        return instance;
    }

    public boolean isConsentGranted() {
        return prefs.getBoolean("consent_granted", false);
    }
}
