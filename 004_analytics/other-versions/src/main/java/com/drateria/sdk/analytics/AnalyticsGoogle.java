/*
 * Reports events to Google Analytics. Each send builds one event hit: its category is the
 * component and category joined by an underscore, its action is the message, and its label is the
 * device model read once at construction. The tracker is built on the first send and reused after
 * that, and the other interface methods do nothing.
 */
package com.drateria.sdk.analytics;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsGoogle implements IAnalytics {

    private Context analyticsContext;
    private Tracker analyticsTracker;
    private boolean isAnalyticsOn = true;
    private String buildModel;

    public AnalyticsGoogle(Context context) {
        this.analyticsContext = context;
        buildModel = Build.MODEL;
    }

    @Override
    public void send(Analytics.Verbosity verbosityLevel, String component, String category, String description) {
        if (isAnalyticsOn) {
            analyticsTracker = getDefaultTracker();
            // For component "4FF" and category "capture" the hit category is "4FF_capture";
            // verbosityLevel plays no part here.
            analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(component + "_" + category)
                    .setAction(description)
                    .setLabel(buildModel)
                    .build());
        }
    }
    @Override
    public void sendDataInternalUse(Analytics.Verbosity verbosityLevel, String Comp, byte[] data, String tag, String message) {
        //Do nothing
    }

    @Override
    public void provideCredentials(String serverID, String serverPassword) {
        // Not implemented for Google Analytics
    }

    @Override
    public void sendInternalUse(Analytics.Verbosity verbosityLevel, String Comp, String tag, String message) {
        //Do nothing
    }


    /**
     * Synchronized so that concurrent first calls build at most one tracker.
     */
    synchronized private Tracker getDefaultTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(analyticsContext);
            analyticsTracker = analytics.newTracker("UA-XXXXXXXXX-X");
        }
        return analyticsTracker;
    }
}
