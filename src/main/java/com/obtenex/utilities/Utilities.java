/*
 * Collects static helpers used across the UI: file checks and copies, turning a picked Uri into a
 * local file, media duration, date and duration text, message sounds played through the core,
 * fragment and view animations, and a small zip writer. copyFile and getPathFromUri share the
 * private copy loop, and they report failures through UILog and a false or null result instead of
 * throwing. The sound helpers reach the core through App.getInstance(), and playMessageSound takes
 * its asset names from UserSettings.
 */
package com.obtenex.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentTransaction;

import com.obtenex.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files, dates, sounds and animations. Dates are in milliseconds.
 */
public class Utilities {
    /**
     * Tag for the UILog lines written when a copy fails.
     */
    private static final String TAG = "Utilities";
    /**
     * Longest name adjustNameLength keeps before cutting it and adding an ellipsis.
     */
    private static final int MAX_NAME_LENGTH = 20;

    public static int dp(int value) {
        // Scales by the system display density and rounds, so 16 at density 2.75 gives 44.
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String getAndroidID() {
        String id = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Maps a missing id to an empty string so callers never get null.
        return id != null ? id : "";
    }

    public static boolean fileExists(String path) {
        // A null path counts as absent instead of reaching the File constructor.
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static long getFileSize(String path) {
        // File.length gives 0 for a file that does not exist, so 0 can mean either missing or
        // empty.
        return new File(path).length();
    }

    public static String getFileNameFromPath(String path) {
        return new File(path).getName();
    }

    public static boolean copyFile(String from, String to) {
        // The input stream is closed here and the output stream inside copy, so both close on
        // success and on failure.
        try (InputStream in = new FileInputStream(from)) {
            return copy(in, to);
        } catch (IOException e) {
            UILog.i(TAG, "copyFile(), " + e.getMessage());
            return false;
        }
    }

    private static boolean copy(InputStream in, String to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the n bytes just read.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        // Only reached when every write succeeded; an IOException goes to the caller instead.
        return true;
    }

    /**
     * A new file name of a chat, e.g. "12_1700000000000.jpg" for chat 12 and ".jpg".
     */
    public static String generateName(String extension, int chatID) {
        return chatID + "_" + System.currentTimeMillis() + extension;
    }

    /**
     * The file path of a picked Uri; content is copied into TMP_FOLDER when it has no file.
     */
    public static String getPathFromUri(Uri uri) {
        // A file Uri already names a readable path, so nothing is copied.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Slashes in the last segment are replaced so the copy lands directly in TMP_FOLDER; a
        // segment "image/12" becomes "image_12".
        String path = AppFolders.getInstance().TMP_FOLDER + uri.getLastPathSegment().replace('/', '_');
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(uri)) {
            return copy(in, path) ? path : null;
        } catch (IOException | NullPointerException e) {
            UILog.i(TAG, "getPathFromUri(), " + e.getMessage());
            return null;
        }
    }

    /**
     * Duration of a media file in seconds, 0 when unknown.
     */
    public static long getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(path)));
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is in milliseconds and integer division drops the remainder, so "61500"
            // gives 61.
            return ms == null ? 0 : Long.parseLong(ms) / 1000;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // release is guarded so an exception in it cannot replace the value already being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static String adjustNameLength(Context context, String name) {
        // Null and names of up to 20 characters are returned as given; a 25-character name keeps
        // its first 20 characters followed by an ellipsis.
        if (name == null || name.length() <= MAX_NAME_LENGTH) return name;
        return name.substring(0, MAX_NAME_LENGTH) + "…";
    }

    public static <T> void arrayReverse(T[] array) {
        // Swaps from both ends toward the middle; an odd length leaves the middle element in
        // place, and an empty array skips the loop.
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            T t = array[i];
            array[i] = array[j];
            array[j] = t;
        }
    }

    public static String convertStringArrayToCommaSeparatedString(String[] values) {
        // {"a", "b"} gives "a,b", and an empty array gives an empty string.
        return String.join(",", values);
    }

    /**
     * Time for today's dates, the date otherwise; with withTime both.
     */
    public static String representDate(Context context, long millis, boolean withTime) {
        Date date = new Date(millis);
        // The time is formatted first because every branch uses it; both formats follow the
        // device's locale and its 12- or 24-hour setting.
        String time = DateFormat.getTimeFormat(context).format(date);
        // isToday compares against the current day in the device time zone.
        if (DateUtils.isToday(millis)) return time;
        String day = DateFormat.getDateFormat(context).format(date);
        return withTime ? day + " " + time : day;
    }

    public static String representDate(Context context, long millis) {
        return representDate(context, millis, false);
    }

    public static String representDateForWebClient(Context context, long millis) {
        return representDate(context, millis, true);
    }

    /**
     * A duration in milliseconds in the given pattern, e.g. 45000 with "mm:ss" gives "00:45".
     */
    public static String representTime(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // UTC keeps the local offset out of a duration, so 3725000 with "HH:mm:ss" gives
        // "01:02:05" in any zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Plays an asset sound once.
     */
    public static void initPlaySound(Context context, String assetName) {
        App.getInstance().getCore().playSound(assetName);
    }

    /**
     * The account's sent or received message sound, only while the ringer is on.
     */
    public static void playMessageSound(Context context, boolean outgoing) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes skip the sound entirely.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        UserSettings settings = UserSettings.getInstance();
        // The asset name is read at call time, so a changed UserSettings field takes effect on the
        // next message.
        App.getInstance().getCore().playSound(outgoing ? settings.outgoingMessageSound : settings.incomingMessageSound);
    }

    /**
     * 105 fades, any other code slides the fragment in.
     */
    public static void setTransactionAnimation(FragmentTransaction transaction, int animation) {
        // The same pair is passed for enter and exit and for the pop animations, so going back
        // animates like going forward.
        if (animation == 105) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    /**
     * Fades the view out (or in); repeat makes it pulse until cleared.
     */
    public static void startAnimation(Context context, View view, boolean fadeOut, boolean repeat) {
        // Alpha runs between full and 0.3, so the view is never fully hidden, in the direction
        // fadeOut selects.
        Animation animation = fadeOut ? new AlphaAnimation(1f, 0.3f) : new AlphaAnimation(0.3f, 1f);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime));
        if (repeat) {
            // INFINITE with REVERSE plays back and forth, so the view pulses until its animation
            // is cleared or replaced.
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
        }
        view.startAnimation(animation);
    }

    public static void startAnimationResource(Context context, View view, int animationId) {
        view.startAnimation(AnimationUtils.loadAnimation(context, animationId));
    }

    /**
     * A zip archive being written; each file is stored under its own name.
     */
    public static class Zip {
        private final ZipOutputStream out;

        public Zip(String fileName) throws IOException {
            // The file is opened and truncated here; entries then follow through addFile, and
            // closeZip must come last.
            out = new ZipOutputStream(new FileOutputStream(fileName));
        }

        public void addFile(String path) throws IOException {
            File file = new File(path);
            // Only the base name is kept, so the paths added must have distinct file names;
            // ZipOutputStream throws on a duplicate entry name.
            out.putNextEntry(new ZipEntry(file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Each entry must be closed before the next putNextEntry or closeZip.
            out.closeEntry();
        }

        public void closeZip() throws IOException {
            // Closing writes the end of the archive; a zip that is never closed is incomplete.
            out.close();
        }
    }
}
