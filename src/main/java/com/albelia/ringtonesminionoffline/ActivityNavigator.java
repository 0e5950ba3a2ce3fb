/*
 * Opens a dashboard entry by reflection: a name without a dot is prefixed with the app's package
 * name, an Activity subclass is started, and any other class is built with its no-argument
 * constructor and asked to runIntent(Context). Every failure is logged and swallowed.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a dashboard entry by class name: an activity is started, any other class is asked to
 * runIntent(Context).
 */
public final class ActivityNavigator {
    private ActivityNavigator() {
    }

    public static void openActivity(Context context, String className) {
        String name = className.contains(".") ? className : context.getPackageName() + "." + className;
        try {
            Class<?> c = Class.forName(name);
            if (Activity.class.isAssignableFrom(c)) {
                Intent intent = new Intent(context, c);
                if (!(context instanceof Activity)) {
                    // Starting an activity from a context that is not an Activity needs a new
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                c.getMethod("runIntent", Context.class).invoke(c.newInstance(), context);
            }
        } catch (Exception e) {
            Log.e("ActivityNavigator", "Unable to open " + name, e);
        }
    }
}
