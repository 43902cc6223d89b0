// Stand-in for the analytics SDK's entry point (com.google.analytics.tracking.android.GoogleAnalytics):
// hands out in-memory Trackers; nothing leaves the device.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        // Returns a new instance on each call, whereas the SDK returns one shared instance.
        return new GoogleAnalytics();
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
