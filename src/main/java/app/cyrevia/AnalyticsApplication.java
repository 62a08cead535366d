/*
 * Initializes the Mobile Ads SDK with the configured app id when the process starts, and lazily
 * builds one Analytics tracker from an XML config.
 */
package app.cyrevia;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker tracker;

    /**
     * Synchronized, so two first calls cannot each build a tracker; every later call returns the
     * cached one.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this.getApplicationContext(), getString(R.string.admob_id));

    }
}
