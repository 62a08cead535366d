/*
 * Stand-in for the Google ads service, which no registry here serves. There is no ad server:
 * set-up only records the app id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    /** Sets up the ads library for the app id. */
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "no ad server; app id " + appId);
    }
}
