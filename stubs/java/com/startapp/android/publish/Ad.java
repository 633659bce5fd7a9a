// Stand-in for the StartApp SDK (not served): loads call back as a network with a placeholder ad would; an empty app id gives onFailedToReceiveAd.
package com.startapp.android.publish;

public class Ad {
}
