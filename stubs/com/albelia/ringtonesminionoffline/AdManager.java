// Stand-in for the ad service: no ad SDK is available, so no banner is ever loaded and the ad
// container stays hidden.
package com.albelia.ringtonesminionoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
