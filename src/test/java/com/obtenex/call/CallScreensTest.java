/*
 * Exercises the call screens of the app's account against a second KryptCore, started in the same
 * process, that acts as the peer. setUp grants recording and overlay rights, starts the app core,
 * creates a numbered account and starts and registers the peer. ring and dial produce a
 * CallScreenActivity from the intent the app starts, and open records every controller so tearDown
 * can destroy it. Tests then press buttons or call the peer's API and poll with AppHost.waitFor
 * for the resulting screen, notification or call state.
 */
package com.obtenex.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtenex.AppHost;
import com.obtenex.CustomJitsiMeetActivity;
import com.obtenex.MainActivity;
import com.obtenex.R;
import com.obtenex.App;
import com.obtenex.MainService;
import com.pelravex.core.KryptCore;
import com.pelravex.core.action.CreateAccount;
import com.pelravex.core.KryptCoreMessage;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls between the app's account and a peer core on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    /**
     * Static so it keeps counting across the fresh instance JUnit creates for each test: the first
     * test uses callme1 and callpeer1, the next callme2 and callpeer2.
     */
    private static int n;
    /**
     * Holds every controller built through open, plus some added by hand, so tearDown can pause,
     * stop and destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainService service;
    private KryptCore peer;
    private String me, other;

    @Before
    public void setUp() throws Exception {
        // Granted on the shadow so the app sees recording as allowed without any permission
        // dialog.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ShadowSettings.setCanDrawOverlays(true);
        service = AppHost.startCore();
        me = "callme" + (++n);
        other = "callpeer" + n;
        EventBus.getDefault().post(new CreateAccount(me, "secret1"));
        // Account creation goes through the event bus, so the test waits for authorization before
        // any call uses the account.
        assertTrue(AppHost.waitFor(service::isAuthorized));
        peer = new KryptCore(app, "1", "peer");
        peer.initialize();
        peer.start();
        peer.createAccount(other, "secret2");
    }

    /** Leaves the screens as Android would, so their receivers go. */
    @After
    public void tearDown() {
        // Runs Android's closing order for every opened screen so their receivers are unregistered
        // before the cores stop.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        EventBus.getDefault().unregister(service);
        App.getInstance().getCore().shutdown();
        peer.shutdown();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        AppHost.pump();
        return c.get();
    }

    private String notification(int id) {
        // Reads the notification's android.text extra, which assertions compare against, for
        // example "Calling callpeer1" for id 4.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id).extras.getString("android.text");
    }

    /** The peer calls; the call screen opens as MainService asks. */
    private CallScreenActivity ring() {
        // The room name is tied to this account, for example roomcallme1, and the conference test
        // later looks for that name on screen.
        peer.dial(new String[]{me}, "room" + me, "https://127.0.0.1:8443");
        // peek leaves the intent queued; getNextStartedActivity below then removes it and hands it
        // to open.
        assertTrue(AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        return open(CallScreenActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /**
     * The account calls the peer from the main screen. The peer's core reports through the same static
     * callback, so its 301 may ask for an incoming screen here too: the outgoing one is opened.
     */
    private CallScreenActivity dial() {
        open(MainActivity.class, null).dial(other, 0);
        Intent out;
        // Takes started intents one by one until one carries call_is_incoming false. An intent
        // without the extra counts as incoming, because the default is true, and is skipped.
        do out = shadowOf(app).getNextStartedActivity(); while (out.getBooleanExtra("call_is_incoming", true));
        return open(CallScreenActivity.class, out);
    }

    private static Object frag(CallScreenActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void dialShowsOutgoingScreenAndHangUpEndsIt() {
        CallScreenActivity screen = dial();
        assertTrue(frag(screen, "CALL_OUT_FRAG") instanceof OutgoingCallFragment);
        assertEquals("Calling " + other, notification(4));
        // Waits until the peer lists exactly one conference user, so the hang-up is tested on a
        // call the peer has received.
        assertTrue(AppHost.waitFor(() -> peer.getConferenceUsers().length == 1));

        screen.findViewById(R.id.call_decline).performClick();
        // Requires both the screen to finish and the peer's list to empty, so a hang-up that only
        // closed the local screen would fail.
        assertTrue(AppHost.waitFor(() -> screen.isFinishing() && peer.getConferenceUsers().length == 0));
    }

    @Test
    public void acceptOpensConferenceAndLeavingItHangsUp() {
        CallScreenActivity screen = ring();
        assertTrue(frag(screen, "CALL_IN_FRAG") instanceof IncomingCallFragment);
        screen.findViewById(R.id.call_accept).performClick();
        // Accepting must both put the peer in speaking state and start another activity; the
        // intent is taken only after both hold.
        assertTrue(AppHost.waitFor(() -> peer.isCallSpeaking() && shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomJitsiMeetActivity.class.getName(), intent.getComponent().getClassName());
        // The call screen stays open underneath, now holding the in-call fragment instead of the
        // incoming one.
        assertTrue(frag(screen, "CALL_FRAG") instanceof CallScreenFragment);

        ActivityController<CustomJitsiMeetActivity> jitsi = Robolectric.buildActivity(CustomJitsiMeetActivity.class, intent).setup();
        // The conference screen shows the room name in text1, checked against the name ring chose.
        assertTrue(((TextView) jitsi.get().findViewById(android.R.id.text1)).getText().toString().contains("room" + me));
        jitsi.get().findViewById(android.R.id.closeButton).performClick();
        // This controller is not in opened, so its lifecycle is ended here by hand; closing it
        // must end the peer's call and the call screen.
        jitsi.pause().stop().destroy();
        assertTrue(AppHost.waitFor(() -> !peer.isCallSpeaking() && screen.isFinishing()));
    }

    @Test
    public void conferenceEndedAfterPauseClosesIt() {
        ring().findViewById(R.id.call_accept).performClick();
        assertTrue(AppHost.waitFor(() -> peer.isCallSpeaking() && shadowOf(app).peekNextStartedActivity() != null));
        ActivityController<CustomJitsiMeetActivity> jitsi = Robolectric.buildActivity(CustomJitsiMeetActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Pausing and resuming puts the conference screen back in the foreground before the peer
        // ends the call. Adding it to opened lets tearDown destroy it.
        opened.add(jitsi.pause().resume());
        peer.declineCall();
        assertTrue(AppHost.waitFor(jitsi.get()::isFinishing));
    }

    @Test
    public void runningCallScreenWithoutRoomSaysUnavailable() {
        ring().findViewById(R.id.call_accept).performClick();
        assertTrue(AppHost.waitFor(service::isCallRunning));
        // A second call screen with only caller_username and no room, built while a call runs,
        // must finish after a pause and resume and show the unavailable toast.
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class,
                new Intent(app, CallScreenActivity.class).putExtra("caller_username", other)).setup();
        opened.add(screen);
        AppHost.pump();
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
        assertEquals(app.getString(R.string.call_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declineClosesScreenWithoutMissedCall() {
        CallScreenActivity screen = ring();
        screen.findViewById(R.id.call_decline).performClick();
        assertTrue(AppHost.waitFor(() -> screen.isFinishing() && peer.getConferenceUsers().length == 0));
        // Id 3 is the notification that the missed-call test reads; a local decline must leave it
        // unset.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3));
    }

    @Test
    public void unansweredCallLeavesMissedCallNotification() {
        CallScreenActivity screen = ring();
        peer.declineCall();
        // Here the app service's own user list is checked, because the decline came from the peer.
        assertTrue(AppHost.waitFor(() -> screen.isFinishing() && service.getConferenceUsers().length == 0));
        assertEquals("Missed call from " + other, notification(3));
    }

    @Test
    public void inCallControlsAndCallHead() {
        CallScreenActivity screen = ring();
        screen.findViewById(R.id.call_accept).performClick();
        assertTrue(AppHost.waitFor(peer::isCallSpeaking));
        screen.findViewById(R.id.call_mute).performClick();
        assertTrue(service.isMicrophoneMute());
        // The drawer list holds one entry for the single peer in the call.
        assertEquals(1, ((ListView) screen.findViewById(R.id.right_drawer_list)).getAdapter().getCount());
        // Posts code 304 on the krypt.core.call action through the local broadcast manager; pump
        // then lets the screen react, and a snackbar must appear.
        LocalBroadcastManager.getInstance(app).sendBroadcast(KryptCoreMessage.build("krypt.core.call", 304));
        AppHost.pump();
        assertNotNull(screen.findViewById(com.google.android.material.R.id.snackbar_text));

        // Back during a call must store conference_clock in ssprefs and start the call head
        // service with the caller's name.
        screen.onBackPressed();
        assertTrue(app.getSharedPreferences("ssprefs", 0).contains("conference_clock"));
        Intent head = shadowOf(app).getNextStartedService();
        assertEquals(other, head.getStringExtra("caller_name"));
        ServiceController<CallHeadService> headService = Robolectric.buildService(CallHeadService.class, head).create().startCommand(0, 0);
        // Taps each application-overlay view in the window manager, which is where the head
        // service adds its view. The next started activity must carry call_is_accepted true.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) v.performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("call_is_accepted", false));
        peer.declineCall();
        // After the peer ends the call, the head service must stop itself; it is then destroyed by
        // hand, as it is not in opened.
        assertTrue(AppHost.waitFor(() -> shadowOf(headService.get()).isStoppedBySelf()));
        headService.destroy();
    }

    @Test
    public void acceptedDialShowsInCallScreen() {
        CallScreenActivity screen = dial();
        assertTrue(AppHost.waitFor(() -> peer.getConferenceUsers().length == 1));
        peer.acceptCall();
        assertTrue(AppHost.waitFor(() -> frag(screen, "CALL_FRAG") instanceof CallScreenFragment));
    }

    @Test
    public void answeredCallerShownInCall() {
        CallScreenActivity screen = ring();
        screen.findViewById(R.id.call_accept).performClick();
        ListView list = screen.findViewById(R.id.right_drawer_list);
        // Index 2 of calls_user_state is the label for a user in the call, and the first row's
        // username text must come to contain it.
        String inCall = app.getResources().getStringArray(R.array.calls_user_state)[2];
        assertTrue(AppHost.waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.username_view))
                .getText().toString().contains(inCall)));
    }

    @Test
    public void missedCallTapOpensCallsTab() {
        service.sendMissedCallNotification(other);
        // Unwraps the notification's content PendingIntent into the intent it would send. That
        // intent starts a fresh MainActivity and is later redelivered.
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3).contentIntent).getSavedIntent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(tap)).setup();
        opened.add(main);
        AppHost.pump();
        assertNotNull(main.get().getRecentCallsList());
        ((BottomNavigationView) main.get().findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_chats);
        // Redelivering the tap through newIntent, after switching to the chats tab, must again
        // give a recent-calls list.
        main.pause().newIntent(tap).resume();
        AppHost.pump();
        assertNotNull(main.get().getRecentCallsList());
    }

    @Test
    public void incomingCallRingsUntilAccepted() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers a 60000 ms media entry for this URI so the shadow player can prepare and play
        // it as the ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // A thread-safe list, because the create listener adds to it while the polling lambda
        // reads it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        open(MainActivity.class, null).setIncomingCallSound(sound.toString());
        CallScreenActivity screen = ring();
        // The first player created is taken as the ringtone; it must play while ringing and stop
        // once the call is accepted.
        assertTrue(AppHost.waitFor(() -> players.get(0).isPlaying()));
        screen.findViewById(R.id.call_accept).performClick();
        assertTrue(AppHost.waitFor(() -> !players.get(0).isPlaying()));
    }
}
