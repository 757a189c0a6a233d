// Stand-in for the ad-free purchase check (billing), which is not served here.
// It answers "not ad-free"; only a test's own call to setAdFreeForTest may change that.
package com.adfree;

import android.content.Context;

public class AdFreeChecker {
    private static boolean adFree = false;

    public static boolean isAdFree(Context context) {
        return adFree;
    }

    // For tests only.
    public static void setAdFreeForTest(boolean value) {
        adFree = value;
    }
}
