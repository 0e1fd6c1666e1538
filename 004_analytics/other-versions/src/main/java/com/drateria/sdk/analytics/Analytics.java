package com.drateria.sdk.analytics;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

@Keep
public class Analytics {

    private final static String LOG_TAG = Analytics.class.getName();

    private volatile static Analytics siAnalytics;
    private static Verbosity currVerbosity = Verbosity.resolve(1);
    private static IAnalytics[] mAnalyticsTypes;

    /**
     * The constructor of Analytics class. Sets the desired analytics types
     */
    private Analytics(Context context) {
        mAnalyticsTypes = new IAnalytics[]{
                new AnalyticsGoogle(context),
                new AnalyticsInternalUse(context)
        };
    }

    /**
     * Initializes internal data structures of the analytics
     */
    public static void init(Context context) {
        if (siAnalytics == null) {
            synchronized (Analytics.class) {
                if (siAnalytics == null) {
                    siAnalytics = new Analytics(context);
                }
            }
        }
    }

    @Keep
    public enum Verbosity {
        VERBOSE(0), DEBUG(1), INFO(2), ERROR(3);
        private int code;

        Verbosity(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static Verbosity resolve(int what) {
            Verbosity[] event = Verbosity.values();
            for (Verbosity item : event) {
                if (item.code == what) {
                    return item;
                }
            }
            return null;
        }

        public static String toString(Verbosity v) {
            String outString = "";
            switch (v) {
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
            }
            return outString;
        }
    }


    public static void setVerbosity(Verbosity v) {
        currVerbosity = v;
    }


    /**
     * Sends data if the verbosity level is appropriate. Once the verbosity is sent to all of the
     * analytics types, the type will make the decision on whether to actually send the analytics.
     * @param verbosityLevel
     *              The verbosity level of the analytics. Can be DEBUG, ERROR, INFO or VERBOSE
     * @param component
     *              The analytics has a 3 letter Component Code
     * @param category
     *              Category code may also be defined.
     * @param message
     *              The descriptive info of the analytics:  exact format depends on analytics type
     */
    public static void send(Verbosity verbosityLevel, String component, String category, String message) {
        if (siAnalytics != null) {
            if (!(verbosityLevel.getCode() >= currVerbosity.getCode())) {
                return;
            }

            for (IAnalytics analytic : mAnalyticsTypes) {
                analytic.send(verbosityLevel, component, category, message);
            }
        } else {
            Log.d(LOG_TAG, "Analytics not initialized while trying to send analytics data");
        }
    }

    /**
     * Lets AnalyticsTypes know of credentials set up by the Company
     * @param serverID: A unique ID for the company
     * @param serverPassword: Most likely to be the Secret Key
     */
    public static void provideCredentials(String serverID, String serverPassword){
        if(siAnalytics != null){
            for (int i=0; i < mAnalyticsTypes.length; i++){
                mAnalyticsTypes[i].provideCredentials(serverID, serverPassword);
            }
        }
        else{
            Log.e(LOG_TAG, "Analytics not initialized while trying to set server credentials");
        }
    }

    /**
     * Convenience Method for setting verbosity to VERBOSE
     * If the current verbosity meets the prescribed value, send will be called
     * @param component
     *              The analytics has a 3 letter Component Code
     * @param category
     *              Category code may also be defined.
     * @param message
     *              The descriptive info of the analytics:  exact format depends on analytics type
     */
    public static void v(String component, String category, String message) {
        send(Verbosity.VERBOSE, component, category, message);
    }


    /**
     * Convenience Method for setting verbosity to DEBUG
     * If the current verbosity meets the prescribed value, send will be called
     * @param component
     *              The analytics has a 3 letter Component Code
     * @param category
     *              Category code may also be defined.
     * @param message
     *              The descriptive info of the analytics:  exact format depends on analytics type
     */
    public static void d(String component, String category, String message) {
        send(Verbosity.DEBUG, component, category, message);
    }

    /**
     * Convenience Method for setting verbosity to INFO
     * If the current verbosity meets the prescribed value, send will be called
     * @param component
     *              The analytics has a 3 letter Component Code
     * @param category
     *              Category code may also be defined.
     * @param message
     *              The descriptive info of the analytics:  exact format depends on analytics type
     */
    public static void i(String component, String category, String message) {
        send(Verbosity.INFO, component, category, message);
    }


    /**
     * Convenience Method for setting verbosity to ERROR
     * If the current verbosity meets the prescribed value, send will be called
     * @param component
     *              The analytics has a 3 letter Component Code
     * @param category
     *              Category code may also be defined.
     * @param message
     *              The descriptive info of the analytics:  exact format depends on analytics type
     */
    public static void e(String component, String category, String message) {
        send(Verbosity.ERROR, component, category, message);
    }

    /**
     * Method to allow capturing of data for internal uses like training
     * or evaluation of test sets
     * @param comp: 3 Letter unique code for component sending data
     * @param data: Data to be kept
     * @param tag: Name for the data
     * @param message: Relevant info
     */
    public static void sendDataInternalUse(Verbosity verbosityLevel, String comp, final byte[] data, String tag, String message) {
        if (!(verbosityLevel.getCode() >= currVerbosity.getCode())) {
            return;
        }
        if (siAnalytics != null) {
            for (int i=0; i < mAnalyticsTypes.length; i++){
                mAnalyticsTypes[i].sendDataInternalUse(verbosityLevel, comp, data, tag, message);
            }
        } else {
            Log.e(LOG_TAG, "Analytics not initialized while trying to send analytics data");
        }
    }

    /**
     * Allows strings of data to be sent without linking
     * @param Comp: 3 Letter component code
     * @param tag: Data name
     * @param message: Relevant data
     */
    public static void sendInternalUse(Verbosity verbosityLevel, String Comp, String tag, String message) {
        if (!(verbosityLevel.getCode() >= currVerbosity.getCode())) {
            return;
        }
        if (siAnalytics != null) {
            for (int i=0; i < mAnalyticsTypes.length; i++){
                mAnalyticsTypes[i].sendInternalUse(verbosityLevel, Comp, tag, message);
            }
        } else {
            Log.e(LOG_TAG, "Analytics not initialized while trying to log file data");
        }
    }

    @Keep
    public class Comp{
        public static final String FOURF = "4FF";
        public static final String FOURF_EXP = "4FE";
        public static final String LUXAND_FACE = "LFA";
        public static final String VERID_FACE = "VFA";
        public static final String NATIVE_BIO = "NBI";
        public static final String SERVER = "VSR";
        public static final String CORE = "COR";
    }

    @Keep
    public class Cat{
        public static final String SETTINGS = "settings";
        public static final String LIVENESS = "liveness";
        public static final String SEQUENCE = "sequence";
        public static final String CAPTURE = "capture";
        public static final String CAPTURE_FAIL = "capture_fail";
        public static final String ERROR = "error";
        public static final String EXPORT_CONF = "export_config";
    }
}
