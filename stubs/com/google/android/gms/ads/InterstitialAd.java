/* Stand-in for the mobile ads service's interstitial ad (outside code no registry serves here); only what this app calls.
 * No ad server here: a load is recorded and no ad ever becomes loaded. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public String adUnitId;
    /** Number of loadAd calls. */
    public int loadRequests;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void loadAd(AdRequest request) { loadRequests++; }

    public boolean isLoaded() { return false; }

    public void show() { }
}
