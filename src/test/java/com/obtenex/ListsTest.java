/*
 * Drives the chat, contacts, calls, browser and share list screens against a real core that talks
 * to the relay server started by AppHost. Every test begins with a newly created account that
 * holds the contacts Ann (ann1) and Bob (bob1). It then opens a screen, clicks rows or dialog
 * buttons, and waits with AppHost.waitFor until both the service and the list show the expected
 * state. Rows are built through the adapter, so they can be read even though Robolectric never
 * lays the list out.
 */
package com.obtenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtenex.chat.ChatListCell;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.browser.CallBrowserActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.pelravex.core.KryptCore;
import com.pelravex.core.action.CreateAccount;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The list screens on the core and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Set in setUp and shared by the helpers; main is replaced on each call to tab.
     */
    private MainService service;
    private KryptCore core;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        service = AppHost.startCore();
        // The relay server lives for the whole run, so a login built from nanoTime keeps each
        // test's account from colliding with earlier ones.
        EventBus.getDefault().post(new CreateAccount("l" + System.nanoTime(), "secret1"));
        // The account exists only after the core has handled the posted CreateAccount, so the test
        // waits for authorization before it reads the core.
        assertTrue(AppHost.waitFor(service::isAuthorized));
        core = App.getInstance().getCore();
        core.addContact("Ann", "ann1", null);
        core.addContact("Bob", "bob1", null);
    }

    @After
    public void tearDown() {
        core.shutdown();
    }

    /**
     * setup runs create, start and resume; pump then delivers queued service starts and runs the
     * main looper so data from the service reaches the views.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.pump();
        return activity;
    }

    /**
     * Every call builds a new MainActivity and stores it in main; contactsTabOpensDetailsAndSyncs
     * reads main afterwards.
     */
    private ListView tab(int id) {
        main = open(MainActivity.class, null);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(id);
        AppHost.pump();
        return main.findViewById(android.R.id.list);
    }

    /**
     * Pumps first so that work posted by a click can run, then takes the next started activity
     * intent off the queue; it returns null if none was started.
     */
    private Intent started() {
        AppHost.pump();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A null convertView makes the adapter inflate a new row, which works for any position whether
     * or not it is on screen.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Id 0 means the row itself is the TextView, as with the letter header rows and the share list
     * rows.
     */
    private String text(View view, int id) {
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    /**
     * The position is passed as both position and row id.
     */
    private void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * Calls the listener directly and always on row 0, which is the only row the long-click tests
     * act on.
     */
    private void longClick(ListView list) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog, for example a plain
     * progress dialog.
     */
    private AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void chatListTitlesMessagesAndDelete() throws Exception {
        // Three chats: one with contact ann1, one that adds cy1, who is not a contact, and one
        // with three members.
        int single = service.openChat(new String[]{"ann1"});
        int two = service.openChat(new String[]{"ann1", "cy1"});
        int three = service.openChat(new String[]{"ann1", "bob1", "cy1"});
        // The bytes go with type 3, which the list shows as "You sent a contact" for this chat.
        core.sendChatMessage(single, "ann1".getBytes(), 3, null);
        // The list reads the mute flag from the "ssprefs" preferences under chat_mute_state_
        // followed by the chat id.
        App.getInstance().getSharedPreferences("ssprefs", 0).edit().putBoolean("chat_mute_state_" + single, true).commit();

        ListView list = tab(R.id.navigation_chats);
        // The adapter is attached only after the core delivers the chat list, so both the adapter
        // and the count are awaited.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getCount() == 3));
        // The row order is not fixed, so each row's chat id selects what the row must show.
        for (int i = 0; i < 3; i++) {
            int chat = ((ChatListCell) list.getAdapter().getItem(i)).chatId;
            View view = row(list, i);
            // A known member shows by contact name and an unknown one by login; with three members
            // the title is the first name plus the count of the rest, so ann1, bob1, cy1 gives
            // "Ann + 2".
            String title = chat == single ? "Ann" : chat == two ? "Ann, cy1" : "Ann + 2";
            assertEquals(title, text(view, R.id.view_name));
            if (chat == single) assertEquals("You sent a contact", text(view, R.id.chat_last_message));
            assertEquals(chat == single, view.findViewById(R.id.chat_muted).getVisibility() == View.VISIBLE);
        }

        click(list, 0);
        assertEquals(((ChatListCell) list.getAdapter().getItem(0)).chatId, started().getIntExtra("extra_chat_id", -1));
        // A long press opens the row menu, and its delete entry asks for confirmation, which this
        // dialog puts on the negative button.
        longClick(list);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The condition checks both the service and the list, so the wait ends only when the UI
        // has caught up with the core.
        assertTrue(AppHost.waitFor(() -> service.getChatList().length == 2 && list.getCount() == 2));
    }

    @Test
    public void chatListBlockLockAndDeleteAll() {
        service.openChat(new String[]{"ann1"});
        // With an application PIN set, the lock item in the toolbar menu becomes visible.
        service.setApplicationPin("1234");
        // The controller is kept so the test can drive the lifecycle that brings up the PIN
        // screen.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        ListView list = main.findViewById(android.R.id.list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getCount() == 1));
        // Blocks and then unblocks the chat's user; each action shows a progress dialog until the
        // core confirms it.
        for (int button : new int[]{R.id.block, R.id.unblock}) {
            longClick(list);
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            // The latest dialog after the click is the progress dialog, not the row menu.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertTrue(AppHost.waitFor(() -> !progress.isShowing() && main.isInBlackList("ann1") == (button == R.id.block)));
        }
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.chat_list_lock).isVisible());
        menu.performIdentifierAction(R.id.chat_list_lock, 0);
        assertTrue(main.isAppLocked());
        // Going through stop and restart while locked makes MainActivity ask for the PIN screen,
        // which AppHost.next then builds.
        c.pause().stop().restart().start().resume();
        Activity pin = AppHost.next();
        ((TextView) pin.findViewById(R.id.pin_input)).setText("1234");
        pin.findViewById(R.id.pin_ok).performClick();
        // Pausing and resuming lets MainActivity read the unlocked state and redraw the menu icon.
        c.pause().resume();
        AppHost.pump();
        // unlocked: the item shows the open lock again
        assertEquals(R.drawable.ic_fluent_lock_open_24_regular, shadowOf(menu.findItem(R.id.chat_list_lock).getIcon()).getCreatedFromResId());

        // Delete all is confirmed with the negative button, like the other destructive actions
        // here.
        menu.performIdentifierAction(R.id.chat_list_delete_all, 0);
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The view is looked up once before waiting; isShown only becomes true after the emptied
        // list hides the rows and shows this placeholder.
        View noData = main.getChatListFragment().getView().findViewById(R.id.no_data);
        assertTrue(AppHost.waitFor(() -> service.getChatList().length == 0 && noData.isShown()));
    }

    @Test
    public void contactsTabOpensDetailsAndSyncs() {
        ListView list = tab(R.id.navigation_contacts);
        // Four rows: letter headers "A" and "B" at 0 and 2, with Ann at 1 and Bob at 3.
        assertEquals(4, list.getCount());
        assertEquals("B", text(row(list, 2), 0));
        click(list, 3);
        // Clicking Bob's row opens the details screen with his username.
        assertEquals("bob1", started().getStringExtra("contact_username"));

        // With READ_CONTACTS granted the sync goes ahead; the device has no contacts, so the toast
        // reports 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        main.getContactsListFragment().onOptionsItemSelected(new RoboMenuItem(R.id.contacts_sync));
        assertTrue(AppHost.waitFor(() -> "0 contacts synchronized".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void contactDetailsAddAndRemove() {
        // A null intent opens the details screen as an empty form for a new contact.
        ContactDetailsActivity add = open(ContactDetailsActivity.class, null);
        ((TextView) add.findViewById(R.id.contact_name)).setText("Cy");
        ((TextView) add.findViewById(R.id.contact_username)).setText("cy1");
        add.findViewById(R.id.contact_save).performClick();
        assertTrue(AppHost.waitFor(() -> service.getContact("cy1") != null));

        // These extras open the same screen on the existing contact cy1.
        ContactDetailsActivity details = open(ContactDetailsActivity.class, new Intent()
                .putExtra("contact_is_new", false).putExtra("contact_username", "cy1").putExtra("contact_name", "Cy"));
        // The fingerprint line ends with the public key digest that the service reports for cy1.
        assertTrue(text(details.findViewById(R.id.contact_fingerprint), 0).endsWith(service.getPublicKeyDigest("cy1")));
        details.findViewById(R.id.contact_remove).performClick();
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.waitFor(() -> service.getContact("cy1") == null));
    }

    @Test
    public void browsersOpenGroupChatAndDial() {
        ChatBrowserActivity chats = open(ChatBrowserActivity.class, null);
        ListView list = chats.findViewById(android.R.id.list);
        // Rows 1 and 3 are Ann and Bob under their letter headers; picking both and pressing the
        // video call button starts a chat with the two of them.
        click(list, 1);
        click(list, 3);
        chats.findViewById(R.id.tab_fab_video_call).performClick();
        int chat = started().getIntExtra("extra_chat_id", -1);
        // openChat with the same members returns the id of the chat the browser opened, which
        // shows that no second chat was made.
        assertEquals(service.openChat(new String[]{"ann1", "bob1"}), chat);
        assertTrue(service.isGroupChat(chat));

        CallBrowserActivity calls = open(CallBrowserActivity.class, null);
        // Row 1 is Ann; the call screen is started with her username.
        click(calls.findViewById(android.R.id.list), 1);
        calls.findViewById(R.id.tab_fab_video_call).performClick();
        assertEquals("ann1", started().getStringExtra("caller_username"));
        // no account ann1: the server refuses, the core keeps an outgoing call
        assertTrue(AppHost.waitFor(() -> service.getRecentCalls().length == 1 && service.getRecentCalls()[0].type() == 0));
    }

    @Test
    public void recentCallsGroupMarkAndRemove() {
        // A second core in the same application plays the other account that places the calls.
        KryptCore peer = new KryptCore(RuntimeEnvironment.getApplication(), "1", "peer");
        peer.initialize();
        peer.start();
        String caller = "p" + System.nanoTime();
        peer.createAccount(caller, "secret2");
        for (int i = 1; i <= 2; i++) {
            // Each round rings our login and waits until the incoming call screen is queued;
            // started then removes it so that the next round waits for a new screen.
            peer.dial(new String[]{service.getLogin()}, "room" + i, "https://127.0.0.1:8443");
            assertTrue(AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            started();
            peer.declineCall();
            // A copy of i is taken because the lambda can only use an effectively final variable.
            int n = i;
            assertTrue(AppHost.waitFor(() -> service.getRecentCallsUnreadCount() == n));
        }
        peer.shutdown();

        ListView list = tab(R.id.navigation_calls);
        // Both missed calls come from the same caller and show as one row with the count in
        // parentheses.
        assertEquals(1, list.getCount());
        assertEquals(caller + " (2)", text(row(list, 0), R.id.view_name));
        longClick(list);
        // The long-press menu item at index 2 marks the group as read, bringing the unread count
        // to 0; the item at index 1 then removes the group.
        alert().getListView().performItemClick(null, 2, 2);
        assertTrue(AppHost.waitFor(() -> service.getRecentCallsUnreadCount() == 0));
        longClick(list);
        alert().getListView().performItemClick(null, 1, 1);
        assertTrue(AppHost.waitFor(() -> service.getRecentCalls().length == 0 && list.getCount() == 0));
    }

    @Test
    public void shareSendsTextIntoPickedChat() {
        int chat = service.openChat(new String[]{"ann1"});
        // A plain-text ACTION_SEND intent, as another app would send, lists the chats to share
        // into.
        ShareActivity share = open(ShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
        ListView list = share.findViewById(android.R.id.list);
        // The share list rows are bare TextViews that show the chat title.
        assertEquals("Ann", text(row(list, 0), 0));
        click(list, 0);
        assertEquals(chat, started().getIntExtra("extra_chat_id", -1));
        // The shared text must become the picked chat's last message in the service's chat list.
        assertTrue(AppHost.waitFor(() -> service.getChatList()[0].message().equals("shared words")));
    }
}
