/* Stand-in for an outside ad service's entry point (no registry serves it here); only what this app calls.
 * No ads are fetched or shown: requests are only counted. */
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class AppBrain {
    public static class Ads {
        /** Number of maybeShowInterstitial calls. */
        public int interstitialRequests;

        /** Returns false: no ad is shown here. */
        public boolean maybeShowInterstitial(Activity activity) { interstitialRequests++; return false; }
    }

    private static final Ads ads = new Ads();
    public static boolean initialized;

    public static void init(Context context) { initialized = true; }

    public static Ads getAds() { return ads; }
}
