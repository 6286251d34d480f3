/*
 * Holds the app's folder paths in one instance that is built on first use. getInstance creates it
 * once under a lock and runs init, which works out each path and creates the folder on disk
 * through folder(). setAccountFolder later moves ACC_FOLDER to a per-login subfolder of EXT_DIR,
 * and init keeps that choice if it runs again.
 */
package com.obtenex.utilities;

import android.os.Environment;

import com.obtenex.App;
import com.obtenex.R;

import java.io.File;

/**
 * Folders of the app. Folder fields end with "/" (EXT_DIR and ROOT_DIR do not); ACC_FOLDER holds
 * the signed-in account's files and AVATAR_PATH its avatar.
 */
public class AppFolders {
    private static AppFolders instance;

    public String ROOT_DIR;
    public String EXT_DIR;
    public String ACC_FOLDER;
    public String TMP_FOLDER;
    public String IMAGE_FOLDER;
    public String VIDEO_FOLDER;
    public String AUDIO_FOLDER;
    public String DOC_FOLDER;
    public String AVATAR_PATH = "";

    public static synchronized AppFolders getInstance() {
        if (instance == null) {
            instance = new AppFolders();
            instance.init();
        }
        return instance;
    }

    public void init() {
        App app = App.getInstance();
        File ext = app.getExternalFilesDir(null);
        // Uses the internal files folder when external app storage is not available.
        EXT_DIR = (ext != null ? ext : app.getFilesDir()).getPath();
        ROOT_DIR = Environment.getExternalStorageDirectory().getPath();
        // Set only on the first init, so a folder chosen by setAccountFolder survives a later
        // init.
        if (ACC_FOLDER == null) ACC_FOLDER = folder(EXT_DIR);
        TMP_FOLDER = folder(EXT_DIR + "/tmp");
        String appName = app.getString(R.string.app_name);
        // Each public media folder gets a subfolder named after the app, for example Pictures/<app
        // name>/.
        IMAGE_FOLDER = folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + appName);
        VIDEO_FOLDER = folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + appName);
        AUDIO_FOLDER = folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + appName);
        DOC_FOLDER = folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + appName);
    }

    /**
     * Points ACC_FOLDER at the account's own folder; avatarPath is the full path of its avatar.
     */
    public void setAccountFolder(String login, String avatarPath) {
        ACC_FOLDER = folder(EXT_DIR + "/" + login);
        // A null avatar path is stored as an empty string.
        AVATAR_PATH = avatarPath == null ? "" : avatarPath;
    }

    private static String folder(String path) {
        // Creates the folder and any missing parents; the path comes back with a trailing slash
        // either way, so "<ext>/tmp" gives "<ext>/tmp/".
        new File(path).mkdirs();
        return path + "/";
    }
}
