// Stand-in for the Facebook Audience Network SDK (not served at this version): loads call back as a network with a placeholder ad would; an empty placement id gives onError.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

// A banner: once loaded, a grey bar of the size's height that reads "Ad"
public class AdView extends TextView implements Ad {

	private final String placementId;
	private AdListener listener;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		this.placementId = placementId;
		setText("Ad");
		setGravity(android.view.Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (size.getHeight() * context.getResources().getDisplayMetrics().density)));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		AdLoader.load(this, placementId, listener);
	}

	public void destroy() {
		listener = null;
	}
}
