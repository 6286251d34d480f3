/*
 * Drives MainActivity's settings screens against a running core and checks the effect of each
 * action on MainService, shared preferences, UserSettings or MediaHelper. start() launches the
 * core, posts a CreateAccount with a unique login, waits for authorization, builds the activity
 * and selects the menu tab. open() starts lazily, clicks a settings entry and returns the fragment
 * found by tag, failing unless that fragment is resumed. click, enter, dialogPassword, toast and
 * started wrap clicks, text entry, the latest AlertDialog, the latest toast and the next started
 * activity, calling pump() where the result depends on pending work. tearDown shuts the core down
 * after every test.
 */
package com.obtenex.settings;

import static com.obtenex.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtenex.*;
import com.obtenex.media.MediaHelper;
import com.obtenex.settings.security.PinDialogActivity;
import com.obtenex.utilities.UserSettings;
import com.pelravex.core.action.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainService service;
    MainActivity activity;

    void start() throws Exception {
        service = startCore();
        // The nanoTime suffix gives every start() a login no earlier test registered. The password
        // secret1 is the one the delete tests later type as correct.
        EventBus.getDefault().post(new CreateAccount("s" + System.nanoTime(), "secret1"));
        assertTrue(waitFor(service::isAuthorized));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_menu);
        pump();
    }

    Fragment open(int entry, String tag) throws Exception {
        // Tests that only need one screen call open() directly; tests that must act on the service
        // before a screen opens call start() themselves first.
        if (activity == null) start();
        activity.findViewById(entry).performClick();
        return shown(tag);
    }

    Fragment shown(String tag) {
        pump();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the assertion message, so a failure names the fragment that was
        // missing or not yet resumed.
        assertTrue(tag, f != null && f.isResumed());
        return f;
    }

    void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        pump();
    }

    String text(Fragment f, int id) {
        // Concatenating with an empty string turns the CharSequence into a String for
        // assertEquals.
        return "" + ((TextView) f.getView().findViewById(id)).getText();
    }

    void enter(Fragment f, int id, String text, int button) {
        ((TextView) f.getView().findViewById(id)).setText(text);
        click(f, button);
    }

    void dialogPassword(String password) {
        pump();
        // Takes whatever dialog was shown last, so it must follow the click that opens the
        // password prompt; the cast fails if the latest dialog is not an AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.backup_password_input)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void toast(int text) {
        // Polls because the toast appears only after the core answers. A match needs the latest
        // toast to equal the resolved string, so an earlier toast with other text does not count.
        assertTrue(waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast())));
    }

    Intent started() {
        pump();
        // getNextStartedActivity removes the intent it returns, so each call yields the following
        // started activity, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that failed before start() completed.
        App.getInstance().getCore().shutdown();
    }

    @Test
    public void profile() throws Exception {
        Fragment f = open(R.id.profile_layout, "PROFILE_FRAG");
        enter(f, R.id.profile_name, "Ann", R.id.profile_save);
        assertTrue(waitFor(() -> "Ann".equals(service.getAccountName())));

        click(f, R.id.profile_delete);
        // A wrong password produces the profile_delete_wrong toast and leaves the screen open, so
        // the button is clicked again, this time with the password start() registered.
        dialogPassword("wrong");
        toast(R.string.profile_delete_wrong);
        click(f, R.id.profile_delete);
        dialogPassword("secret1");
        assertTrue(waitFor(activity::isFinishing));
        assertEquals("com.obtenex.auth.AuthorizationActivity", started().getComponent().getClassName());
        assertFalse(service.isAuthorized());
    }

    @Test
    public void deleteAccountWhileOffline() throws Exception {
        Fragment f = open(R.id.profile_layout, "PROFILE_FRAG");
        // The core is stopped before the delete is confirmed and started again afterwards, so the
        // deletion has to complete once the core runs again.
        App.getInstance().getCore().stop(1);
        click(f, R.id.profile_delete);
        dialogPassword("secret1");
        App.getInstance().getCore().start();
        assertTrue(waitFor(() -> activity.isFinishing() && !service.isAuthorized()));
    }

    @Test
    public void blacklist() throws Exception {
        start();
        // Two logins are blocked on the service before the blacklist screen opens, so its list
        // starts with two rows.
        service.addToBlacklist(new AddToBlackList(new String[]{"x1", "x2"}));
        ListView list = ((ListFragment) open(R.id.blocked_contact_layout, "BLACKLIST_FRAG")).getListView();
        // Clicking row 0 and confirming its dialog brings the blacklist to one entry; the unblock
        // menu item then brings it to zero.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> service.getBlacklist().length == 1));
        shadowOf(activity).clickMenuItem(R.id.unblock);
        assertTrue(waitFor(() -> service.getBlacklist().length == 0));
    }

    @Test
    public void webClients() throws Exception {
        start();
        String id;
        // The port is the text after the first colon of server_nodes. A raw socket sends a
        // tab-separated WEBREG line, and the third tab field of the reply is kept as the client
        // id; the socket closes before the screen opens.
        try (Socket web = new Socket("127.0.0.1", Integer.parseInt(activity.getSharedPreferences("core", 0).getString("server_nodes", "").split(":")[1]))) {
            web.getOutputStream().write("1\tWEBREG\tLinux\tfirefox\n".getBytes());
            id = new BufferedReader(new InputStreamReader(web.getInputStream())).readLine().split("\t")[2];
        }
        ListFragment f = (ListFragment) open(R.id.crysp_web_layout, "WEB_CLIENTS_FRAG");
        // Opening the web clients screen starts an activity whose result is faked with a Barcode
        // whose displayValue is "id:" plus the registered id. That result must put exactly one
        // client in the list.
        Intent scan = started();
        Barcode code = new Barcode();
        code.displayValue = "id:" + id;
        shadowOf(activity).receiveResult(scan, 0, new Intent().putExtra("Barcode", code));
        assertTrue(waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 1));
        // A long press on row 0 opens a dialog whose delete view removes the client from the
        // service.
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals(0, service.getWebClients().length);
    }

    @Test
    public void pinSetAndOff() throws Exception {
        Fragment f = open(R.id.security_layout, "SECURITY_FRAG");
        // Toggling the preview panel stores showMsgPreview as true, and the checkbox must still
        // show it when the security screen comes back.
        click(f, R.id.msg_preview_notification_panel);
        assertTrue(activity.getSharedPreferences("ssprefs", 0).getBoolean("showMsgPreview", false));
        click(f, R.id.pin_toggle);
        Fragment p = shown("PIN_CHANGE_FRAG");
        // A two-digit PIN is rejected with the pin_length message built from 4 and 8. Then 1234 is
        // entered twice, as entry and confirmation, before the service reports a PIN.
        enter(p, R.id.pin_input, "12", R.id.pin_ok);
        assertEquals(activity.getString(R.string.pin_length, 4, 8), text(p, R.id.pin_error));
        enter(p, R.id.pin_input, "1234", R.id.pin_ok);
        enter(p, R.id.pin_input, "1234", R.id.pin_ok);
        assertTrue(service.isApplicationPinSet());

        f = shown("SECURITY_FRAG");
        assertTrue(((CheckBox) f.getView().findViewById(R.id.msg_preview_notification_panel_cb)).isChecked());
        click(f, R.id.pin_toggle);
        p = shown("PIN_CHANGE_FRAG");
        // Turning the PIN off asks for the current one: 9999 gives pin_wrong built from 1, and
        // 1234 clears the PIN.
        enter(p, R.id.pin_input, "9999", R.id.pin_ok);
        assertEquals(activity.getString(R.string.pin_wrong, 1), text(p, R.id.pin_error));
        enter(p, R.id.pin_input, "1234", R.id.pin_ok);
        assertFalse(service.isApplicationPinSet());
    }

    @Test
    public void lockedIncomingCall() throws Exception {
        start();
        // With a PIN set, PinDialogActivity is built from an incoming-call intent. Entering that
        // PIN finishes it, and the next started activity must carry the caller_username extra
        // through.
        service.setApplicationPin("4321");
        Intent call = new Intent().putExtra("call_is_incoming", true).putExtra("caller_username", "bob");
        Activity lock = Robolectric.buildActivity(PinDialogActivity.class, call).setup().get();
        pump();
        ((TextView) lock.findViewById(R.id.pin_input)).setText("4321");
        lock.findViewById(R.id.pin_ok).performClick();
        assertTrue(lock.isFinishing());
        assertEquals("bob", started().getStringExtra("caller_username"));
    }

    @Test
    public void backups() throws Exception {
        open(R.id.backups_layout, "BACKUPS_FRAG");
        // A backup with media and password pw1 is created from the new-backup screen. The screen
        // must then toast backup_stored and return to the list.
        shadowOf(activity).clickMenuItem(R.id.backups_new);
        Fragment n = shown("BACKUPS_NEW_FRAG");
        click(n, R.id.backup_new_media);
        enter(n, R.id.backup_new_password, "pw1", R.id.backup_new_create);
        toast(R.string.backup_stored);
        ListFragment f = (ListFragment) shown("BACKUPS_FRAG");
        // Restoring the first row is tried twice: "nope" must toast the fail message and pw1 the
        // success message. getView inflates a fresh row for position 0 on each pass, and its
        // row_popup opens the dialog with backup_restore.
        for (String password : new String[]{"nope", "pw1"}) {
            f.getListAdapter().getView(0, null, f.getListView()).findViewById(R.id.row_popup).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.backup_restore).performClick();
            dialogPassword(password);
            toast(password.equals("pw1") ? R.string.data_backup_restore_success : R.string.data_backup_restore_fail);
        }
    }

    @Test
    public void about() throws Exception {
        Fragment f = open(R.id.about_layout, "ABOUT_FRAG");
        // share_logs and invite each start an intent that wraps another in EXTRA_INTENT. The logs
        // one must carry a stream, and the invite text must end with the account login.
        assertEquals(service.getServerVersion(), text(f, R.id.server_version));
        click(f, R.id.share_logs);
        assertNotNull(started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        click(f, R.id.invite);
        assertTrue(started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith(service.getLogin()));
        click(f, R.id.about_license);
        // The license entry sets the activity title to settings_license.
        assertEquals(activity.getString(R.string.settings_license), activity.getTitle());
    }

    @Test
    public void sounds() throws Exception {
        Fragment f = open(R.id.sound_notification_layout, "SOUND_CONTROLS_FRAG");
        click(f, R.id.sound_call_row);
        Intent pick = started();
        Uri tone = Uri.parse("content://media/7");
        // A faked RESULT_OK from the ringtone picker must be saved in
        // UserSettings.incomingCallSound as the URI's string form.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), UserSettings.getInstance().incomingCallSound);
        click(f, R.id.sound_vibration);
        // Reading with a true default means only a stored false passes, so the vibration click
        // must have written the flag.
        assertFalse(activity.getSharedPreferences("ssprefs", 0).getBoolean("msgNotifVibr", true));
    }

    @Test
    public void mediaDownload() throws Exception {
        Fragment f = open(R.id.media_management_layout, "MEDIA_DL_SETUP_FRAG");
        ((LinearLayout) f.getView().findViewById(R.id.media_dl_options)).getChildAt(2).performClick();
        assertTrue(waitFor(() -> !service.getDownloadOptions(0, 1)));
        click(f, R.id.media_dl_gallery);
        assertTrue(MediaHelper.getInstance().getSaveToGallery());
    }
}
