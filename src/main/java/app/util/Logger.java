package app.util;

import android.util.Log;

/** The app's log lines, written to the Android log under the caller's tag. */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg != null ? msg : "null");
    }
}
