/*
 * Stand-in for the Google ads service's ad listener. No ad is ever shown, so nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when a shown ad is closed. */
    public void onAdClosed() {
    }
}
