// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which is not served here.
// The stand-in ads never call it, since they load no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
