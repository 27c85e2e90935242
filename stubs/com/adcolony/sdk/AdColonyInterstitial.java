// Stand-in for the AdColony SDK (com.adcolony.sdk): a filled interstitial; never made here, as no ad fills.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    /**
     * Always false here; in the SDK it reports whether the ad showed.
     */
    public boolean show() {
        return false;
    }
}
