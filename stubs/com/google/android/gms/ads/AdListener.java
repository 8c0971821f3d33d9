// Stand-in for the Google Mobile Ads listener, which no registry here serves: onAdClosed() is called
// when an interstitial closes, onAdLoaded() when an ad has loaded; the stand-in never calls them, as
// no ad loads.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
