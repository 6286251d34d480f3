/*
 * Tests MainActivity: the unread badges and the floating button on each tab, the menu entries that
 * open their fragments, the theme switch, what survives recreation, and the exit entry that shuts
 * the core down. Each test signs up a new account on the core that AppHost.startCore brings
 * online. tabsFabAndBadges also runs a second KryptCore as a peer that sends a message and places
 * one call to that account.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelravex.core.KryptCore;
import com.pelravex.core.action.CreateAccount;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set only by tabsFabAndBadges; tearDown shuts it down when present.
     */
    private KryptCore peer;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The login comes from nanoTime so it is new on the relay server, which is shared by the whole
     * run; the method waits until the posted CreateAccount has authorized the service.
     */
    private static String signUp(MainService service) {
        String login = "u" + System.nanoTime();
        EventBus.getDefault().post(new CreateAccount(login, "secret1"));
        assertTrue(AppHost.waitFor(service::isAuthorized));
        return login;
    }

    @After
    public void tearDown() {
        // The peer is shut down before the app's core.
        if (peer != null) peer.shutdown();
        App.getInstance().getCore().shutdown();
    }

    /**
     * Pumping after setup lets data from the service reach the views before the test reads them.
     */
    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.pump();
        return activity;
    }

    private static void tab(MainActivity activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view)).setSelectedItemId(id);
        AppHost.pump();
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Throws NullPointerException if no activity was started, so every call must follow a click
     * that starts one.
     */
    private String nextStarted() {
        AppHost.pump();
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tabsFabAndBadges() throws Exception {
        MainService service = AppHost.startCore();
        String login = signUp(service);
        // Another account sends a message and rings once without an answer.
        peer = new KryptCore(app(), "1", "peer");
        peer.initialize();
        peer.start();
        peer.createAccount("p" + System.nanoTime(), "secret2");
        int chat = peer.openChat(new String[]{login});
        peer.sendChatMessage(chat, "hi".getBytes(StandardCharsets.UTF_8), 0, null);
        peer.dial(new String[]{login}, "room1", "https://127.0.0.1:8443");
        // peek leaves the incoming call screen in the queue; it is cleared before the
        // floating-button checks.
        assertTrue(AppHost.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null));
        // Declining without an answer leaves one unread missed call next to the one unread chat.
        peer.declineCall();
        assertTrue(AppHost.waitFor(() -> service.getChatsUnreadCount() == 1 && service.getRecentCallsUnreadCount() == 1));

        MainActivity activity = open();
        // Each tab item view holds its own cart_badge, and the badge shows the unread count as
        // text.
        assertEquals("1", text(activity.findViewById(R.id.navigation_chats), R.id.cart_badge));
        assertEquals("1", text(activity.findViewById(R.id.navigation_calls), R.id.cart_badge));
        // The chats tab is selected by default, and only there does the photo button show.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.tab_fab_photo).getVisibility());

        // Drops the queued incoming call screen so that nextStarted sees only the activity the
        // floating button opens.
        shadowOf(app()).clearNextStartedActivities();
        activity.findViewById(R.id.tab_fab).performClick();
        // The same floating button opens a different screen on each tab: the chat browser, the
        // call browser or a new contact form.
        assertEquals("com.obtenex.contacts.browser.ChatBrowserActivity", nextStarted());
        tab(activity, R.id.navigation_calls);
        activity.findViewById(R.id.tab_fab).performClick();
        assertEquals("com.obtenex.contacts.browser.CallBrowserActivity", nextStarted());
        tab(activity, R.id.navigation_contacts);
        activity.findViewById(R.id.tab_fab).performClick();
        assertEquals("com.obtenex.contacts.ContactDetailsActivity", nextStarted());
    }

    @Test
    public void menuEntriesAndTheme() throws Exception {
        MainService service = AppHost.startCore();
        String login = signUp(service);
        MainActivity activity = open();
        tab(activity, R.id.navigation_menu);
        assertEquals(login, text(activity.getWindow().getDecorView(), R.id.login));
        assertEquals("Online", text(activity.getWindow().getDecorView(), R.id.status));

        // Parallel arrays: clicking entries[i] must add the fragment tagged tags[i].
        int[] entries = {R.id.profile_layout, R.id.crysp_web_layout, R.id.security_layout, R.id.sound_notification_layout,
                R.id.media_management_layout, R.id.blocked_contact_layout, R.id.backups_layout, R.id.about_layout};
        String[] tags = {"PROFILE_FRAG", "WEB_CLIENTS_FRAG", "SECURITY_FRAG", "SOUND_CONTROLS_FRAG",
                "MEDIA_DL_SETUP_FRAG", "BLACKLIST_FRAG", "BACKUPS_FRAG", "ABOUT_FRAG"};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            AppHost.pump();
            assertNotNull(tags[i], activity.getSupportFragmentManager().findFragmentByTag(tags[i]));
            // Going back must remove the fragment and show the menu layout again.
            activity.onBackPressed();
            AppHost.pump();
            assertTrue(activity.findViewById(R.id.main_layout).isShown());
        }

        // Choosing dark in the theme dialog closes it and restarts MainActivity; a newly opened
        // instance must use AppTheme_Dark.
        activity.findViewById(R.id.theme_layout).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(app()).clearNextStartedActivities();
        dialog.findViewById(R.id.theme_dark).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertEquals(R.style.AppTheme_Dark, (long) shadowOf(open()).callGetThemeResId());
    }

    @Test
    public void recreatedWithMenuOrSettingsShown() throws Exception {
        String login = signUp(AppHost.startCore());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        tab(c.get(), R.id.navigation_menu);
        // The menu tab must survive recreation and still show the login and the Online status.
        c.recreate();
        AppHost.pump();
        assertEquals(login, text(c.get().getWindow().getDecorView(), R.id.login));
        assertEquals("Online", text(c.get().getWindow().getDecorView(), R.id.status));
        // Each fragment shown by tag must still be there and resumed after the activity is
        // recreated.
        for (String tag : new String[]{"PROFILE_FRAG", "ABOUT_FRAG", "SECURITY_FRAG"}) {
            c.get().onShowFragment(tag);
            c.recreate();
            AppHost.pump();
            assertTrue(tag, c.get().getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        }
        // The PIN toggle opens the PIN change fragment while the service is bound.
        c.get().findViewById(R.id.pin_toggle).performClick();
        AppHost.pump();
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("PIN_CHANGE_FRAG"));
        c.get().onBackPressed();
        // After this, binding to MainService fails for the recreated activity.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MainService.class));
        c.recreate(); // not bound: no PIN to change
        c.get().findViewById(R.id.pin_btn_change_pin).performClick();
        // Without a bound service the change-PIN button must not open the fragment.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("PIN_CHANGE_FRAG"));
    }

    @Test
    public void exitShutsDownAndCloses() throws Exception {
        signUp(AppHost.startCore());
        MainActivity activity = open();
        tab(activity, R.id.navigation_menu);
        // Exit must finish the activity, leave the core uninitialized, stop a service and leave no
        // alarm scheduled.
        activity.findViewById(R.id.exit_layout).performClick();
        assertTrue(AppHost.waitFor(activity::isFinishing));
        assertFalse(App.getInstance().getCore().isInitialized());
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertTrue(shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
