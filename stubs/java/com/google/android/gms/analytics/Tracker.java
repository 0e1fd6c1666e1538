/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics-impl, not served
 * by Maven Central). Only the members AnalyticsGoogle calls; a hit is not sent anywhere, it is
 * written to the log under the tag "GAv4" with the tracking id.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        hit.put("&tid", trackingId);
        Log.i("GAv4", "Hit: " + hit);
    }
}
