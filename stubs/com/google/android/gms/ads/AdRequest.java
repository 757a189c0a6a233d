// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which is not served here.
// It carries nothing: the stand-in ad views load no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
