// Stand-in for the Facebook Audience Network SDK (not served at this version): loads call back as a network with a placeholder ad would; an empty placement id gives onError.
package com.facebook.ads;

public interface AdListener {

	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
