/*
 * Application subclass that builds the process-wide objects in onCreate and publishes them through
 * static fields and getters: the App instance, a ServiceManager, a main-looper Handler and the
 * display density, plus a PushManager and a KryptCore held per instance. The static getters return
 * null until onCreate has run. onCreate also points UILog at the external files directory and,
 * when no push token is stored, fetches one from Firebase Messaging asynchronously and stores it
 * through the PushManager.
 */
package com.obtenex;

import android.app.Application;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelravex.core.KryptCore;
import com.pelravex.core.Log;
import com.pelravex.core.ServiceManager;
import com.obtenex.notifications.PushManager;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.io.File;

public class App extends Application {
    private static final String TAG = "App";

    private static volatile App instance = null;
    private static volatile ServiceManager serviceManager = null;
    public static volatile Handler applicationHandler = null;
    public static float density;

    private KryptCore kryptCore;

    public String serverCode = "";

    private PushManager pushManager;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // getExternalFilesDir returns null when external storage is unavailable, in which case
            // UILog.logDirectoryPath keeps its previous value; this runs before the first UILog
            // call in this method.
            File path = getApplicationContext().getExternalFilesDir(null);
            if (path != null) {
                UILog.logDirectoryPath = path.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        UILog.i(TAG, "onCreate()");

        instance = this;
        serviceManager = new ServiceManager();
        applicationHandler = new Handler(getMainLooper());

        pushManager = new PushManager(this);
        // The check runs on every onCreate, so a failed fetch, which stores nothing, is tried
        // again on the next launch.
        if (pushManager.getToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("-- Fetching FCM registration token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                Log.d("-- newToken: ", token);
                pushManager.storeToken(token);
            });
        }

        // Stays empty if the package lookup throws, and KryptCore then receives an empty version
        // string.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        kryptCore = new KryptCore(this, version, Utilities.getAndroidID());

        density = getResources().getDisplayMetrics().density;
    }

    public static ServiceManager getServiceManager() {
        return serviceManager;
    }

    public KryptCore getCore() {
        return getInstance().kryptCore;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
