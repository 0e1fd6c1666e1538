/*
 * Forwards analytics events to Google Analytics as event hits and ignores every file-logging call
 * of the interface. send gets a Tracker through getDefaultTracker, which builds one from the
 * stored context and the build-configured tracking ID and then reuses it. Each event maps its
 * category to the hit category, its event text to the action and its component to the label.
 */
package com.drateria.sdk.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * This class uses the google api to send analytics data
 */
public class AnalyticsGoogle implements IAnalytics {

    private final Context analyticsContext;
    private com.google.android.gms.analytics.Tracker analyticsTracker;

    public AnalyticsGoogle(Context context) {
        this.analyticsContext = context;
    }

    /**
     * The file-logging, labelling and credential methods are empty here, so only send has any
     * effect in this implementation.
     */
    @Override
    public void log_string(String verbosity, String component, String tag, String message) {

    }

    @Override
    public void log_data(byte[] data, String verbosity, String component, String tag, String message) {

    }

    @Override
    public void set_log_label(String label) {

    }

    @Override
    public void split_log() {

    }

    @Override
    public void provide_credentials(String serverID, String serverPassword) {

    }


    /**
     * Marks a point in the system for Google Analytics
     * @param component - component related to the event
     * @param category - event category
     * @param event - event that occured
     */
    @Override
    public void send(String component, String category, String event){
        // The Tracker comes from the synchronized getter, and the hit is sent only when a Tracker
        // was obtained.
        analyticsTracker = getDefaultTracker();
        if (analyticsTracker != null) {
            analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(event)
                    .setLabel(component)
                    .build());
        }
    }

    /**
     * Synchronized so that only one thread at a time can run the null check and create the
     * Tracker; once the field is set, later calls return the cached instance.
     */
    synchronized private Tracker getDefaultTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.analyticsContext);
            analyticsTracker = analytics.newTracker(BuildConfig.GOOGLE_ANALYTICS_ID);
        }

        return analyticsTracker;
    }
}
