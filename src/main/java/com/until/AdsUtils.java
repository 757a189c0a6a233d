/*
 * Wraps the Google Mobile Ads calls for interstitial and banner ads. Each load builds a new
 * default AdRequest, and an interstitial is shown only once it has finished loading.
 */
package com.until;

import android.app.Activity;
import android.content.Context;

import com.cyneto.hide_photo_videos_lock.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdsUtils {
    private Activity activity;

    public AdsUtils(Activity activity) {
        this.activity = activity;
    }

    public void loadInterstitial(InterstitialAd ad) {
        // The unit id comes from the interstitial_unit string of the activity given to the
        // constructor.
        ad.setAdUnitId(activity.getString(R.string.interstitial_unit));
        ad.loadAd(new AdRequest.Builder().build());
    }

    public void showInterstitial(InterstitialAd ad) {
        // Does nothing with a null ad or one still loading, so callers may call it at any time.
        if (ad != null && ad.isLoaded()) {
            ad.show();
        }
    }

    /**
     * Reuses the given ad if there is one and sets the unit id only on a newly made ad. Either way
     * a new load starts, and the caller should keep the returned ad.
     */
    public static InterstitialAd createInterstitial(Context context, InterstitialAd ad, String unitId) {
        if (ad == null) {
            ad = new InterstitialAd(context);
            ad.setAdUnitId(unitId);
        }
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    /**
     * The banner starts loading here; the caller adds it to a layout and gets its events through
     * the listener.
     */
    public static AdView createBannerAd(Context context, String unitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(unitId);
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }
}
