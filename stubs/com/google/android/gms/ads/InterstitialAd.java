// Stand-in for the interstitial ad of Google Mobile Ads (not served by any registry here). It
// never fills: the request that makes it ends at once with no ad, so it is never loaded nor
// loading and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener = new AdListener();

	public InterstitialAd(Context context) {
	}

	public AdListener getAdListener() {
		return listener;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean isLoading() {
		return false;
	}

	public void show() {
	}
}
