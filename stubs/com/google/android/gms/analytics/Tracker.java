/* Stand-in for the analytics service's tracker (outside code no registry serves here); only what this app calls.
 * Hits are kept in a list, not sent. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();
    public String screenName;
    public boolean advertisingIdCollection;

    public void enableAdvertisingIdCollection(boolean enabled) { advertisingIdCollection = enabled; }

    public void setScreenName(String screenName) { this.screenName = screenName; }

    public synchronized void send(Map<String, String> hit) { hits.add(new HashMap<>(hit)); }
}
