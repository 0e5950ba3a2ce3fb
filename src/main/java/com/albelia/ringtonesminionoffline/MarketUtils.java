package com.albelia.ringtonesminionoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

public final class MarketUtils {
    private MarketUtils() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package id of a "details?id=..." link, or "". */
    public static String getAmazonId(String sublink) {
        // For "details?id=abc&x=1", start is 8 and the result is "abc"; without an '&' the id runs
        // to the end.
        int start = sublink.indexOf("id=");
        if (!sublink.startsWith("details?") || start < 0) {
            return "";
        }
        int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start + 3) : sublink.substring(start + 3, end);
    }

    public static boolean isGooglePlay() {
        return false;
    }

    public static String resolveLink(Context context, String sublink) {
        // An empty sublink gives null; otherwise the sublink is appended unchanged.
        return sublink.length() == 0 ? null : "market://" + sublink;
    }

    /** Opens the link, or the fallback when nothing handles it, or says it can't. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            } catch (ActivityNotFoundException e2) {
                // Shown only when neither the link nor the fallback finds an activity.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
