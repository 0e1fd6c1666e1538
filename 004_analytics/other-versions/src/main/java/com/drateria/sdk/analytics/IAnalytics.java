/*
 * Contract for analytics backends; Analytics passes each call on to every backend, and a backend
 * may ignore calls it does not support, such as credentials.
 */
package com.drateria.sdk.analytics;

public interface IAnalytics {
    public void send (Analytics.Verbosity verbosityLevel, String component, String category, String message);
    public void provideCredentials(String serverID, String serverPassword);
    void sendDataInternalUse(Analytics.Verbosity verbosityLevel, String Comp, byte[] data, String tag, String message);
    void sendInternalUse(Analytics.Verbosity verbosityLevel, String Comp, String tag, String message);
}
