// Stand-in for the Facebook Audience Network SDK (not served at this version): loads call back as a network with a placeholder ad would; an empty placement id gives onError.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

// Answers a load on the main thread, as a network reply would arrive
class AdLoader {

	static void load(final Ad ad, final String placementId, final AdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (TextUtils.isEmpty(placementId)) {
					listener.onError(ad, new AdError("No fill: empty placement id"));
				} else {
					listener.onAdLoaded(ad);
				}
			}
		});
	}
}
