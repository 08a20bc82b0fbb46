/* Stand-in for the mobile ads service's AdRequest (outside code no registry serves here); only what this app calls. No network. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
