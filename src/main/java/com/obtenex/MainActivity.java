/*
 * Hosts the main tabs in TabsFragment and stacks settings screens over them in content_frame, each
 * pushed onto the back stack under its own tag, so the tabs stay hidden while the stack is
 * non-empty. Core events arrive as local broadcasts only while the activity is resumed. They are
 * routed to tab refreshes, toasts, or the web-clients and backups screens, and then to
 * refreshStatus(). Most MainInterface methods forward straight to the bound MainService, and
 * getStatus() answers OFFLINE without it. Exiting shows a non-cancelable progress dialog and asks
 * the service to shut down; the ShutdownCompleted event then stops MainService and finishes the
 * task's activities.
 */
package com.obtenex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtenex.call.recent.RecentCallsList;
import com.obtenex.chat.ChatActivity;
import com.obtenex.chat.ChatListFragment;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.contacts.ContactsListFragment;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.media.croplib.Crop;
import com.obtenex.settings.AboutPage;
import com.obtenex.settings.FragmentBlacklist;
import com.obtenex.settings.FragmentLicense;
import com.obtenex.settings.FragmentMediaDownload;
import com.obtenex.settings.FragmentProfile;
import com.obtenex.settings.FragmentSounds;
import com.obtenex.settings.FragmentSupport;
import com.obtenex.settings.backups.FragmentBackupNew;
import com.obtenex.settings.backups.FragmentBackups;
import com.obtenex.settings.security.FragmentPinChange;
import com.obtenex.settings.security.IPin;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.settings.security.SettingsSecurity;
import com.obtenex.settings.web.FragmentWebClient;
import com.obtenex.utilities.BadgeUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.obtenex.utilities.UserSettings;
import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreMessage;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.RecentCall;
import com.pelravex.core.action.ShutdownCompleted;
import com.pelravex.core.action.WebClientItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: tabs (chats, calls, contacts, menu) and the settings screens shown over them.
 */
