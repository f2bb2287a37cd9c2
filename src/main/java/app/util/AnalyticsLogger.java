/*
 * Sends Firebase Analytics events, and every public method here routes through logEventInternal.
 * That method adds the saved email when present, the device's Android ID as user_device, and the
 * user id or "not_logged" as userId. It then logs the bundle under the given key. Nothing is sent
 * when the context is null or no FirebaseAnalytics instance is available, and exceptions inside
 * logEventInternal are swallowed.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.AnalyticsProvider;
import settings.AppSettings;

public abstract class AnalyticsLogger {
    public static void logEvent(Context context, String key, Bundle b) {
        logEventInternal(context, key, b);
    }

    public static void logSimpleEvent(Context context, String key) {
        logEventInternal(context, key, null);
    }

    /**
     * A Bundle passed in is changed in place: the identity keys are written into it and overwrite
     * any keys of the same name.
     */
    public static void logEventInternal(Context context, String key, Bundle b) {
        if (context != null) {
            try {
                FirebaseAnalytics fa = AnalyticsProvider.getInstance(context).getFirebaseAnalytics();
                if (fa != null) {
                    Bundle bundle = b;
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    String email = AppSettings.getInstance(context).getEmail();
                    if (email != null && !email.isEmpty()) {
                        bundle.putString("email", email);
                    }
                    // ANDROID_ID is read through the application context's content resolver.
                    String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (deviceId != null && !deviceId.isEmpty()) {
                        bundle.putString("user_device", deviceId);
                    }
                    String uid = AppSettings.getInstance(context).getUserId();
                    if (uid != null && !uid.isEmpty()) {
                        bundle.putString("userId", uid);
                    } else {
                        // A fixed placeholder, so every event that is sent carries a userId key.
                        bundle.putString("userId", "not_logged");
                    }
                    fa.logEvent(key, bundle);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Logs the same event as logCountryError, with a response code of 0.
     */
    public static void logErrorReason(Context context, String message) {
        logCountryError(context, message, 0);
    }

    public static void logCountryError(Context context, String message, int responseCode) {
        try {
            Bundle b = new Bundle();
            // Stored as a double, so a code of 403 is sent as 403.0.
            b.putDouble("response_code", responseCode);
            if (FormatUtils.isNotEmpty(message)) {
                b.putString("reason", message);
            } else {
                b.putString("reason", "not set");
            }
            // Sent under the fixed key get_country_error, whatever the message is.
            logEventInternal(context, "get_country_error", b);
        } catch (Exception e) {

        }
    }

    public static void logLogin(Context context, Bundle b) {
        logEventInternal(context, "login", b);
    }

    /**
     * purchaseType becomes the event name, and value and currency are added to the given or a new
     * bundle, for example 4.99 with its currency code.
     */
    public static void logPurchase(Context context, Purchase p, String purchaseType,
                                   double value, String currency, Bundle b) {
        Bundle bundle = b;
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putDouble("value", value);
        bundle.putString("currency", currency);
        logEventInternal(context, purchaseType, bundle);
    }

    public static void logShare(Context context) {
        logEventInternal(context, "share", null);
    }

    /**
     * Sends the store country from settings and the device country, each replaced by "not set"
     * when empty, under trading_not_available.
     */
    public static void logTradingUnavailable(Context context) {
        try {
            Bundle b = new Bundle();
            String storeCountry = AppSettings.getInstance(context).getStoreCountry();
            if (FormatUtils.isNotEmpty(storeCountry)) {
                b.putString("store_country", storeCountry);
            } else {
                b.putString("store_country", "not set");
            }
            String deviceCountry = FormatUtils.getCountryCode(context);
            if (FormatUtils.isNotEmpty(deviceCountry)) {
                b.putString("device_country", deviceCountry);
            } else {
                b.putString("device_country", "not set");
            }
            logEventInternal(context, "trading_not_available", b);
        } catch (Exception e) {

        }
    }
}
