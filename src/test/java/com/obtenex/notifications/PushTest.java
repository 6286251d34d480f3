/*
 * Feeds a data push to a Robolectric-built MessagingService the way Firebase delivers one, then
 * reads what it leads to. setUp gives the active network the validated capability before any test
 * runs. push() sends a chat payload with group id 7 and polls WorkManager until the
 * NotificationWorker-tagged work has finished, then returns the notification posted under id 1.
 * The tests check the tap intent, the channel sound when the chat is muted or not, a new channel
 * after the sound setting changes, and where onNewToken stores the token with and without a login
 * present.
 */
package com.obtenex.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import androidx.work.*;
import com.google.firebase.messaging.RemoteMessage;
import com.obtenex.App;
import com.obtenex.utilities.UserSettings;
import com.pelravex.core.KryptCoreService;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import java.util.List;

/** A push as Firebase hands it over, the worker it queues, and the token rules. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private MessagingService messaging;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        messaging = Robolectric.buildService(MessagingService.class).create().get();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Shadow capabilities with VALIDATED are attached to whatever network the shadow
        // ConnectivityManager reports as active, so any check for a validated connection sees one.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
    }

    private Notification push() throws Exception {
        messaging.onMessageReceived(new RemoteMessage.Builder("sender@push").addData("type", "chat")
                .addData("login", "alice").addData("groupId", "7").build());
        WorkManager wm = WorkManager.getInstance(app);
        // The worker runs on WorkManager's own threads, so this waits up to ten seconds of wall
        // time. Each round idles the main looper and stops once at least one tagged job exists and
        // every job is finished, whether succeeded, failed or cancelled.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = wm.getWorkInfosByTag(NotificationWorker.class.getName()).get();
            if (!infos.isEmpty() && infos.stream().allMatch(i -> i.getState().isFinished())) break;
            Thread.sleep(20);
        }
        // A final idle flushes main-thread work queued as the worker completed; getNotification
        // returns null if nothing was posted under id 1.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void dataMessageLaunchesCoreAndNotifiesChat() throws Exception {
        Notification n = push();
        assertNotNull(n);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(7, tap.getIntExtra("extra_chat_id", 0));
        assertNotNull(nm.getNotificationChannel(n.getChannelId()).getSound());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KryptCoreService.LAUNCH, started.getAction());
    }

    @Test
    public void mutedChatNotifiesWithoutSound() throws Exception {
        // commit writes synchronously, so the mute flag is stored before the push is handled; the
        // key ends in 7, the groupId that push() sends.
        app.getSharedPreferences("ssprefs", Context.MODE_PRIVATE).edit().putBoolean("chat_mute_state_7", true).commit();
        Notification n = push();
        assertNull(nm.getNotificationChannel(n.getChannelId()).getSound());
    }

    @Test
    public void changedSoundGetsItsOwnChannel() throws Exception {
        // The first push creates the channel with the old sound. A channel's sound cannot change
        // after creation, so the second push must land on a different channel whose sound equals
        // the new URI.
        push();
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        UserSettings.getInstance().setNotificationSound(sound.toString());
        assertEquals(sound, nm.getNotificationChannel(push().getChannelId()).getSound());
    }

    @Test
    public void newTokenIsStoredAndReachesOnlyAnAuthorizedCore() {
        SharedPreferences core = app.getSharedPreferences("core", Context.MODE_PRIVATE);
        messaging.onNewToken("t1");
        assertEquals("t1", App.getInstance().getPushManager().getToken());
        // Before a login exists in the "core" preferences, the token stays with the push manager
        // only.
        assertFalse(core.contains("token"));
        core.edit().putString("login", "alice").commit();
        // Once a login is present and the core is initialized, the next token is written to the
        // "core" preferences.
        App.getInstance().getCore().initialize();
        messaging.onNewToken("t2");
        assertEquals("t2", core.getString("token", null));
        // Shuts down the core this test initialized so it does not stay running after the test.
        App.getInstance().getCore().shutdown();
    }
}
