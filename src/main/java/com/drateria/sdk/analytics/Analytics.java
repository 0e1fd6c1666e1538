package com.drateria.sdk.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Analytics logging for sending analytics data along with optional data logging to a file.
 */
public class Analytics {
    private final static String LOG_TAG = Analytics.class.getName();
    
    /**
     * Codes rise from VERBOSE (0) to OFF (4). logString and logData drop any call whose code is
     * below the current threshold.
     */
    public enum Verbosity {
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        ERROR(3),
        OFF(4);

        private final int code;

        Verbosity(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public static Verbosity resolve(int what) {
            Verbosity[] values = Verbosity.values();
            for (Verbosity value : values) {
                if (value.code == what) return value;
            }
            // An unknown code falls back to ERROR, e.g. resolve(7) returns ERROR rather than null.
            return ERROR;
        }

        /**
         * Each constant maps to its own name. The sinks receive this text instead of the enum.
         */
        public static String toString(Verbosity v){
            String outString = "";
            switch (v){
                case VERBOSE:
                    outString = "VERBOSE";
                    break;
                case DEBUG:
                    outString = "DEBUG";
                    break;
                case INFO:
                    outString = "INFO";
                    break;
                case ERROR:
                    outString = "ERROR";
                    break;
                case OFF:
                    outString = "OFF";
                    break;
            }
            return outString;
        }
    }



    /**
     * Volatile makes the double-checked locking in init publish a fully built instance to other
     * threads.
     */
    private volatile static Analytics siAnalytics;

    private static boolean analytics_enabled = BuildConfig.ANALYTICS_ENABLED;
    /**
     * Starts at OFF, so logString and logData drop VERBOSE to ERROR calls, and setLogLabel and
     * splitLog do nothing, until setLogVerbosity raises the level.
     */
    private static Verbosity logVerbosity = Verbosity.OFF;

    /**
     * Assigned inside the constructor, which finishes before siAnalytics is set. Readers that
     * first see a non-null siAnalytics therefore find this array filled.
     */
    private static IAnalytics[] mAnalyticsTypes;

    private Analytics(Context context) {
        mAnalyticsTypes = new IAnalytics[] {
                new AnalyticsGoogle(context),
                new LoggingVeridium(context)
        };
    }

