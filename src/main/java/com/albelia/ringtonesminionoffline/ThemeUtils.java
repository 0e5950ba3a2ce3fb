package com.albelia.ringtonesminionoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The context themed as the named activity is, or the context itself if it is no activity. */
    public static Context resolveTheme(Context context, String className) {
        String name = className.contains(".") ? className : context.getPackageName() + "." + className;
        try {
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), name), 0).getThemeResource();
            return new ContextThemeWrapper(context, theme != 0 ? theme : context.getApplicationInfo().theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }

    /** The resource id that a theme attribute holds, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour that a theme attribute holds, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, which tints icons and text. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback. */
    public static int getSecondaryColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
