/*
 * Writes log entries as CSV rows, and binary blocks as Base64 text, into per-device, per-day and
 * per-label folders under the app's external cache directory. The constructor reads the Android ID
 * and a cleaned manufacturer_model string, prunes old or oversized files, and then works out the
 * current folder. Files are created lazily on the first write after each folder change.
 * set_log_label and split_log clear the file references, so the next write starts a fresh pair of
 * timestamped files. send and log_data both go through log_string, so each event also appears as a
 * CSV row.
 */
package com.drateria.sdk.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Logs information and data to an external folder
 */

public class LoggingVeridium implements IAnalytics {
    private final String LOG_TAG = LoggingVeridium.class.getSimpleName();
    /**
     * Relative to the external cache directory; updateLogDir appends the device folder and the
     * date_label folder below it.
     */
    private final static String log_root = "/Veridium/LOGDATA";
    private final Context analyticsContext;
    private String log_label = "default";
    private final String android_id;
    private final String device_model;
    private File log_dir;
    private File logFile;
    private File dataFile;

    /**
     * Ages are truncated to whole days, so a file 5 days and 23 hours old is kept and is deleted
     * only once its age reaches 6 days.
     */
    private final static int day_log_limit = 5; // number of days to keep logs before automatic deletion
    /**
     * Only files strictly larger than this are removed, and only during the cleanup that the
     * constructor runs.
     */
    private final static long max_log_size_bytes = 200000000L; // maximum log file size of 200MB

    @SuppressLint("HardwareIds")
    public LoggingVeridium(Context context) {
        analyticsContext = context;

        this.android_id = Settings.Secure.getString(analyticsContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.device_model = deviceIDString();

        // Cleanup runs before the folder is computed; because folders are created lazily, the
        // current session's folder is not made here.
        cleanLogs();
        updateLogDir();
    }

    @Override
    public void provide_credentials(String serverID, String serverPassword) {
        /* This class does not implement this functionality */
    }

    private Long getTimeNow() {
        Date currentTimeToSendFiles = Calendar.getInstance().getTime();
        return currentTimeToSendFiles.getTime();
    }

    /**
     * Milliseconds since the epoch in hex, for example 1000 ms gives "3e8"; it is used as the
     * file-name prefix and as the message prefix for data blocks.
     */
    private String getTimeNowHex() {
        return Long.toHexString(getTimeNow());
    }

    private String getDateString() {
        Date currentTimeToSendFiles = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        return dateFormat.format(currentTimeToSendFiles);
    }

    private String getDateAndTimeString() {
        Date currentTimeToSendFiles = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.UK);
        return dateFormat.format(currentTimeToSendFiles);
    }

    private void updateLogDir() {
        // The date is read when this runs, so writes continue into the same dated folder until the
        // label is set or the log is split.
        String savePath = log_root + "/" + device_model + "_" + android_id + "/" + getDateString() + "_" + log_label + "/";
        File sdCard = analyticsContext.getExternalCacheDir();
        // Null when external storage is unavailable; every writer then returns without writing
        // anything.
        this.log_dir = sdCard == null ? null : new File(sdCard.getAbsolutePath() + savePath);
        // Clearing both references makes maybe_create_log_files start a new timestamped pair on
        // the next write.
        this.logFile = null;
        this.dataFile = null;
    }

    private String deviceIDString() {
        String model = Build.MODEL;
        // Strips spaces and parentheses, so a manufacturer "Acme Inc" and a model "X (2)" give
        // "AcmeInc_X2".
        model = model.replaceAll(" ", "");
        model = model.replaceAll("[(]", "");
        model = model.replaceAll("[)]", "");
        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer.replaceAll(" ", "");
        manufacturer = manufacturer.replaceAll("[(]", "");
        manufacturer = manufacturer.replaceAll("[)]", "");
        return manufacturer + "_" + model;
    }

    /**
     * Writes an analytics event to the string log
     *
     * @param component
     * @param category
     * @param event
     */
    @Override
    public void send(String component, String category, String event) {
        log_string("ANALYTICS", component, category, event);
    }

