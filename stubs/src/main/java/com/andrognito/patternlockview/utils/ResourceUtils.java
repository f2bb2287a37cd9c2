// Stand-in for PatternLockView's ResourceUtils (com.andrognito.patternlockview, not served here):
// a colour resource of the given context.
package com.andrognito.patternlockview.utils;

import android.content.Context;

public class ResourceUtils {

    private ResourceUtils() {}

    public static int getColor(Context context, int colorRes) {
        return context.getResources().getColor(colorRes, context.getTheme());
    }
}
