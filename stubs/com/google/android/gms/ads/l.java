// Stand-in for the interstitial ad of Google Mobile Ads (not served by any registry here). It
// never fills: the request that makes it ends at once with no ad, so it is never loaded nor
// loading and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class l {
	private c_2 listener = new c_2();

	public l(Context context) {
	}

	/** the ad listener */
	public c_2 a() {
		return listener;
	}

	/** sets the ad listener */
	public void g(c_2 listener) {
		this.listener = listener;
	}

	/** an ad is loaded */
	public boolean d() {
		return false;
	}

	/** an ad is loading */
	public boolean e() {
		return false;
	}

	public void show() {
	}
}
