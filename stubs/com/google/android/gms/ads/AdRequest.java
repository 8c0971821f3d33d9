// Stand-in for the Google Mobile Ads request, which no registry here serves; a() builds it.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
