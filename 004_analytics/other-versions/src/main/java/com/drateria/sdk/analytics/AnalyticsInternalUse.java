package com.drateria.sdk.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class AnalyticsInternalUse implements IAnalytics {

    private Context analyticsContext;
    private boolean isAnalyticsOn = true;
    private File debugSaveDir;
    private boolean isFirstTime = true;
    private boolean isFirstTimeGettingServerCredentials = true;
    private File logFile;
    private String LOG_TAG = AnalyticsInternalUse.class.getSimpleName();
    private long SESSION_TIME;
    private String HOST_ADDRESS;
    private String HOST_PASSWORD;

    /**
     * Constructor for Analytics files used internally for collecting pictures and strings
     */
    public AnalyticsInternalUse(Context context){
        this.analyticsContext = context;
        String savePath = "/Vendor/TouchlessID_Export_Demo/DataDump/";
        File sdCard = Environment.getExternalStorageDirectory();
        debugSaveDir = new File(sdCard.getAbsolutePath() + savePath);
        SESSION_TIME = System.currentTimeMillis();
    }

    /**
     * Provides IP password and address
     * @param serverID: a unique ID for the application
     * @param serverPassword: Most likely to be the secret key
     */
    @Override
    public void provideCredentials(String serverID, String serverPassword) {
        this.HOST_ADDRESS = serverID;
        this.HOST_PASSWORD = serverPassword;

        //Try to send files if initial credentials are collected
        if(isFirstTimeGettingServerCredentials) {
            isFirstTimeGettingServerCredentials = false;
            sendFilesInDirectoryThenDelete();
        }
    }


    @Override
    public void send(Analytics.Verbosity verbosityLevel, String comp, String category, String message) {
        sendInternalUse(verbosityLevel, comp, category, message);
    }

    @Override
    /**
     * Saves the data to a file in the local directory and adds a line linking it to the log file.
     * @param verbosityLevel
     * @param comp
     * @param data
     * @param tag
     * @param message
     */
    public void sendDataInternalUse(Analytics.Verbosity verbosityLevel, String comp, byte[] data, String tag, String message) {
        if(isAnalyticsOn) {
            debugSaveDir.mkdirs();
            File debug_file = new File(debugSaveDir, System.currentTimeMillis() + "_" + tag);
            FileOutputStream fos = null;

            // Remove commas for csv line ending formation later
            tag = tag.replaceAll(",", "");
            message = message.replaceAll(",", "");
            String fileString = debug_file.toString();
            fileString = fileString.replaceAll(",", "");

            //Line for log file from this method call resolved
            String logString = Analytics.Verbosity.toString(verbosityLevel) +
                    ", "  +
                    tag +
                    ", " +
                    message +
                    ", "+
                    fileString+
                    ", "+
                    System.currentTimeMillis();

            //Save to Log file
            saveStringToLogFile(logString);

            try {
                fos = new FileOutputStream(debug_file);
                fos.write(data);
                fos.close();
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found " + e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while writing file " + e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Exception while closing file " + e);
                    }
                }
            }
        }
    }

    @Override
    /**
     * Provides a way to save key text to the local log file
     * @param verbosityLevel
     * @param Comp: 3 Letter Unique Code
     * @param tag: Name of details
     * @param message: Pertinent details.
     */
    public void sendInternalUse(Analytics.Verbosity verbosityLevel, String Comp, String tag, String message) {
        // Remove commas for csv line ending formation later
        tag = tag.replaceAll(",", "");
        message = message.replaceAll(",", "");

        //Line for log file resolved
        String logString = Analytics.Verbosity.toString(verbosityLevel) +
                ", " +
                tag +
                ", " +
                message +
                ", " +
                ", " +
                System.currentTimeMillis();

        //Save to log file
        saveStringToLogFile(logString);
    }

    /**
     * Saves a string to the local files. Creates new CSV file as necessary and saves to it.
     * @param stringToAdd
     */
    private void saveStringToLogFile(String stringToAdd) {
        if (isFirstTime) {
            debugSaveDir.mkdirs();
            logFile = new File(debugSaveDir, "logfile_" + System.currentTimeMillis() + ".csv");
            isFirstTime = false;
            String heading = "Verbosity, Tag, Message, Linked File, Time, Model, UniqueID";
            stringToAdd = heading + "\n" + stringToAdd;
        }
        FileWriter fw = null;
        try {
            fw = new FileWriter(logFile, true);
            String model = android.os.Build.MODEL;
            model = model.replaceAll(" ", "");
            model = model.replaceAll("[(]", "");
            model = model.replaceAll("[)]", "");
            // Store the model name of the handset and the device's unique ID
            fw.write(stringToAdd +
                    ", "+
                    model +
                    ", " +
                    android.provider.Settings.Secure.getString(analyticsContext.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID) +
                    "\n");

            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Attempts to send local log files and image files that exist in the local directory
     * when on WIFI; each file is deleted once it has been uploaded.
     */
    private void sendFilesInDirectoryThenDelete() {
        File [] files = debugSaveDir.listFiles();

        if(files != null){
            for(int i = files.length-1; i >= 0; i--) {
                File saveFile = files[i];
                ConnectivityManager connManager = (ConnectivityManager) analyticsContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (mWifi != null && mWifi.isConnected()) {
                    new AnalyticsInternalUse.SFTPConnection().execute(saveFile.toString());
                }
            }
        }
    }

    /**
     * Worker thread for executing the SFTP connection with the server.
     */
    private class SFTPConnection extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            String localImageFilePath = params[0];

            boolean conStatus = false;
            Session session = null;
            Channel channel = null;
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            Log.i("Session", "is" + conStatus);

            // Only connect once credentials have been provided
            if (HOST_ADDRESS != null && HOST_PASSWORD != null) {

                try {
                    JSch ssh = new JSch();
                    session = ssh.getSession("sftpuser", HOST_ADDRESS, 22212);
                    session.setPassword(HOST_PASSWORD);
                    session.setConfig(config);
                    session.connect();

                    conStatus = session.isConnected();
                    Log.i("Session", "is" + conStatus);
                    channel = session.openChannel("sftp");
                    channel.connect();

                    ChannelSftp sftp = (ChannelSftp) channel;
                    String model = android.os.Build.MODEL;
                    model = model.replaceAll(" ", "");
                    model = model.replaceAll("[(]", "");
                    model = model.replaceAll("[)]", "");
                    // Folder is in format <Model>_<UniqueID>_<SessionTime>
                    // Should identify folders for single devices
                    String folder = "www/4FDATADUMP/"+ model + "_" +
                            android.provider.Settings.Secure.getString(analyticsContext.getContentResolver(),
                                    android.provider.Settings.Secure.ANDROID_ID) + "_"+SESSION_TIME;
                    try {
                        sftp.mkdir(folder);
                    } catch (Exception e) {
                        System.out.println("Directory already exists! No problem, carry on regardless!");
                    }

                    // Send and then delete the local file
                    File file = new File(localImageFilePath);
                    if (file.exists()) {
                        sftp.put(localImageFilePath, folder);
                        file.delete();
                    }
                } catch (JSchException e) {
                    e.printStackTrace();
                    Log.i("Session", "is" + conStatus);
                } catch (SftpException e) {
                    e.printStackTrace();
                    Log.i("Session", "is" + conStatus);
                } finally {
                    if (channel != null) {
                        channel.disconnect();
                    }
                    if (session != null) {
                        session.disconnect();
                    }
                }
            }
            return null;
        }
    }
}
