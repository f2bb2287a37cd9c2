// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here): the
// events the app logs go to the device log instead of an analytics server.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private String userId;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + (params != null ? params.toString() : "{}") + (userId != null ? " user " + userId : ""));
    }

    /** Events logged from now on carry this user id; null for none. */
    public void setUserId(String id) {
        userId = id;
    }
}
