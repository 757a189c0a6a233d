// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads), which is not served here.
// It loads no ad: isLoaded() stays false, show() does nothing and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false here, whereas the Google Mobile Ads class returns true once an ad has finished
     * loading.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
