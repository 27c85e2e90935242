// Stand-in for the AdColony SDK (com.adcolony.sdk), an ad service the registry does not serve.
// No ad network is reached: every interstitial request is answered "not filled".
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {
    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        listener.onRequestNotFilled(new AdColonyZone());
        return false;
    }
}
