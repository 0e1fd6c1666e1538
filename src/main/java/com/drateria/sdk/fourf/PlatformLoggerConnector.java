package com.drateria.sdk.fourf;

import androidx.annotation.Keep;

import com.drateria.sdk.analytics.Analytics;

/**
 * Endpoint for registering a log callback so JNI has a way of knowing where to log data
 */
// The native library looks these methods up by name, so @Keep stops minifiers from renaming them
@Keep
public class PlatformLoggerConnector {
    /**
     * Every event is sent under the fixed source "4FF".
     */
    @Keep
    public void sendEvent(String category, String event) {
        Analytics.send("4FF", category, event);
    }

    @Keep
    public void logData(int verbosity, byte[] data, String tag, String message) {
        // The native verbosity int is mapped through Analytics.Verbosity.resolve.
        Analytics.logData(Analytics.Verbosity.resolve(verbosity), data, "4FF", tag, message);
    }

    @Keep
    public void provideLogCredentials(String project, String key) {
        // The credentials from native code are handed straight to Analytics.
        Analytics.provideCredentials(project, key);
    }

    @Keep
    public void logString(int verbosity, String tag, String message) {
        Analytics.logString(Analytics.Verbosity.resolve(verbosity), "4FF", tag, message);
    }

}
