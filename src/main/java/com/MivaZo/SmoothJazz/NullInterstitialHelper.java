/*
 * Interstitial helper whose canLoad, isLoaded, canShow and isEnabled all return false and whose
 * release does nothing.
 */
package com.MivaZo.SmoothJazz;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected boolean canLoad(Activity activity) {
		return false;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected void release() {
		
	}

	@Override
	protected int getRequestType() {
	
		// Returns the same AdConstants request type as AppBrainInterstitialHelper.
		return AdConstants.REQUEST_TYPE;
	}

	@Override
	protected boolean isEnabled() {
		return false;
	}
}
