/*
 * Forwards log calls to Android Log and to Analytics, tagging each Analytics call with "4FE".
 * Integer severities are mapped through Verbosity.resolve.
 */
package com.drateria.sdk.fourfintegration;

import android.support.annotation.Keep;
import android.util.Log;

import com.drateria.sdk.analytics.Analytics;

@Keep
public class PlatformLoggerConnector
{
    @Keep
    public void logString(int severityLevel, String tag, String log)
    {
        // Always written to logcat at debug level, whatever the severity, as well as sent to
        // Analytics.
        Log.d(tag, log);
        Analytics.send(Analytics.Verbosity.resolve(severityLevel), "4FE", tag, log);
    }

    // An API for sending data for internal use.
    @Keep
    public void logDataForInternalUse(int severityLevel, byte[] data, String tag, String log)
    {
        Analytics.sendDataInternalUse(Analytics.Verbosity.resolve(severityLevel), "4FE", data, tag, log);
    }

    @Keep
    public void logCredentialsForInternalUse(int severityLevel, String secretServerID, String secretServerPassword)
    {
        // severityLevel is not used here. Both credential values are passed straight to
        // Analytics.provideCredentials.
        Analytics.provideCredentials(secretServerID, secretServerPassword);
    }

    // An API for sending a log string for internal use.
    @Keep
    public void logStringForLogFileInternalUse(int severityLevel, String tag, String log)
    {
        Analytics.sendInternalUse(Analytics.Verbosity.resolve(severityLevel), "4FE", tag, log);
    }
}
