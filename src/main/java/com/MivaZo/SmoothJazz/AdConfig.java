package com.MivaZo.SmoothJazz;

import android.app.Activity;

/**
 * Stand-in: no ad network is configured, so no screen has an ad configuration.
 */
final class AdConfig {
    private AdConfig() {
    }

    static AdConfig forActivity(Activity activity) {
        return null;
    }
}
