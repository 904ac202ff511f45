/*
 * Interstitial helper for the "appbrain" network whose checks canLoad, isLoaded, canShow and
 * isEnabled each return false, and whose release does nothing.
 */
package com.MivaZo.SmoothJazz;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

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
	
		// Uses the shared AdConstants request type, like NullInterstitialHelper.
		return AdConstants.REQUEST_TYPE;
	}

	@Override
	protected boolean isEnabled() {
		return false;
	}

	@Override
	public String getNetworkName() {
		return "appbrain";
	}

}
