package com.MivaZo.SmoothJazz;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: no ad network is configured, so there is never an ad to show.
 */
final class AdManager {
    private AdManager() {
    }

    // Without an ad the content ad area takes no room.
    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    // Nothing was loaded, so there is nothing to refresh.
    static void refresh() {
    }
}
