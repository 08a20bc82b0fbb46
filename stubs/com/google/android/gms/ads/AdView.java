/* Stand-in for the mobile ads service's banner view (outside code no registry serves here); only what this app calls.
 * It is an empty view: no ad server is contacted, loadAd only records the request. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    /** The last request passed to loadAd, or null. */
    public AdRequest lastRequest;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void loadAd(AdRequest request) { lastRequest = request; }
}
