// Stand-in for the StartApp SDK (not served): loads call back as a network with a placeholder ad would; an empty app id gives onFailedToReceiveAd.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class StartAppAd extends Ad {

	private boolean ready;

	public StartAppAd(Context context) {
	}

	public boolean isReady() {
		return ready;
	}

	public void loadAd() {
		loadAd(null);
	}

	// Answers on the main thread, as a network reply would arrive
	public void loadAd(final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ready = !TextUtils.isEmpty(StartAppSDK.appId);
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.onReceiveAd(StartAppAd.this);
				} else {
					listener.onFailedToReceiveAd(StartAppAd.this);
				}
			}
		});
	}

	// Shows the placeholder ad, which is then used up
	public boolean showAd() {
		boolean shown = ready;
		ready = false;
		return shown;
	}

	// The exit ad: shown when one is ready
	public void onBackPressed() {
		showAd();
	}
}
