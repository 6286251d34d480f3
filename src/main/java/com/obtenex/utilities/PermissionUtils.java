/*
 * Checks and asks for runtime permissions from an activity or a fragment. Both request methods go
 * to request(), which does nothing when everything is already granted. If the system says a reason
 * should be shown for any missing permission, a snackbar with the reason comes first, and the
 * request runs only after its OK action; otherwise the request runs at once.
 */
package com.obtenex.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * Runtime permissions: missing ones are asked for, after a snackbar with the reason when the user
 * refused them before.
 */
public class PermissionUtils {

    public static boolean hasPermissions(Context context, String... permissions) {
        // Every permission must be granted, and an empty list counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean canWriteExternalStorage(Context context) {
        return hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestPermissions(Activity activity, View view, String rationale, int requestCode,
                                          String... permissions) {
        request(null, activity, view, rationale, requestCode, permissions);
    }

    /**
     * The result goes to the fragment's onRequestPermissionsResult.
     */
    public static void requestPermissions(Fragment fragment, Activity activity, View view, String rationale,
                                          int requestCode, String... permissions) {
        request(fragment, activity, view, rationale, requestCode, permissions);
    }

    private static void request(final Fragment fragment, final Activity activity, View view, String rationale,
                                final int requestCode, final String... permissions) {
        if (hasPermissions(activity, permissions)) return;

        boolean explain = false;
        for (String permission : permissions) {
            // One permission that needs a reason is enough to show the snackbar for the whole
            // request.
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        Runnable ask = () -> {
            if (fragment != null) {
                // Asking through the fragment sends the result to the fragment instead of the
                // activity.
                fragment.requestPermissions(permissions, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        };

        if (explain) {
            // The snackbar stays until the user acts on it or it is dismissed; without OK no
            // request is made.
            Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, v -> ask.run())
                    .show();
        } else {
            ask.run();
        }
    }
}