    /**
     * Initialize analytics logging
     * MUST be called prior to any other analytics calls
     * @param context the context in which analytics is initializing
     */
    public static void init(Context context) {
        if (siAnalytics == null) {
            //check if the instance is already initialized
            synchronized (Analytics.class) {
                //check again as multiple threads can reach the above step
                if (siAnalytics == null) {
                    // The application context keeps the long-lived singleton from holding an
                    // Activity. The given context is used only when no application context is
                    // returned.
                    siAnalytics = new Analytics(context.getApplicationContext() == null ? context : context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Sets the log verbosity level (might be quite verbose!)
     * @param v the verbosity level to log at
     */
    public static void setLogVerbosity(Verbosity v) {
        Analytics.logVerbosity = v;
    }

    public static void send(String component, String category, String event){
        if (siAnalytics != null) {
            // Only send is gated by the build flag; logString and logData still reach every sink
            // when it is false.
            if (analytics_enabled) {
                for (IAnalytics types : mAnalyticsTypes) {
                    types.send(component, category, event);
                }
            }
        } else {
            Log.d(LOG_TAG, "Analytics not initialized while trying to send analytics data");
        }
    }

    /**
     * Log information to a cache directory
     * @param verbosity Verbosity level
     * @param component - component related to the log
     * @param tag - tag of the log entry
     * @param message - user message
     */
    public static void logString(Verbosity verbosity, String component, String tag, String message) {
        // The threshold is checked before initialization, so filtered calls never emit the "not
        // initialized" message.
        if (verbosity.getCode() < Analytics.logVerbosity.getCode()) return;
        if (siAnalytics != null) {
            for (IAnalytics types : mAnalyticsTypes) {
                types.log_string(Verbosity.toString(verbosity), component, tag, message);
            }
        } else {
            Log.e(LOG_TAG, "Analytics not initialized while trying to log file data");
        }
    }

    /**
     * Log a block of data to a cache directory
     * @param verbosity - Verbosity level
     * @param data - the data to log
     * @param component - component related to the log
     * @param tag - tag of the log entry
     * @param message - message to link against the data
     */
    public static void logData(Verbosity verbosity, byte[] data, String component, String tag, String message) {
        if (verbosity.getCode() < Analytics.logVerbosity.getCode()) return;
        if (siAnalytics != null) {
            for (IAnalytics types : mAnalyticsTypes) {
                types.log_data(data, Verbosity.toString(verbosity), component, tag, message);
            }
        } else {
            Log.e(LOG_TAG, "Analytics not initialized while trying to send analytics data");
        }
    }

    public static void provideCredentials(String serverID, String serverPassword) {
        if (siAnalytics != null) {
            for (IAnalytics types : mAnalyticsTypes) {
                types.provide_credentials(serverID,serverPassword);
            }
        } else {
            Log.e(LOG_TAG, "Analytics not initialized while trying to set server credentials");
        }
    }

    /**
     * Set the current log label
     * @param label A string such as "enrol_session_1"
     */
    public static void setLogLabel(String label){
        // While verbosity is OFF a label is discarded, not stored, so it must be set again after
        // raising the level.
        if (logVerbosity == Verbosity.OFF) return;
        if (siAnalytics != null){
            for (IAnalytics types : mAnalyticsTypes) {
                types.set_log_label(label);
            }
        }
    }
    /**
     * Split the current log into a new log file. New log files are prefixed with a time stamp.
     * e.g., a log labelled "authentication" may have files like "08567060_authentication_logfile.csv"
     * where 08567060 is the time stamp when the log was created (or split) in hexadecimal format
     */
    public static void splitLog(){
        if (logVerbosity == Verbosity.OFF) return;
        if (siAnalytics != null){
            for (IAnalytics types : mAnalyticsTypes) {
                types.split_log();
            }
        }
    }
    /**
     * Sends the device information
     */
    public static void sendDeviceInfo(String comp)
    {
        try {
            String device_json = "{\"DEVICE\" : \"" + Build.DEVICE +
                    "\",\"MODEL\" : \"" + Build.MODEL +
                    "\",\"MANUFACTURER\" : \"" + Build.MANUFACTURER +
                    "\",\"RELEASE\" : \"" + Build.VERSION.RELEASE + "\"" +
                    ",\"SDK_INT\" : " + Build.VERSION.SDK_INT +
                    "}";
            // The event goes out under the caller's component, but the file log entry is always
            // tagged Comp.CORE.
            send(comp, Cat.INFO, device_json);
            logString(Analytics.Verbosity.INFO, Comp.CORE, Cat.INFO, device_json);
        } catch (RuntimeException e){
            Log.e(LOG_TAG,"Analytics failed to send device info");
        }
    }
    /**
     * Component     - used to tag the class responsible for the current analytics event
     */
    public class Comp {
        public static final String ANALYTICS    = "ANA";
        public static final String FOURF        = "4FF";
        public static final String VFACE        = "VFA";
        public static final String UBA          = "UBA";
        public static final String NATIVE_BIO   = "NBI";
        public static final String SERVER       = "SER";
        public static final String CORE         = "COR";
    }

    public class Cat {
        public static final String INFO             = "info";
        public static final String CAMERA           = "camera";
        public static final String CONFIG           = "config";
        public static final String AUTH             = "auth";
        public static final String ENROL            = "enrol";
        public static final String EXPORT           = "export";
        public static final String IMPORT           = "import";
        public static final String ENROL_EXPORT     = "enrolexport";
        public static final String LICENCE          = "licence";
        public static final String LIVENESS         = "liveness";
        public static final String SEQUENCE         = "sequence";

        public static final String ERROR            = "error";    // when error appears
        public static final String UEXCEPTION       = "uexception";   // exception uncaught causing crash
        public static final String EXCEPTION        = "exception";    // guided exception
    }
}
