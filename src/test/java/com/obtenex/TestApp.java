package com.obtenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.obtenex.media.MediaHelper;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
            // Each test is a new process on Android: the libraries' singletons start afresh.
            reset(EventBus.class, "defaultInstance");
            reset(WorkManagerImpl.class, "sDefaultInstance");
            reset(WorkManagerImpl.class, "sDelegatedInstance");
            reset(AppInitializer.class, "sInstance");
            reset(FileProvider.class, "sCache");
            reset(LocalBroadcastManager.class, "mInstance");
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
        // Built here, inside a test: a core thread that an earlier test left running must not be the
        // first to build it, outside any test (its class would stay broken for the rest of the run).
        MediaHelper.getInstance();
    }

    private static void reset(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof Map) ((Map<?, ?>) field.get(null)).clear();
        else field.set(null, null);
    }
}
