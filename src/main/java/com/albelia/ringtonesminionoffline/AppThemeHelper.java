package com.albelia.ringtonesminionoffline;

import android.content.Context;

/**
 * Reads the app name, used in the fallback share text.
 */
public class AppThemeHelper {
    /**
     * Gives the string resource of the application label, or 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Gives the app name from the given resource, or the application label when resId is 0.
     */
    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
