// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the
// device helpers of the library.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.os.Build;

public class Utils {

    private Utils() {}

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
