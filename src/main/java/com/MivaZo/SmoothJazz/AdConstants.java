package com.MivaZo.SmoothJazz;

/**
 * Stand-in: no ad network is configured; the interstitial helpers report this request type.
 */
final class AdConstants {
    static final int REQUEST_TYPE = 0;

    private AdConstants() {
    }
}
