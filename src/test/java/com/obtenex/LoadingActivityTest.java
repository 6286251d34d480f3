/*
 * Tests how LoadingActivity handles the phone-state permission, where it routes, and how errors
 * appear. A denied permission finishes it at once. When permission is granted, it forwards to the
 * authorization screen if no account exists, to MainActivity once one does, and to ShareActivity
 * for an incoming share. A connection failure in the core is shown as a toast.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtenex.auth.AuthorizationActivity;
import com.pelravex.core.action.CreateAccount;
import com.pelravex.core.action.VerifyUser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen asks for the phone permission, starts the core and routes onward. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @After
    public void tearDown() {
        // Shuts down the app's core after each test.
        App.getInstance().getCore().shutdown();
    }

    /**
     * Grants the permission before building so that no prompt appears; the activity finishes once
     * it has routed, so the test waits for that.
     */
    private LoadingActivity launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        assertTrue(AppHost.waitFor(activity::isFinishing));
        return activity;
    }

    /**
     * Takes the next started activity intent off the queue, which is the target the activity
     * routed to.
     */
    private Intent routed() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void deniedPermissionClosesTheSplash() {
        // The permission was not granted here, so the activity asks for it on creation.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers with the same request code and a denial, which must finish the activity at once.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routesByStoredAccountAndSharedContent() throws Exception {
        MainService service = AppHost.startCore();
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(AuthorizationActivity.class.getName(), routed().getComponent().getClassName());

        // Once the core holds an authorized account, the same launch must go to MainActivity.
        EventBus.getDefault().post(new CreateAccount("j1" + System.nanoTime(), "secret1"));
        assertTrue(AppHost.waitFor(service::isAuthorized));
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), routed().getComponent().getClassName());

        // A share intent must be passed on to ShareActivity with its action, MIME type and text
        // unchanged.
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        Intent share = routed();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void coreErrorShowsAsToast() {
        // Only binds MainService; the core is not pointed at the relay server through startCore,
        // so the VerifyUser request cannot reach it and ends in the connection error.
        AppHost.service();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        AppHost.pump();
        EventBus.getDefault().post(new VerifyUser("nobody" + System.nanoTime()));
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.core_error_connection), ShadowToast.getTextOfLatestToast());
    }
}
