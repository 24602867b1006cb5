package com.pelrolix.montenegro_free;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Ads of the screens: a banner in the screen's container and, for FlagStart, an interstitial
 * shown between the menu and the screen it opens.
 */
public class AdManager {
	private Activity activity;
	private InterstitialAd interstitial;

	public AdManager(Activity activity) {
		this(activity, false);
	}

	/**
	 * With withInterstitial, an interstitial is requested at once, so it can load while the
	 * intro shows.
	 */
	public AdManager(Activity activity, boolean withInterstitial) {
		this.activity = activity;
		if (withInterstitial)
			interstitial = new InterstitialAd(activity);
	}

	/**
	 * The banner fills the container. The caller destroys, pauses and resumes it with its own
	 * life cycle.
	 */
	public AdView setupBanner(FrameLayout container, Activity activity) {
		AdView banner = new AdView(activity);
		container.addView(banner);
		return banner;
	}

	public InterstitialAd getInterstitial() {
		return interstitial;
	}

	public boolean isAdLoading() {
		return interstitial != null && interstitial.isLoading();
	}

	/**
	 * Shows the interstitial when one has loaded; its listener's onAdClosed() runs when it closes. With
	 * request set, a manager that has none asks for one for the next time.
	 */
	public void showInterstitial(boolean request) {
		if (interstitial != null && interstitial.isLoaded())
			interstitial.show();
		else if (request && interstitial == null)
			interstitial = new InterstitialAd(activity);
	}
}
