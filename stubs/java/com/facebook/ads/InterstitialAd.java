// Stand-in for the Facebook Audience Network SDK (not served at this version): loads call back as a network with a placeholder ad would; an empty placement id gives onError.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		AdLoader.load(this, placementId, new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				if (listener != null) listener.onError(ad, adError);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				loaded = true;
				if (listener != null) listener.onAdLoaded(ad);
			}

			@Override
			public void onAdClicked(Ad ad) {
			}
		});
	}

	// Shows the placeholder ad: it is reported displayed, and once seen it is used up
	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		if (listener != null) listener.onInterstitialDisplayed(this);
		return true;
	}

	public void destroy() {
		listener = null;
		loaded = false;
	}
}
