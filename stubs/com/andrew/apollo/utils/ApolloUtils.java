/* Stand-in for an outside utility class this app calls (not served by any registry): platform version checks. */
package com.andrew.apollo.utils;

import android.os.Build;

public final class ApolloUtils {
    private ApolloUtils() { }

    public static boolean hasJellyBean() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; }

    public static boolean hasLollipop() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }
}
