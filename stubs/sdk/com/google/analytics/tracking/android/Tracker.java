// Stand-in for the analytics SDK's tracker (com.google.analytics.tracking.android.Tracker): logs
// each hit; sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d("analytics", trackingId + " " + params);
    }
}
