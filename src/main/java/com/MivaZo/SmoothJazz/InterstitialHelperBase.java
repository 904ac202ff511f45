package com.MivaZo.SmoothJazz;

import android.app.Activity;

/**
 * Stand-in: no ad network is configured. Base of the interstitial ad helpers.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean canLoad(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean canShow(Activity activity);

    protected abstract void release();

    protected abstract int getRequestType();

    protected abstract boolean isEnabled();

    // A helper without a network reports "none".
    public String getNetworkName() {
        return "none";
    }
}