    private void maybe_create_log_files() {
        if (this.log_dir == null) return;

        if (!this.log_dir.exists()) {
            if (!this.log_dir.mkdirs()) {
                return;
            }
        }
        // One timestamp is taken for both files, so a pair created together shares the same hex
        // prefix.
        String hex_time = getTimeNowHex();

        String description = "veridium log file created " + getDateAndTimeString();
        description += "\n" + "label:" + this.log_label;
        // Also recreates the file if it was deleted from disk while its reference was still set.
        if (this.logFile == null || !this.logFile.exists()) {
            this.logFile = new File(this.log_dir, hex_time + "_" + this.log_label + "_logfile.csv");
            // Asks the media scanner to index the new file.
            analyticsContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(this.logFile)));
            String headings = "Time, Verbosity, Component, Tag, Message, Model, Unique ID";
            try {
                FileWriter fw = new FileWriter(this.logFile, true);
                try {
                    fw.write(description + "\n");
                    fw.write("Time, Verbosity, Component, Tag, Message, Model, Unique ID" + "\n");
                } finally {
                    fw.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not write to log file", e);
            }
        }
        if (this.dataFile == null || !this.dataFile.exists()) {
            this.dataFile = new File(this.log_dir, hex_time + "_" + this.log_label + "_datafile.dat");
            analyticsContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(this.dataFile)));
            try {
                FileWriter fw = new FileWriter(this.dataFile, true);
                try {
                    fw.write(description + "\n");
                } finally {
                    fw.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not write to log file", e);
            }
        }

    }

    /**
     * Removes only directories that are empty at the moment they are visited; a parent that is
     * emptied by this pass stays until a later run.
     */
    void deleteEmptyRecursive(File file) throws RuntimeException {
        if (file.isDirectory()) {
            File[] content = file.listFiles();
            if (content != null) {
                if (content.length == 0) {
                    Log.d(LOG_TAG, "removing empty log dir " + file.getName());
                    file.delete();
                } else {
                    for (File child : content) {
                        deleteEmptyRecursive(child);
                    }
                }
            }
        }
    }

    /**
     * Walks the whole tree but only considers .csv and .dat files, and leaves any other file in
     * place.
     */
    public void removeLogsRecursive(File dir) throws RuntimeException {
        if (dir.exists() == false) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    removeLogsRecursive(file);
                } else if (file.getName().endsWith(".dat") || file.getName().endsWith(".csv")) {
                    Date lastModDate = new Date(file.lastModified());
                    long ageOfFileMilliseconds = this.getTimeNow() - lastModDate.getTime();
                    long ageInDays = TimeUnit.MILLISECONDS.toDays(ageOfFileMilliseconds);
                    // A file is deleted if it is too old or too large, whichever applies.
                    if ((ageInDays > day_log_limit) || (file.length() > max_log_size_bytes)) {
                        Log.d(LOG_TAG, "removing log file " + file.getName());
                        file.delete();
                    }
                }
            }
        }
    }

    private void cleanLogs() {
        File sdCard = analyticsContext.getExternalCacheDir();
        if (sdCard == null) return;
        File root_log_dir = new File(sdCard.getAbsolutePath() + log_root);
        try {
            removeLogsRecursive(root_log_dir);
            // Empty folders are pruned after file removal, so leaf folders emptied by the first
            // pass are deleted in the same run.
            deleteEmptyRecursive(root_log_dir);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Exception trying to remove old log files", e);
        }

    }

    @Override
    public void log_data(byte[] data, String verbosity, String component, String tag, String message) {
        // Runs first so that dataFile is set before the null check below.
        maybe_create_log_files();
        String hex_time = getTimeNowHex();
        message = message.replaceAll(",", ";");
        // The same prefixed text goes into the CSV row and into the data file, which links each
        // row to its block; "frame, left" at time 0x3e8 becomes "3e8_frame; left".
        message = hex_time + "_" + message;
        log_string(verbosity, component, tag, message);
        if (this.dataFile == null) return;
        try {
            FileWriter fw = new FileWriter(this.dataFile, true);
            try {
                fw.write("message:{" + message + "}\n");
                // NO_WRAP keeps each Base64 block on a single line after its "block:" marker.
                String data_base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                fw.write("block:{" + data_base64 + "}\n");
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write to data log file", e);
        }
    }

    @Override
    public void log_string(String verbosity, String component, String tag, String message) {
        // Escaping component, tag and message keeps each entry at the seven columns of the header line.
        component = String.valueOf(component).replaceAll(",", ";");
        tag = tag.replaceAll(",", ";");
        message = message.replaceAll(",", ";");
        // Columns follow the header: time, verbosity, component, tag, message, model and Android
        // ID.
        String logString = getDateAndTimeString() + "," + verbosity + "," + component + "," + tag + "," + message + "," + device_model + "," + android_id;
        writeStringToLog(logString);
    }

    private void writeStringToLog(String string_to_log) {
        maybe_create_log_files();
        // No file exists when the folder is null or could not be created, so the row is dropped.
        if (this.logFile == null) return;
        try {
            FileWriter fw = new FileWriter(this.logFile, true);
            try {
                fw.write(string_to_log + "\n");
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write to string log file", e);
        }
    }

    @Override
    public void set_log_label(String label) {
        // The label applies both to the folder name and to the names of the next files.
        log_label = label;
        updateLogDir();
    }

    @Override
    public void split_log() {
        // Recomputes the folder with the current date and resets both files, so the next write
        // opens files with a new hex prefix.
        updateLogDir();
    }
}
