/*
 * Stand-in for the Google analytics service, which no registry here serves. Its trackers log
 * each hit instead of sending it.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Creates a tracker from its configuration resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Reports the activity's start. */
    public void reportActivityStart(Activity activity) {
    }
}
