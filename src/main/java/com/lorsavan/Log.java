/*
 * Sends debug messages to Android logcat and, when file logging is on, also appends them to a
 * per-session text file in the app's files directory, which sendLogFile can upload in the
 * background to an endpoint built from the log.master property. initInstance must run before any
 * file write or upload; until then the static log methods only reach logcat. The static
 * enableLogFile flag gates filtering, writing, creating and uploading alike, and createLogFile
 * resets it to whether the new file could be made.
 */
package com.lorsavan;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lorsavan.listener.CallbackResult;
import com.library.utilities.FileUploader;
import com.library.utilities.FileUtils;
import com.library.utilities.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    private static Log instance;
    private File log;
    private String api, filePath,  sessionName;
    private static String[] logsFilter = {"PUSH", "LOCAL"};
    private static boolean enableLogFile = false;

    private Log(Context context) {
        // The name is "native_", a timestamp down to milliseconds, then the device model with
        // spaces turned into underscores, so a model "Pixel 7" ends in "_Pixel_7".
        this.sessionName = "native_" + generateSessionName(context) + "_" + Build.MODEL.replaceAll(" ", "_");
        api = StringUtils.addProtocolDefault(SharedFunctions.defaultAndroidCall(getMaster(), "APP_ID_PLACEHOLDER", "upload_log"));
        filePath = context.getFilesDir() + "/logs";
        createLogFile();
    }

    private String getMaster() {
        // The log.master system property points the upload at another server, e.g. a local one.
        String setting = System.getProperty("log.master", "https://sample-ita-app.reader.example");
        String host = StringUtils.removeProtocol(setting);

        String[] hostSplit = host.split("\\.");

        // Hosts with a subdomain are mapped to the matching admin server
        String master;
        // Only hosts of four or more dot-separated labels are rewritten; a three-label host such
        // as the default keeps the setting unchanged, protocol included.
        if (hostSplit.length > 3) {
            // Only the leading label is swapped: "abc.app.reader.example" becomes
            // "server.admin.reader.example".
            host = "server" + host.substring(hostSplit[0].length());
            master = host.replace(".app.reader", ".admin.reader");
        } else {
            master = setting;
        }

        return master;
    }


    /**
     * Only the first call builds the instance, so a later call with another Context is ignored;
     * getInstance returns null before it.
     */
    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new Log(context);
        }
    }

    public static Log getInstance() {
        return instance;
    }

    public static boolean isLogFileEnabled() {
        return enableLogFile;
    }

    private String generateSessionName(Context context) {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH);
        return dateFormat.format(new Date());
    }

    public static void log(String message) {
        log("LOG_GENERIC", message);
    }

    /**
     * The tag and message are written together as "tag -> message", one line per call.
     */
    public static void log(String tag, String message) {
        if (isAllowedByFilters(tag)) {
            android.util.Log.d(tag, message);
            if (instance != null && isLogFileEnabled()) {
                instance.addLogToFile(tag + " -> " + message);
            }
        }
    }

    private void addLogToFile(String line) {
        FileWriter writer = null;
        try {
            long size = FileUtils.getSizeInMegabytes(FileUtils.getSizeOfFile(log));
            // Append while the file is under 10 MB, otherwise start it over
            writer = new FileWriter(log, (size < 10));
            writer.write(line + '\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void createLogFile() {
        // Nothing is created unless file logging is already enabled, and then the flag becomes the
        // result of createNewFile, which is false when the file already exists.
        if (isLogFileEnabled()) {
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The folder is cleared before the session file is created, so the new file is made in
            // the emptied folder.
            FileUtils.clearFolder(filePath);

            log = new File(filePath + "/" + sessionName + ".txt");

            try {
                enableLogFile = log.createNewFile();
            } catch (IOException e) {
                enableLogFile = false;
            }
        }
    }

    /**
     * With file logging on every tag passes, null included; otherwise a tag passes only if it
     * contains "PUSH" or "LOCAL", so "LOG_GENERIC" from log(message) is dropped.
     */
    private static boolean isAllowedByFilters(String tag) {
        if (isLogFileEnabled())
            return true;
        else if (tag != null) {
            for (String s : logsFilter) {
                if (tag.contains(s))
                    return true;
            }
        }
        return false;
    }

    public void sendLogFile(CallbackResult result) {
        if (isLogFileEnabled()) {
            // Arguments are read by position: the endpoint first, then the file path.
            new UploadFileAsync(result).execute(api, log.getPath());
        }
    }

    private class UploadFileAsync extends AsyncTask<String, Void, Boolean> {

        private CallbackResult callback;

        UploadFileAsync(CallbackResult callback) {
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            FileUploader fileUploader = new FileUploader(strings[0]);
            try {
                // Any exception from the upload yields false; success yields true and logs the
                // upload's return value.
                Log.log("LOG UPLOADED -> " + fileUploader.upload(new File(strings[1])));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.log("ERROR ON UPLOADED");
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // This runs after doInBackground returns, and a null callback is simply skipped.
            if (callback != null)
                callback.onResult(result);
        }
    }

}
