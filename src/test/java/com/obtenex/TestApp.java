package com.obtenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of starting App: Android grants the manifest's install-time permissions and
 * installs its content providers (Firebase's and WorkManager's init providers among them) before
 * Application.onCreate; Robolectric 4.18 leaves both out, so this does it (robolectric.properties
 * names this class). Runtime permissions stay for the user to allow.
 */
public class TestApp extends App {
    /** The manifest's permissions that Android asks the user for (the rest are granted at install). */
    private static final List<String> RUNTIME = Arrays.asList(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SYSTEM_ALERT_WINDOW);

    @Override
    public void onCreate() {
        try {
            // Each test is a new process on Android, with a new default EventBus.
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            for (String permission : pkg.requestedPermissions) {
                if (!RUNTIME.contains(permission)) {
                    shadowOf(this).grantPermissions(permission);
                }
            }
            for (ProviderInfo info : pkg.providers) {
                ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