public class MainActivity extends LockableActivity implements MainInterface, IBaseActivity, LogoutInterface,
        IPin, TabsFragment.OnGetFragmentsInNavigation {
    private static final String TAG = "MainActivity";
    /**
     * Tag that lets onCreate find a TabsFragment restored by the fragment manager.
     */
    private static final String TABS_FRAG = "TABS_FRAG";

    private TabsFragment tabsFragment;
    /**
     * Set by the tabs through setCurrentFragmentInNavigation(); refreshStatus() uses it to refresh
     * the navigation menu when that is the shown tab.
     */
    private Fragment currentFragment;
    private ProgressDialog progressDialog;
    /**
     * Set and returned only through the IPin methods.
     */
    private int pinAction;

    /**
     * Each broadcast is unpacked into its action and event code, and the intent itself goes along
     * so onCoreEvent can read data0 and data1 from it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCoreEvent(intent.getAction(), KryptCoreMessage.event(intent), intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        FragmentManager manager = getSupportFragmentManager();
        // After a configuration change the manager restores TabsFragment itself, so reusing it by
        // tag keeps a second copy from being added.
        tabsFragment = (TabsFragment) manager.findFragmentByTag(TABS_FRAG);
        if (tabsFragment == null) {
            tabsFragment = new TabsFragment();
            manager.beginTransaction().add(R.id.tabs_frame, tabsFragment, TABS_FRAG).commit();
        }
        // The tabs are hidden while a settings screen is shown over them.
        manager.addOnBackStackChangedListener(() -> {
            // An empty back stack means the tabs are on top again, so the title goes back to the
            // app name.
            boolean main = manager.getBackStackEntryCount() == 0;
            findViewById(R.id.main_layout).setVisibility(main ? View.VISIBLE : View.GONE);
            if (main) setTitle(R.string.app_name);
        });
        // Registered for the whole activity lifetime, unlike the broadcast receiver, so the
        // shutdown event is handled even while the activity is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume see the missed-call extra from a notification tap
        // that reuses this instance.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both actions are heard only between onResume and onPause; refreshStatus() runs right
        // after registering, so counts that changed while paused are shown on return.
        IntentFilter filter = new IntentFilter("krypt.core.message");
        filter.addAction("krypt.core.call");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        refreshStatus();
        // the chat list's lock item shows the lock state, which the PIN screen may have changed
        invalidateOptionsMenu();
        // A tap on the missed-call notification opens the calls tab.
        if (getIntent().hasExtra(KryptCoreService.MISSED_CALL)) {
            // The extra is removed so a later resume with the same intent does not switch to the
            // calls tab again.
            getIntent().removeExtra(KryptCoreService.MISSED_CALL);
            ((BottomNavigationView) findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_calls);
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void updateContent() {
        UILog.i(TAG, "updateContent()");
        // Reached through onServiceBound(), which makes this the first point where the tabs can
        // load from the service.
        tabsFragment.refreshAllTabs();
        refreshStatus();
        // a Security screen restored before the bind reads the PIN state again
        Fragment security = getSupportFragmentManager().findFragmentByTag("SECURITY_FRAG");
        if (security != null && security.isResumed()) {
            // Detaching and attaching with commitNow destroys and rebuilds the fragment's view at
            // once, so it reads the PIN state again now that the service exists.
            getSupportFragmentManager().beginTransaction().detach(security).commitNow();
            getSupportFragmentManager().beginTransaction().attach(security).commitNow();
        }
    }

    private void onCoreEvent(String action, int event, Intent intent) {
        UILog.i(TAG, "onCoreEvent(), " + action + " " + event);
        // Events that arrive before the bind or after onDestroy are dropped, because
        // refreshStatus() and the tab refreshes read through the service.
        if (service == null) return;
        // Call broadcasts only refresh the recent calls list, and only for event 303; they return
        // before the final refreshStatus().
        if (action.equals("krypt.core.call")) {
            if (event == 303) tabsFragment.refreshRecentCallsList();
            return;
        }
        switch (event) {
            case 102:
                // The toast text is the event's data1 string.
                Toast.makeText(this, KryptCoreMessage.data1(intent), Toast.LENGTH_SHORT).show();
                break;
            case 103:
                tabsFragment.refreshAllTabs();
                break;
            case 113:
                Fragment web = getSupportFragmentManager().findFragmentByTag("WEB_CLIENTS_FRAG");
                // The web clients screen is refreshed only when it exists under its tag and is
                // resumed.
                if (web instanceof FragmentWebClient && web.isResumed()) ((FragmentWebClient) web).refreshList();
                break;
            case 114:
                tabsFragment.refreshContactList();
                tabsFragment.refreshChatList();
                break;
            case 120:
                // data0 is passed through to the tabs unchanged as the sync result.
                tabsFragment.onContactsSyncDone(KryptCoreMessage.data0(intent));
                break;
            case 121:
                // Clears the progress dialog, if one is showing, before the chat list reloads.
                dismissProgressDialog();
                tabsFragment.refreshChatList();
                break;
            case 210:
            case 212:
            case 220:
            case 221:
                tabsFragment.refreshChatList();
                break;
            case 401:
                Fragment backups = getSupportFragmentManager().findFragmentByTag("BACKUPS_FRAG");
                // A store result carries the file name in data1; a restore result carries none.
                if (KryptCoreMessage.data1(intent) == null && backups instanceof FragmentBackups) {
                    // A data0 of 1 is reported as a restored backup; any other value is reported
                    // as a failed restore.
                    if (KryptCoreMessage.data0(intent) == 1) {
                        ((FragmentBackups) backups).onBackupRestored();
                    } else {
                        ((FragmentBackups) backups).onBackupRestoreFailed();
                    }
                }
                break;
            default:
                break;
        }
        // Every core message, whether or not a case above handled it, ends by refreshing the
        // status and the unread counts.
        refreshStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TabsFragment's cropped camera photo goes into the chat picked in ShareActivity
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK && data != null)
            startActivity(setSkipPin(new Intent(this, ShareActivity.class).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, data.getData())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShutdownCompleted(ShutdownCompleted event) {
        UILog.i(TAG, "onShutdownCompleted()");
        dismissProgressDialog();
        // The service is stopped only once shutdown is reported, and finishAffinity() then closes
        // this activity and those below it in the task.
        stopService(new Intent(this, MainService.class));
        finishAffinity();
    }

    @Override
    public void exitFromApp() {
        UILog.i(TAG, "exitFromApp()");
        // The dialog stays up until onShutdownCompleted dismisses it, and because it is shown as
        // non-cancelable the user cannot close it in between.
        showProgressDialog(getString(R.string.base_exiting));
        service.shutdown();
    }

    // MainInterface

    @Override
    public void openChat(int chatId) {
        // ShareActivity opens chats with the same "extra_chat_id" key.
        startActivity(new Intent(this, ChatActivity.class).putExtra("extra_chat_id", chatId));
    }

    @Override
    public void openChat(String... logins) {
        // The service maps the logins to a chat id, and that chat then opens like any other.
        openChat(service.openChat(logins));
    }

    @Override
    public void openChatBrowser() {
        startActivity(new Intent(this, ChatBrowserActivity.class));
    }

    @Override
    public Fragment onShowFragment(String tagId) {
        // 101 is the default transition code that is passed on to
        // Utilities.setTransactionAnimation.
        return onShowFragment(tagId, null, 101);
    }

    @Override
    public Fragment onShowFragment(String tagId, int animation) {
        return onShowFragment(tagId, null, animation);
    }

    @Override
    public Fragment onShowFragment(String tagId, Bundle argument) {
        return onShowFragment(tagId, argument, 101);
    }

    /**
     * Shows the settings screen of the tag over the tabs; the int is the transition code.
     */
    @Override
    public Fragment onShowFragment(String tagId, Bundle argument, int animation) {
        UILog.i(TAG, "onShowFragment(), tag: " + tagId);
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tagId);
        // A fragment already present under the tag is returned as it is, so the same screen is
        // never stacked twice; in that case the argument and the animation are not used.
        if (fragment != null) return fragment;

        switch (tagId) {
            case "PROFILE_FRAG":
                fragment = new FragmentProfile();
                break;
            case "WEB_CLIENTS_FRAG":
                fragment = new FragmentWebClient();
                break;
            case "SECURITY_FRAG":
                fragment = new SettingsSecurity();
                break;
            case "PIN_CHANGE_FRAG":
                fragment = new FragmentPinChange();
                break;
            case "SOUND_CONTROLS_FRAG":
                fragment = new FragmentSounds();
                break;
            case "MEDIA_DL_SETUP_FRAG":
                fragment = new FragmentMediaDownload();
                break;
            case "BLACKLIST_FRAG":
                fragment = new FragmentBlacklist();
                break;
            case "BACKUPS_FRAG":
                fragment = new FragmentBackups();
                break;
            case "BACKUPS_NEW_FRAG":
                fragment = new FragmentBackupNew();
                break;
            case "ABOUT_FRAG":
                fragment = new AboutPage();
                break;
            case "LICENSE_FRAG":
                fragment = new FragmentLicense();
                break;
            case "SUPPORT_FRAG":
                fragment = new FragmentSupport();
                break;
            // An unknown tag shows nothing.
            default:
                return null;
        }
        // Arguments are set only on a newly created fragment, before it is committed.
        if (argument != null) fragment.setArguments(argument);

        FragmentTransaction transaction = manager.beginTransaction();
        Utilities.setTransactionAnimation(transaction, animation);
        // Primary, so back closes this screen before the tabs go back.
        transaction.replace(R.id.content_frame, fragment, tagId).setPrimaryNavigationFragment(fragment).addToBackStack(tagId).commit();
        // commit() runs asynchronously, so the returned fragment is not yet attached when the
        // caller receives it.
        return fragment;
    }

    @Override
    public void synchronizeContacts() {
        tabsFragment.synchronizeContacts();
    }

    @Override
    public String getAccountLogin() {
        return App.getInstance().getCore().getLogin();
    }

    @Override
    public boolean isCoreConnected() {
        return isCoreAvailable();
    }

    @Override
    public int getAvatarColorFilter(String login) {
        return service.getRandomNumber(login);
    }

    @Override
    public int getAvatarColorFilter(int chatId) {
        return service.getRandomNumber(chatId);
    }

    @Override
    public String getChatTitle(int chatId) {
        return service.getChatTitle(chatId);
    }

    @Override
    public boolean getDownloadOptions(int networkType, int chatType) {
        return service.getDownloadOptions(networkType, chatType);
    }

    @Override
    public Contact getContact(String login) {
        return service.getContact(login);
    }

    @Override
    public Contact[] getContacts() {
        return service.getContacts();
    }

    @Override
    public WebClientItem[] getWebClients() {
        return service.getWebClients();
    }

    @Override
    public String getChatImage(int chatId) {
        return service.getChatImage(chatId);
    }

    @Override
    public RecentCall[] getRecentCalls() {
        return service.getRecentCalls();
    }

    @Override
    public KryptCoreService.Status getStatus() {
        // a restored screen asks before the service is bound again; updateContent() refreshes it
        return service == null ? KryptCoreService.Status.OFFLINE : service.getStatus();
    }

    @Override
    public void dial(String number, int chatId) {
        ContactIntentAdapter.dial(this, number, chatId);
    }

    @Override
    public void updateRecentCallsTab() {
        // The calls tab icon gets the service's unread call count, and BadgeUtils then updates the
        // badge from this context.
        tabsFragment.changeRecentTabIcon(service.getRecentCallsUnreadCount());
        BadgeUtils.setBadge(this);
    }

    @Override
    public boolean isEmailValid(String email) {
        return service.isEmail(email);
    }

    @Override
    public boolean isPhoneNumberValid(String phone) {
        return service.isPhoneNumber(phone);
    }

    @Override
    public void refreshStatus() {
        // The tab view must exist because the icon updates below go through TabsFragment, so
        // nothing is refreshed before the bind or before the tabs have a view.
        if (service == null || tabsFragment.getView() == null) return;
        // The navigation menu is refreshed only while it is the current fragment and is added.
        if (currentFragment instanceof NavigationMenuFragment && currentFragment.isAdded()) {
            ((NavigationMenuFragment) currentFragment).refreshStatus();
        }
        updateUnreadMessagesInfo(false);
        updateRecentCallsTab();
    }

    @Override
    public void setCurrentFragmentInNavigation(Fragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public ChatList[] getChatList() {
        return service.getChatList();
    }

    @Override
    public boolean isInBlackList(String login) {
        // A linear scan over the whole blacklist compares each contact's number() with the login,
        // and the first match returns true.
        for (Contact contact : service.getBlacklist()) {
            if (contact.number().equals(login)) return true;
        }
        return false;
    }

    @Override
    public void startContactActivity(String login, View view) {
        Contact contact = service.getContact(login);
        // A login with no contact opens as an unknown contact, with the login itself as the name
        // and no icon.
        new ContactIntentAdapter(this).startContactActivity(contact == null, login,
                contact != null ? contact.name() : login, contact != null ? contact.icon() : null, view);
    }

    @Override
    public void startChatDetailsActivity(int chatId, String loadImageUrl, CardView toolbarImageContainer) {
        openChat(chatId);
    }

    @Override
    public String getKeyFingerprint(String login) {
        return service.getPublicKeyDigest(login);
    }

    @Override
    public String getServerCode() {
        return App.getInstance().serverCode;
    }

    @Override
    public void updateUnreadMessagesInfo(boolean increase) {
        tabsFragment.changeChatTabIcon(service.getChatsUnreadCount());
        BadgeUtils.setBadge(this);
    }

    @Override
    public void removeWebClients() {
        service.removeWebClients();
    }

    @Override
    public void removeWebClient(int id) {
        service.removeWebClient(id);
    }

    @Override
    public String[] listChatUsers(int chatId) {
        return service.listChatUsers(chatId);
    }

    @Override
    public void setNotificationSound(String sound) {
        UserSettings.getInstance().setNotificationSound(sound);
    }

    @Override
    public void setIncomingCallSound(String sound) {
        UserSettings.getInstance().setIncomingCallSound(sound);
    }

    @Override
    public String[] getCoreVersion() {
        // Element 0 holds the core version and element 1 the server version.
        return new String[]{App.getInstance().getCore().getCoreVersion(), App.getInstance().getCore().getServerVersion()};
    }

    @Override
    public void useNextNode() {
        // refreshStatus() follows so the menu and the tab icons show the status after the node
        // switch.
        service.useNextNode();
        refreshStatus();
    }

    @Override
    public boolean isCallRunning() {
        return service.isCallRunning();
    }

    @Override
    public Contact[] getBlacklist() {
        return service.getBlacklist();
    }

    @Override
    public String decryptChatFileToFile(String fileUrl) {
        return service.decryptChatFileToFile(fileUrl);
    }

    @Override
    public byte[] decryptMediaFile(String fileUrl) {
        return service.decryptMediaFile(fileUrl);
    }

    /**
     * With hide false only the given items stay visible; with hide true just they are hidden.
     */
    @Override
    public void hideMenuItems(Menu menu, int[] itemIds, boolean hide) {
        // Each item is visible when listed != hide. For example, with items A, B and C and itemIds
        // {B}, hide false leaves only B visible, while hide true hides B and shows A and C.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean listed = false;
            for (int id : itemIds) {
                listed |= item.getItemId() == id;
            }
            item.setVisible(listed != hide);
        }
    }

    // IBaseActivity

    @Override
    public void showProgressDialog(String message) {
        // Any earlier dialog is dismissed first, so the field always refers to the dialog being
        // shown.
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this, null, message, true, false);
    }

    @Override
    public void dismissProgressDialog() {
        // Does nothing when no dialog was created or it is already gone, so onDestroy can call it
        // unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    // IPin

    @Override
    public KryptCoreService getPinCore() {
        // The PIN screens get the bound service, which is null until the bind completes.
        return service;
    }

    @Override
    public void setPinAction(int action) {
        pinAction = action;
    }

    @Override
    public int getPinAction() {
        return pinAction;
    }

    // TabsFragment.OnGetFragmentsInNavigation

    @Override
    public Fragment getChatListFragment() {
        return findInNavigation(ChatListFragment.class);
    }

    @Override
    public Fragment getRecentCallsList() {
        return findInNavigation(RecentCallsList.class);
    }

    @Override
    public Fragment getContactsListFragment() {
        return findInNavigation(ContactsListFragment.class);
    }

    private Fragment findInNavigation(Class<? extends Fragment> type) {
        // The tab fragments live in the child manager of the navigation host, not in this
        // activity's own manager.
        Fragment host = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (host == null) return null;
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            // Returns the first added fragment of the given type, or null when there is no host or
            // no such fragment.
            if (type.isInstance(fragment) && fragment.isAdded()) return fragment;
        }
        return null;
    }
}
