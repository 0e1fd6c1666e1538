package com.drateria.sdk.analytics;

/**
 * interface for different methodologies of logging
 */
public interface IAnalytics {
    /**
     * Sends an event with input message to the analytics' server
     * @param component - component related to the analytics event
     * @param category - category
     * @param event - event that occured
     */
    public void send(String component, String category, String event);

    /**
     * Logs data to the file log system
     * @param data - the data to log
     * @param verbosity - the Verbosity level
     * @param component - component name, should be an abbreviated string
     * @param tag - tag of the log entry
     * @param message - message to link against this datastream
     */
    void log_data(byte[] data, String verbosity, String component, String tag, String message);

    /**
     * Saves information to the file log system
     * @param verbosity - the Verbosity level
     * @param component - component name, should be an abbreviated string
     * @param tag - tag of the log entry
     * @param message - message to log
     */
    void log_string(String verbosity, String component, String tag, String message);

    /**
     * Provides server credentials
     * @param serverID - username
     * @param serverPassword - password
     */
    public void provide_credentials(String serverID, String serverPassword);

    /**
     * Label logs with an identifiable meaning
     * @param label - A method's name can be used
     */
    void set_log_label(String label);

    /**
     * Start new log files. Used to aid in session logging.
     */
    void split_log();
}
