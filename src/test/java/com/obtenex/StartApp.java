/*
 * Drives the app from its launcher entry through each screen it opens in turn, rendering every
 * screen to a PNG and printing its class name. The single test builds LoadingActivity from a
 * launcher intent. It grants whatever permissions that screen last requested and replays the grant
 * into onRequestPermissionsResult. It then repeatedly waits for the current screen to finish and
 * asks AppHost for the next one. The shot counter is shared by every show call, so file names
 * record the order in which screens appeared.
 */
package com.obtenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (scripts/start.sh): runs the app from its launcher activity on the Robolectric
 * host, answers the permission request as a user who allows it, follows each screen the app opens,
 * prints it and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int shot;

    @Test
    public void run() throws Exception {
        AppHost.service();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        Activity screen = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        show(screen);
        // Null when the screen requested nothing, in which case the whole grant step is skipped.
        String[] asked = shadowOf(screen).getLastRequestedPermission() == null ? null
                : shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            System.out.println("== permission asked: " + String.join(", ", asked) + " -> allowed");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // Granting on the shadow does not reach the activity by itself, so the callback is
            // invoked directly with the request code the screen used.
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    asked, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Follows at most five further screens. It stops early when the current screen is not
        // reported finishing or AppHost returns no next activity.
        for (int i = 0; i < 5; i++) {
            Activity current = screen;
            if (!AppHost.waitFor(current::isFinishing)) break;
            screen = AppHost.next();
            if (screen == null) break;
            show(screen);
        }
        System.out.println("== server status: " + AppHost.service().getStatus());
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been through a layout pass reports 0, so 480 by 800 is used,
        // and the exact measure specs then force that size.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        // At the fallback size, an ARGB_8888 bitmap holds 480 * 800 * 4 = 1,536,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Pre-increment numbers the first file 1, giving for example 1-LoadingActivity.png and
        // then 2-<next class>.png.
        File file = new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + activity.getClass().getName() + " (" + file + ")");
    }
}
