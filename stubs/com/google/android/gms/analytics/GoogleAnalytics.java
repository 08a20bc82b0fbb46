/* Stand-in for the analytics service's entry point (outside code no registry serves here); only what this app calls. Nothing is sent anywhere. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) { return new Tracker(); }

    public void dispatchLocalHits() { }

    public void reportActivityStart(Activity activity) { }

    public void reportActivityStop(Activity activity) { }
}
