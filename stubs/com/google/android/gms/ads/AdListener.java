// Stand-in for the Google Mobile Ads listener, which no registry here serves: a() is called when an
// interstitial closes, d() when an ad has loaded; the stand-in never calls them, as no ad loads.
package com.google.android.gms.ads;

public class AdListener {
    public void a() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
