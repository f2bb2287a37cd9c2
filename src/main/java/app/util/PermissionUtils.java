/*
 * Helpers for Android runtime permissions: check one permission, request one, and pass the results
 * on to a PermissionCallback.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {
    public static boolean hasPermission(Context context, String perm) {
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }

    public static void handleResults(int[] grantResults, PermissionCallback callback) {
        // The callback fires once per result. For example, three results with one denial give two
        // onGranted calls and one onDenied call, and an empty array calls nothing.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
        }
    }

    public static void requestPermission(Activity activity, String type, int code) {
        // Requests a single permission; the code comes back with the results in the activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{type}, code);
    }
}
