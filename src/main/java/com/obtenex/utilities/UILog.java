package com.obtenex.utilities;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UI log: each line goes to logcat and is appended to a file under logDirectoryPath, which About
 * zips with the core's logs.
 */
public class UILog {
    private static final String LOG_FILE = "ui-log.txt";

    public static String logDirectoryPath = "";

    public static String logPath() {
        return logDirectoryPath + "/" + LOG_FILE;
    }

    public static synchronized void i(String tag, Object... messages) {
        StringBuilder text = new StringBuilder();
        for (Object message : messages) {
            text.append(message);
        }
        Log.i(tag, text.toString());

        if (logDirectoryPath.isEmpty()) return;
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logPath(), true)) {
            writer.write(time + " " + tag + ": " + text + "\n");
        } catch (IOException e) {
            Log.w(tag, "log file not written: " + e.getMessage());
        }
    }
}
