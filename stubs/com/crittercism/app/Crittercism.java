/* Stand-in for an outside crash-reporting service (no registry serves it here); only what this app calls. Reports nothing. */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {
    public static String appId;

    public static void init(Context context, String id) { appId = id; }
}
