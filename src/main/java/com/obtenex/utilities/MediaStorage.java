/*
 * Manages backup files in a "backups" folder and copies media files into the shared gallery.
 * Backups live under the app's external files folder, or the internal one when that is missing.
 * Every backup method goes through backupFolder, so the folder exists before use. A gallery copy
 * first inserts a MediaStore row in the image or video collection and then streams the file's
 * bytes into it.
 */
package com.obtenex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.pelravex.core.BackupItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Backup files in the app's external "backups" folder, and copies of media into the gallery.
 */
public class MediaStorage {
    private static final String TAG = "MediaStorage";

    private static File backupFolder(Context context) {
        File dir = context.getExternalFilesDir("backups");
        // Falls back to internal storage when external storage is not available.
        if (dir == null) dir = new File(context.getFilesDir(), "backups");
        dir.mkdirs();
        return dir;
    }

    /**
     * Oldest first.
     */
    public static BackupItem[] getBackupList(Context context) {
        // Only plain files are listed; subfolders are skipped.
        File[] files = backupFolder(context).listFiles(File::isFile);
        // listFiles returns null when the folder cannot be read, and that case gives an empty
        // list.
        if (files == null) return new BackupItem[0];
        // Sorted by modification time, ascending, so the oldest backup comes first.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        BackupItem[] items = new BackupItem[files.length];
        for (int i = 0; i < files.length; i++)
            items[i] = new BackupItem(files[i].getName(), files[i].getPath(), files[i].lastModified());
        return items;
    }

    public static boolean deleteBackup(Context context, String path) {
        UILog.i(TAG, "deleteBackup(), " + path);
        // Returns false when the file is missing or could not be removed.
        return new File(path).delete();
    }

    public static String getNewBackupPath(Context context) {
        // Locale.US keeps the digits ASCII; names take the form backup-yyyyMMdd-HHmmss.bak, so two
        // calls within the same second give the same path.
        String date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return getBackupPath(context, "backup-" + date + ".bak");
    }

    public static String getBackupPath(Context context, String fileName) {
        return new File(backupFolder(context), fileName).getPath();
    }

    /**
     * Copies a plain file into the shared Pictures or Movies collection.
     */
    public static boolean saveFileToGallery(Context context, String filePath, boolean isImage) {
        File file = new File(filePath);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An extension that is not found or not known falls back to JPEG for images and MP4 for
        // videos.
        if (mime == null) mime = isImage ? "image/jpeg" : "video/mp4";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // RELATIVE_PATH exists only from Android 10 (API 29); older versions store the file in the
        // collection's default place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        Uri collection = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try {
            Uri uri = context.getContentResolver().insert(collection, values);
            // insert returns null when the row is refused, and that counts as a failure.
            if (uri == null) return false;
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            UILog.i(TAG, "saveFileToGallery(), " + uri);
            return true;
        } catch (Exception e) {
            // Any failure during the insert or the copy is logged and reported as false.
            UILog.i(TAG, "saveFileToGallery(), failed: " + e);
            return false;
        }
    }
}
