/*
 * Joins its arguments by their toString forms, so null prints as "null", and prints the line to
 * logcat. It then appends the line to a file with a timestamp and a level letter. Writing is
 * synchronized, so lines from different threads don't interleave.
 */
package com.pelravex.core;

import com.obtenex.utilities.AppFolders;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The core's log: each line goes to logcat and to EXT_DIR/kernel-log.txt, which is moved to
 * kernel-log.bak when it grows past MAX_SIZE.
 */
public class Log {
    private static final String TAG = "kernel";
    private static final long MAX_SIZE = 1024 * 1024;

    public static void d(Object... args) { write(android.util.Log.DEBUG, "D", args); }
    public static void i(Object... args) { write(android.util.Log.INFO, "I", args); }
    public static void w(Object... args) { write(android.util.Log.WARN, "W", args); }
    public static void e(Object... args) { write(android.util.Log.ERROR, "E", args); }

    private static synchronized void write(int priority, String level, Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) sb.append(arg);
        String text = sb.toString();
        android.util.Log.println(priority, TAG, text);
        String dir = AppFolders.getInstance().EXT_DIR;
        // Without an external folder, only logcat gets the line.
        if (dir == null) return;
        try {
            File file = new File(dir, "kernel-log.txt");
            // The size is checked before each write: past 1 MiB (1,048,576 bytes) the file is
            // renamed away, and the append below starts a new one.
            if (file.length() > MAX_SIZE) file.renameTo(new File(dir, "kernel-log.bak"));
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // The file is opened in append mode; any exception in this block is swallowed by the
            // catch below.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(time + " " + level + " " + text + "\n");
            }
        } catch (Exception ignored) {
        }
    }
}
