// Stand-in for the analytics SDK's activity tracker (com.google.analytics.tracking.android.EasyTracker):
// logs each activity start and stop; sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d("analytics", "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("analytics", "stop " + activity.getClass().getSimpleName());
    }
}
