// Stand-in for the StartApp SDK (not served): loads call back as a network with a placeholder ad would; an empty app id gives onFailedToReceiveAd.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

	static String appId = "";

	public static void init(Context context, String developerId, String appId, boolean returnAds) {
		StartAppSDK.appId = appId;
	}
}
