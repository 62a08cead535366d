/*
 * Stand-in for the Google ads service's full-screen ad. There is no ad server, so no ad is ever
 * ready and show does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    /** Whether an ad is ready to show. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the ready ad. */
    public void show() {
    }
}
