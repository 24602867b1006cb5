// Stand-in for the ad listener of Google Mobile Ads (not served by any registry here).
package com.google.android.gms.ads;

public class AdListener {

	public void onAdClosed() {
	}
}
