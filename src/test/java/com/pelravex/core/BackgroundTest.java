/*
 * Exercises the running core service from outside: broadcasts sent through the application, the
 * restart alarm, boot, screen and connectivity changes, headset audio, and KryptCoreService's
 * static messageCallback. Results are read back from the shadow NotificationManager by
 * notification id, the queues of started and stopped services, the shadow AlarmManager, wake locks
 * and local broadcasts. setUp takes the service from AppHost.service(). Tests that need a live
 * core initialize or start it themselves and shut it down at the end.
 */
package com.pelravex.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.*;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.obtenex.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.net.Socket;
import java.util.*;

/** What the system sends to the running service (broadcasts, alarms, boot) and what it posts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;
    private MainService service;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.service();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper lets receivers on it handle the broadcast before send returns, so
        // the assertions that follow see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String chatText() {
        // Chat notifications are read from id 2; this throws a NullPointerException if nothing was
        // posted there.
        return shadowOf(nm).getNotification(2).extras.getString("android.text");
    }

    @Test
    public void newMessageNotifiesOnlyWhenNoScreenListens() {
        // With 0 as the second argument nothing is posted. With 7 a notification appears, and
        // without showMsgPreview its text names the sender instead of showing the message body.
        KryptCoreService.messageCallback(210, 0, "alice", "hi", 1, 0, null);
        assertEquals(0, shadowOf(nm).size());
        KryptCoreService.messageCallback(210, 7, "alice", "hi", 1, 0, null);
        assertEquals("New message from alice", chatText());
        app.getSharedPreferences("ssprefs", Context.MODE_PRIVATE).edit().putBoolean("showMsgPreview", true).commit();
        KryptCoreService.messageCallback(220, 7, "alice", "hi", 1, 0, null);
        assertEquals("hi", chatText());
        // Muting key 7 keeps the notification but puts it on a channel without sound.
        app.getSharedPreferences("ssprefs", Context.MODE_PRIVATE).edit().putBoolean("chat_mute_state_7", true).commit();
        KryptCoreService.messageCallback(220, 7, "alice", "hi", 1, 0, null);
        assertNull(nm.getNotificationChannel(shadowOf(nm).getNotification(2).getChannelId()).getSound());
        nm.cancelAll();
        // Once any receiver listens on krypt.core.message, the same callback posts nothing, so
        // after cancelAll the count stays zero.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter("krypt.core.message"));
        KryptCoreService.messageCallback(210, 7, "alice", "hi", 1, 0, null);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void restartAlarmRearmsItself() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // An alarm is already scheduled when the test begins, and its PendingIntent carries the
        // RESTART action. Feeding that intent back to onStartCommand must schedule the next alarm
        // at least 59000 ms after the time read just before the call.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(KryptCoreService.RESTART, fired.getAction());
        long now = System.currentTimeMillis();
        service.onStartCommand(fired, 0, 1);
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= now + 59000);
    }

    @Test
    public void bootLaunchesTheCoreUnderAWakeLock() {
        // Boot starts the service with LAUNCH while a wake lock is held. Handling that same intent
        // in onStartCommand must release the lock, so it is held only across the handoff.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent launch = shadowOf(app).getNextStartedService();
        assertEquals(KryptCoreService.LAUNCH, launch.getAction());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.onStartCommand(launch, 0, 1);
        assertFalse(lock.isHeld());
    }

    @Test
    public void screenAndNetworkChangesStartAndStopWork() {
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull("no web clients, no WebService", shadowOf(app).getNextStartedService());
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on asks to stop WebService even though screen off started nothing.
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        KryptCore core = App.getInstance().getCore();
        // After initialize, a connectivity broadcast with the default active network must move the
        // status away from 2. Clearing the active network and broadcasting again must bring it
        // back to 2.
        core.initialize();
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> core.getStatus() != 2));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> core.getStatus() == 2));
        core.shutdown();
    }

    @Test
    public void screenOffWithWebClientsStartsWebService() throws Exception {
        String node = AppHost.startCore().getSharedPreferences("core", 0).getString("server_nodes", "");
        KryptCore core = App.getInstance().getCore();
        // An account plus a web client registered over a raw socket give the screen-off handler a
        // client. Screen off then starts WebService, which is built from the started intent.
        core.createAccount("w" + System.nanoTime(), "secret1");
        try (Socket web = new Socket("127.0.0.1", Integer.parseInt(node.split(":")[1]))) {
            web.getOutputStream().write("1\tWEBREG\tLinux\tfirefox\n".getBytes());
            core.addWebClient(new BufferedReader(new InputStreamReader(web.getInputStream())).readLine().split("\t")[2]);
        }
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        WebService web = Robolectric.buildService(WebService.class, shadowOf(app).getNextStartedService()).create().get();
        String channel = shadowOf(web).getLastForegroundNotification().getChannelId();
        // IMPORTANCE_NONE would mean a blocked channel, so the foreground notification must sit on
        // a channel with any other importance.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(channel).getImportance());
        core.shutdown();
    }

    @Test
    public void generalNotificationHasAChannel() {
        ((KryptCoreService) service).sendNotification("notice");
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(1).getChannelId()));
    }

    @Test
    public void headsetAudioAndTaskRemoval() {
        List<Integer> routes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records data0 of every krypt.core.call broadcast in arrival order.
                routes.add(KryptCoreMessage.data0(intent));
            }
        }, new IntentFilter("krypt.core.call"));
        send(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertEquals(KryptCoreService.AUDIO_ROUTE_HEADSET_ON, (int) routes.get(0));

        // The running call notification uses id 4, and onTaskRemoved must cancel it.
        service.setRunningCallNotification("bob", true, false);
        assertNotNull(shadowOf(nm).getNotification(4));
        service.onTaskRemoved(null);
        assertNull(shadowOf(nm).getNotification(4));
    }
}
