/*
 * Hosts the app's core object inside an abstract Android Service and links it with the UI.
 * Requests arrive as EventBus events, which are handled on background threads (ThreadMode.ASYNC)
 * and passed on to mCore, sometimes with a result event posted back; plain getters call the core
 * directly. Events given to the static messageCallback go through the static self reference into
 * sendUiMessage. That method broadcasts Intents on named channels through LocalBroadcastManager
 * and falls back to a chat notification when nobody receives them. onCreate wires up connectivity,
 * Bluetooth, the push token and a restart alarm, onStartCommand reacts to launch, push, token and
 * restart actions, and subclasses supply the binder, notifications and timer text.
 */
package com.pelravex.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelravex.core.action.AcceptCall;
import com.pelravex.core.action.AddContact;
import com.pelravex.core.action.AddToBlackList;
import com.pelravex.core.action.AddWebClient;
import com.pelravex.core.action.ChatTypingBegin;
import com.pelravex.core.action.ChatTypingCancel;
import com.pelravex.core.action.ClearBlackList;
import com.pelravex.core.action.ClearChatHistory;
import com.pelravex.core.action.ClearContacts;
import com.pelravex.core.action.ClearRecentCalls;
import com.pelravex.core.action.CreateAccount;
import com.pelravex.core.action.DeclineCall;
import com.pelravex.core.action.DeleteAccount;
import com.pelravex.core.action.DeleteAccountResult;
import com.pelravex.core.action.Dial;
import com.pelravex.core.action.GetAccountEmail;
import com.pelravex.core.action.GetAccountName;
import com.pelravex.core.action.GetAccountPhoneNumber;
import com.pelravex.core.action.LaunchDestrTimerForMessage;
import com.pelravex.core.action.LeaveAndDeleteChat;
import com.pelravex.core.action.LinkPreviewData;
import com.pelravex.core.action.Login;
import com.pelravex.core.action.Logout;
import com.pelravex.core.action.MarkAllMissedCallsAsRead;
import com.pelravex.core.action.MarkMissedCallAsRead;
import com.pelravex.core.action.ModifyContact;
import com.pelravex.core.action.MuteChat;
import com.pelravex.core.action.OnChatPopulated;
import com.pelravex.core.action.OnClearChatHistory;
import com.pelravex.core.action.OnContactChanged;
import com.pelravex.core.action.OnCoreInitialized;
import com.pelravex.core.action.OnGetAccountEmail;
import com.pelravex.core.action.OnGetAccountName;
import com.pelravex.core.action.OnGetAccountPhoneNumber;
import com.pelravex.core.action.OnMarkMissedCallAsRead;
import com.pelravex.core.action.OnRemoveChat;
import com.pelravex.core.action.OnRemoveChatMessage;
import com.pelravex.core.action.OnRemoveContact;
import com.pelravex.core.action.OnRemoveRecentCalls;
import com.pelravex.core.action.QueryChatHistory;
import com.pelravex.core.action.RedownloadChatMessage;
import com.pelravex.core.action.RemoveAccountAvatar;
import com.pelravex.core.action.RemoveAllChats;
import com.pelravex.core.action.RemoveChat;
import com.pelravex.core.action.RemoveChatMessage;
import com.pelravex.core.action.RemoveContact;
import com.pelravex.core.action.RemoveFromBlackList;
import com.pelravex.core.action.RemoveRecentCall;
import com.pelravex.core.action.RemoveRecentCalls;
import com.pelravex.core.action.ResendChatMessage;
import com.pelravex.core.action.RestoreBackup;
import com.pelravex.core.action.SendChatFile;
import com.pelravex.core.action.SendChatMessage;
import com.pelravex.core.action.SetAccountAvatar;
import com.pelravex.core.action.SetAccountEmail;
import com.pelravex.core.action.SetAccountName;
import com.pelravex.core.action.SetAccountPhoneNumber;
import com.pelravex.core.action.SetChatTtl;
import com.pelravex.core.action.SetDownloadOptions;
import com.pelravex.core.action.ShutdownCompleted;
import com.pelravex.core.action.StoreBackup;
import com.pelravex.core.action.StoreChatDraft;
import com.pelravex.core.action.SyncContacts;
import com.pelravex.core.action.ToggleDestrTimerMonitoring;
import com.pelravex.core.action.VerifyUser;
import com.pelravex.core.action.WebClientItem;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;
import com.obtenex.media.MediaHelper;
import com.obtenex.notifications.PushManager;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.MediaStorage;
import com.obtenex.utilities.UserSettings;
import com.obtenex.utilities.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses must implement the abstract hooks at the end of the class; the static helpers reach
 * the running instance through self, so only one live instance is expected at a time.
 */
public abstract class KryptCoreService extends Service {
    /**
     * Assigned in onCreate from App.getInstance().getCore(), released and set to null in
     * onDestroy; syncContacts and launchCore are the only places that test it for null.
     */
    private KryptCore mCore;
    /**
     * Intent actions handled by onStartCommand; FIREBASE_TOKEN_REGISTRATION expects the token in
     * the EXTRA_TOKEN extra.
     */
    public final static String FIREBASE_TOKEN_REGISTRATION = "com.obtenex.firebase.token";
    public final static String FIREBASE_MESSAGE_RECEIVED = "com.obtenex.firebase.message";
    public final static String INCOMING_CALL = "com.pelravex.core.INCOMING_CALL";
    public final static String MISSED_CALL = "com.pelravex.core.MISSED_CALL";
    public final static String LAUNCH = "com.pelravex.core.LAUNCH";
    public final static String RESTART = "com.pelravex.core.RESTART";
    /**
     * Compared with the "type" extra of a FIREBASE_MESSAGE_RECEIVED intent to decide whether a
     * bound UI gets a chat refresh broadcast.
     */
    public final static String PUSH_MESSAGE_CHAT = "chat";
    /**
     * Appended to a file's last path segment to name its thumbnail, so "/a/b/photo.jpg" gets the
     * thumbnail name "photo.jpg.thumb".
     */
    public final static String THUMB_SUFFIX = ".thumb";
    public final static String EXTRA_TOKEN = "token";
    /**
     * Used in two ways: before API 23 it becomes the repeat interval of 1000 * 60 = 60000 ms, and
     * from API 23 it is the delay in seconds added when the RESTART case re-arms its one-shot
     * alarm.
     */
    private final static int RESTART_TIME = 60; //seconds
    /**
     * Notification ids passed to the NotificationManager and to the subclass hooks;
     * NOTIFICATION_CALL is cancelled by the missed-call handlers and NOTIFICATION_RUNNING_CALL
     * when a conference ends or the task is removed.
     */
    protected final static int NOTIFICATION_CHAT = 2;
    protected final static int NOTIFICATION_CALL = 3;
    protected final static int NOTIFICATION_RUNNING_CALL = 4;
    protected final static int NOTIFICATION_ID = 1;
    /**
     * Checked and cleared by the two mark-missed-call handlers, which cancel NOTIFICATION_CALL
     * only while it is true.
     */
    public boolean mHasCallNotification = false;
    protected boolean mHasChatNotification = false;
    private NotificationManager mNotificationManager;

    /**
     * True between onBind or onRebind and onUnbind; a chat push message triggers the 210 refresh
     * broadcast only while it is set.
     */
    private boolean mBound = false;
    /**
     * Serializes mCore.start, stop and shutdown, which each run on a newly created thread.
     */
    private final Object mCoreLock = new Object();

    /**
     * When set, this intent is broadcast locally on the next LAUNCH and then cleared, so it is
     * delivered at most once.
     */
    protected Intent mLastDownloadedFile = null;

    /**
     * Set at the end of onCreate setup and cleared as the last step of onDestroy; the static
     * callbacks and the Bluetooth listener use it to reach instance state and as the
     * LocalBroadcastManager context.
     */
    private static KryptCoreService self;
    private BluetoothManager mBluetoothManager;
    private ScreenManager mScreenManager;
    private Keyguard mKeyguard;
    /**
     * The alarm that sends a RESTART action to MainService; shutdown cancels it, and onDestroy
     * leaves it in place.
     */
    private AlarmManager restartManager;
    private PendingIntent restartIntent;
    private PushManager mPushManager;
    private ConnectivityReceiver mConnectivityReceiver;
    /** The incoming-call sound, from 301 until the call is accepted (302) or ends (303). */
    private Ringtone mRingtone;
    /**
     * Route codes sent as the value of event 400 broadcasts on "krypt.core.call" when the
     * speakerphone changes or Bluetooth SCO or ACL links change.
     */
    public static final int AUDIO_ROUTE_UNKNOWN          = -1;
    public static final int AUDIO_ROUTE_EARSPEAKER       = 0;
    public static final int AUDIO_ROUTE_LOUDSPEAKER      = 1;
    public static final int AUDIO_ROUTE_HEADSET_ON       = 2;
    public static final int AUDIO_ROUTE_HEADSET_OFF      = 3;
    public static final int AUDIO_ROUTE_HEADSET_POWER_ON = 4;
    public static final int AUDIO_ROUTE_HEADSET_POWER_OFF= 5;

    /**
     * The video server used for the current call: set by dial to a random server, by
     * onIncomingCall to the node reported with the call, and reset to "" on event 303.
     */
    private String mConferenceNode = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("-- service onCreate");
        EventBus.getDefault().register(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mScreenManager = new ScreenManager(this);
        mKeyguard = new Keyguard(this);
        mBluetoothManager = new BluetoothManager(this, mOnBluetoothListener);
        mPushManager = new PushManager(this);
        mBluetoothManager.obtainConnectedDevices(getApplicationContext());
        // A Firebase token is fetched only when PushManager has none stored; a failed fetch is
        // logged and otherwise ignored, and a success is stored for the 103 event to hand to the
        // core later.
        if(mPushManager.getToken().isEmpty())
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("-- Fetching FCM registration token failed", task.getException());
                    return;
                }
                String newToken = task.getResult();
                Log.d("-- newToken: ", newToken);
                mPushManager.storeToken(newToken);
            });
        // A network type change updates the core's download network type; a disconnect stops the
        // core and a reconnect restarts it, each only once the core has been initialized.
        mConnectivityReceiver = new ConnectivityReceiver(this, new ConnectivityReceiver.Callback() {
            @Override
            public void onConnectionTypeChanged(int type, boolean roaming){
                selectDownloadOptions(type, roaming);
                Log.d("-- onConnectionTypeChanged: ", type, " roaming: ", roaming);
            }

            @Override
            public void onDisconnected(){
                if(mCore.isInitialized()) stopCore();
            }

            @Override
            public void onConnected(){
                if(mCore.isInitialized()) startCoreAsync();
            }

        });
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityReceiver, intentFilter);
        mCore = App.getInstance().getCore();
        self = this;
        // The first restart alarm is set 10 seconds from now.
        Calendar restartCalendar = Calendar.getInstance();
        restartCalendar.add(Calendar.SECOND, 10);
        // Request code 0 with an explicit RESTART action identifies this PendingIntent; shutdown
        // cancels the alarm with this same object.
        restartIntent = PendingIntent.getService(App.getInstance(), 0, new Intent(App.getInstance(), MainService.class).setAction(RESTART), PendingIntent.FLAG_IMMUTABLE);
        restartManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // setAndAllowWhileIdle is one-shot and may fire while the device idles, so on API 23 and
        // later each RESTART delivery schedules the next one. Older versions get a single
        // repeating alarm every 60 seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            restartManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    restartCalendar.getTimeInMillis(),
                    restartIntent
            );
        } else {
            restartManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    restartCalendar.getTimeInMillis(),
                    1000 * RESTART_TIME,
                    restartIntent);
        }
        // PendingIntent matching compares the Intent's action, so this cancels only an alarm
        // holding a MainService intent without an action, not the RESTART alarm just set.
        PendingIntent bareIntent = PendingIntent.getService(App.getInstance(), 0, new Intent(App.getInstance(), MainService.class), PendingIntent.FLAG_IMMUTABLE);
        restartManager.cancel(bareIntent);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        mCore.stop(1);
        mNotificationManager.cancelAll();
        mBluetoothManager.release();
        mScreenManager.release();
        unregisterReceiver(mConnectivityReceiver);
        mCore.release();
        mCore = null;
        super.onDestroy();
        Log.i("-- kernel.service.destroyed");
        self = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("-- onTaskRemoved()");
        cancelNotification(NOTIFICATION_RUNNING_CALL);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("-- onStartCommand(), ", intent, " : ", flags, " : ", startId);
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case LAUNCH:
                    // launchCore works on its own thread, so the pending download intent is
                    // broadcast before the core has finished starting.
                    launchCore();
                    if(mLastDownloadedFile != null){
                        LocalBroadcastManager.getInstance(this).sendBroadcast(mLastDownloadedFile);
                        mLastDownloadedFile = null;
                    }
                    BootBroadcastReceiver.completeWakefulIntent(intent);
                    break;
                case FIREBASE_MESSAGE_RECEIVED:
                    Log.d("-- FIREBASE_MESSAGE_RECEIVED");
                    // A push without a "type" extra is dropped. Otherwise the core is initialized
                    // on this thread first, so the chat broadcast and the later launchCore call,
                    // which then skips initialize, find it ready.
                    String type = intent.getStringExtra("type");
                    if(type == null) return START_STICKY;
                    if(!mCore.isInitialized()) mCore.initialize();
                    if(type.equals(PUSH_MESSAGE_CHAT) && mBound){
                        Intent i = KryptCoreMessage.build("krypt.core.chat", 210);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    }
                    launchCore();
                    break;
                case FIREBASE_TOKEN_REGISTRATION:
                    Log.d("-- FIREBASE_TOKEN_REGISTRATION");
                    // The token is always stored, but is passed to the core only when it is
                    // already initialized and authorized; otherwise the 103 event in sendUiMessage
                    // passes the stored token on later. Any exception here is logged and
                    // swallowed.
                    try{
                        String token = intent.getStringExtra(EXTRA_TOKEN);
                        mPushManager.storeToken(token);
                        if(mCore.isInitialized() && mCore.isAuthorized()) mCore.setTokenId(token);
                    } catch (Exception e) {
                        Log.d("-- FIREBASE_TOKEN_REGISTRATION error: ", e.getMessage());
                    }
                    break;
                case RESTART:
                    // Re-arms the one-shot alarm 60 seconds ahead, for example a delivery at T
                    // schedules the next at T plus 60 s; before API 23 the repeating alarm needs
                    // no re-arming.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Calendar restartCalendar = Calendar.getInstance();
                        restartCalendar.add(Calendar.SECOND, RESTART_TIME);
                        restartManager.setAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                restartCalendar.getTimeInMillis(),
                                restartIntent
                        );
                    }
                    break;
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder itself comes from the subclass through getBinder.
        mBound = true;
        return getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        mBound = true;
        Log.d("-- onRebind()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        Log.d("-- onUnbind()");
        return true;
    }

    /**
     * Each call starts a new thread; the lock keeps this start from overlapping a stop, shutdown
     * or the start inside launchCore.
     */
    private void startCoreAsync() {
        new Thread(() -> {
            synchronized (mCoreLock) {
                Log.d("-- startCoreAsync()");
                mCore.start();
            }
        }).start();
    }

    /**
     * Runs off the calling thread under the same lock as the start paths; the connectivity
     * callback uses it on disconnect.
     */
    private void stopCore() {
        new Thread(() -> {
            synchronized (mCoreLock) {
                Log.d("-- stopCore()");
                mCore.stop(1);
            }
        }).start();
    }

    /**
     * Status values derived by getStatus from the core's numeric status.
     */
    public enum Status {OFFLINE, CONNECTING, ONLINE}

    public boolean isAuthorized() {
        Log.d("-- isAuthorized: ", mCore.isAuthorized());
        return mCore.isAuthorized();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void dial(Dial event_dial) {
        setBluetooth(true);
        mConferenceNode = getRandomVideoServer();
        mCore.dial(event_dial.numbers, event_dial.roomId, mConferenceNode);
    }

    public String getConferenceNode() {
        return mConferenceNode;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void createAccount(CreateAccount event_createAccount) {
        Log.d("-- createAccount()");
        mCore.createAccount(event_createAccount.username, event_createAccount.password);
    }

    public boolean isEmail(String email) {
        return mCore.isEmail(email);
    }

    public boolean isPhoneNumber(String phoneNumber) {
        return mCore.isPhoneNumber(phoneNumber);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void login(Login event_login) {
        Log.d("-- login()");
        mCore.login(event_login.username, event_login.password);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void logout(Logout event_logout) {
        mCore.logout(event_logout.eraseData);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void verifyUser(VerifyUser event_verifyUser) {
        mCore.verifyUser(event_verifyUser.username);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountAvatar(SetAccountAvatar event_setAccountAvatar) {
        mCore.setAccountAvatar(event_setAccountAvatar.filePath);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeAccountAvatar(RemoveAccountAvatar event_removeAccountAvatar) {
        mCore.removeAccountAvatar();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountName(SetAccountName event_setAccountName) {
        mCore.setAccountName(event_setAccountName.name);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountEmail(SetAccountEmail event_setAccountEmail) {
        mCore.setAccountEmail(event_setAccountEmail.email);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountPhoneNumber(SetAccountPhoneNumber event_setAccountPhoneNumber) {
        mCore.setAccountPhoneNumber(event_setAccountPhoneNumber.number);
    }

    /**
     * Event form of the account-name query: the answer is posted back as OnGetAccountName, whereas
     * the overload below returns it directly.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAccountName(GetAccountName event_getAccountName) {
        String name = mCore.getAccountName();
        EventBus.getDefault().post(new OnGetAccountName(name));
    }

    public String getAccountName(){
        return mCore.getAccountName();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAccountEmail(GetAccountEmail event_getAccountEmail){
        String email = mCore.getAccountEmail();
        EventBus.getDefault().post(new OnGetAccountEmail(email));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAccountPhoneNumber(GetAccountPhoneNumber event_getAccountPhoneNumber){
        String number = mCore.getAccountPhoneNumber();
        EventBus.getDefault().post(new OnGetAccountPhoneNumber(number));
    }

    public String getPublicKeyDigest(String login) {
        return mCore.getPublicKeyDigest(login);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void acceptCall(AcceptCall event_acceptCall) {
        mCore.acceptCall();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void declineCall(DeclineCall event_declineCall) {
        Log.d("-- declineCall()");
        mCore.declineCall();
    }

    public boolean isCallRunning(){
        return mCore.isCallSpeaking();
    }

    public RecentCall[] getRecentCalls() {
        return mCore.getRecentCalls();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeRecentCall(RemoveRecentCall event_removeRecentCall) {
        mCore.removeRecentCall(event_removeRecentCall.index);
    }

    /**
     * Removes count entries walking downward from position, for example position 5 with count 3
     * removes 5, then 4, then 3. Going downward keeps every removal above the indexes still to be
     * removed. A single OnRemoveRecentCalls is posted at the end, even when count is zero.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeRecentCalls(RemoveRecentCalls event_removeRecentCalls) {
        for(int i = 0; i < event_removeRecentCalls.count; ++i){
            mCore.removeRecentCall(event_removeRecentCalls.position - i);
        }
        EventBus.getDefault().post(new OnRemoveRecentCalls());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearRecentCalls(ClearRecentCalls event_clearRecentCalls) {
        mCore.clearRecentCalls();
        EventBus.getDefault().post(new OnRemoveRecentCalls());
    }

    /**
     * Counts the entries whose isRead() is false, so three recent calls with one unread give 1.
     */
    public int getRecentCallsUnreadCount() {
        RecentCall[] recentCalls = mCore.getRecentCalls();
        int count = 0;
        for(RecentCall recentCall: recentCalls){
            if(!recentCall.isRead()) count ++;
        }
        return count;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void markMissedCallAsRead(MarkMissedCallAsRead event_markMissedCallAsRead){
        mCore.markMissedCallAsRead(event_markMissedCallAsRead.index);
        if (mHasCallNotification) {
            mNotificationManager.cancel(NOTIFICATION_CALL);
            mHasCallNotification = false;
        }
        EventBus.getDefault().post(new OnMarkMissedCallAsRead());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void markAllMissedCallsAsRead(MarkAllMissedCallsAsRead event_markAllMissedCallsAsRead){
        mCore.markAllMissedCallsAsRead();
        if (mHasCallNotification) {
            mNotificationManager.cancel(NOTIFICATION_CALL);
            mHasCallNotification = false;
        }
        EventBus.getDefault().post(new OnMarkMissedCallAsRead());
    }

    public ConferenceUser[] getConferenceUsers() {
        return mCore.getConferenceUsers();
    }

    public int openChat(final String[] users) {
        return mCore.openChat(users);
    }

    public String[] listChatUsers(int chatID){
        return mCore.listChatUsers(chatID);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendChatFile(SendChatFile event_sendChatFile) {
        Log.d("-- sendChatFile(), filePath: ", event_sendChatFile.filePath);
        if(event_sendChatFile.filePath == null) return;
        ChatExtra chatExtra = null;
        switch(event_sendChatFile.type){
            case 7:
                chatExtra = new ChatExtra();
                chatExtra.put("duration", event_sendChatFile.extra);
                break;
            case 6:
                chatExtra = new ChatExtra();
                chatExtra.put("name", event_sendChatFile.extra);
                break;
        }
        final String thumbName = event_sendChatFile.filePath.split("/")[event_sendChatFile.filePath.split("/").length-1] + THUMB_SUFFIX;
        final String thumbPath = AppFolders.getInstance().ACC_FOLDER + thumbName;
        mCore.sendChatFile(event_sendChatFile.chatID, event_sendChatFile.filePath, thumbPath, chatExtra, event_sendChatFile.type);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendChatMessage(SendChatMessage event_sendChatMessage) {
        // getBytes() encodes the text with the platform default charset, which is UTF-8 on
        // Android.
        mCore.sendChatMessage(event_sendChatMessage.chatID, event_sendChatMessage.message.getBytes(), event_sendChatMessage.type, event_sendChatMessage.chatExtra);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void resendChatMessage(ResendChatMessage event_resendChatMessage) {
        mCore.resendChatMessage(event_resendChatMessage.chatID, event_resendChatMessage.messageID);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void reDownloadChatMessage(RedownloadChatMessage event_reDownloadChatMessage) {
        mCore.resumeChatMessage(event_reDownloadChatMessage.chatID, event_reDownloadChatMessage.messageID);
    }

    /**
     * All notifications are cleared first. When the local history is empty, the core is asked to
     * query the chat history and the read is repeated once, so a count of 50 on an empty chat
     * costs two reads. The second result is returned even if it is still empty.
     */
    public ChatMessage[] getChatHistory(int chatID, int count) {
        clearChatNotification();
        ChatMessage[] messages = mCore.getChatHistory(chatID, count);
        Log.d("getChatHistory(), result length: " + messages.length);
        if(messages.length == 0){
            mCore.queryChatHistory(chatID);
            messages = mCore.getChatHistory(chatID, count);
            Log.d("getChatHistory(), result udp length: " + messages.length);
        }
        return messages;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void queryChatHistory(QueryChatHistory event_queryChatHistory){
        Log.d("-- queryChatHistory(), chat: ", event_queryChatHistory.chatID);
        mCore.queryChatHistory(event_queryChatHistory.chatID);
        EventBus.getDefault().post(new OnChatPopulated(event_queryChatHistory.chatID));
    }

    public ChatList[] getChatList() {
        clearChatNotification();
        return mCore.getChatList();
    }

    /**
     * cancelAll removes every notification this app has posted, call notifications included, not
     * only chat ones; the null check covers calls made before onCreate has run.
     */
    public void clearChatNotification(){
        if(mNotificationManager != null) {
            mNotificationManager.cancelAll();
            mHasChatNotification = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void chatTypingBegin(ChatTypingBegin event_chatTypingBegin) {
        // The core's typing state is 0 for typing started and 1 for typing cancelled.
        mCore.sendChatTyping(event_chatTypingBegin.chatID, 0);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void chatTypingCancel(ChatTypingCancel event_chatTypingCancel) {
        mCore.sendChatTyping(event_chatTypingCancel.chatID, 1);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeChatMessage(RemoveChatMessage event_removeChatMessage) {
        // removeLocally picks the local removal type; otherwise the message is removed remotely.
        // OnRemoveChatMessage carries the chat id so only that chat's view needs refreshing.
        int removeType = event_removeChatMessage.removeLocally ? KryptCore.MESSAGE_REMOVE_TYPE_LOCAL : KryptCore.MESSAGE_REMOVE_TYPE_REMOTE;
        mCore.removeChatMessage(event_removeChatMessage.chatID, event_removeChatMessage.messageID, removeType);
        EventBus.getDefault().post(new OnRemoveChatMessage(event_removeChatMessage.chatID));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setLinkPreviewData(LinkPreviewData event_linkPreviewData){
        mCore.setLinkPreviewData(event_linkPreviewData.groupId, event_linkPreviewData.messageId, event_linkPreviewData.fileName);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeChat(RemoveChat event_removeChat) {
        mCore.removeChat(event_removeChat.chatID);
        EventBus.getDefault().post(new OnRemoveChat());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeAllChats(RemoveAllChats event_removeAllChats) {
        for(ChatList chat: mCore.getChatList()) {
            mCore.removeChat(chat.group());
        }
        EventBus.getDefault().post(new OnRemoveChat());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void storeChatDraft(StoreChatDraft event_storeChatDraft) {
        mCore.storeChatDraft(event_storeChatDraft.groupId, event_storeChatDraft.draft);
    }

    public String restoreChatDraft(int chatID) {
        return mCore.restoreChatDraft(chatID);
    }

    public int getChatsUnreadCount() {
        return mCore.getChatsUnreadCount();
    }

    public boolean isGroupChat(int chatID) {
        return mCore.isGroupChat(chatID);
    }

    public boolean isSystemChat(int chatID) {
        return mCore.isSystemChat(chatID);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setChatTtl(SetChatTtl event_setChatTtl) {
        mCore.setChatTtl(event_setChatTtl.chatID, event_setChatTtl.seconds);
    }

    public int getChatTtl(int chatID) {
        return mCore.getChatTtl(chatID);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void toggleDestrTimerMonitoring(ToggleDestrTimerMonitoring event_toggleDestrTimerMonitoring) {
        mCore.toggleDestrTimerMonitoring(event_toggleDestrTimerMonitoring.chatID, event_toggleDestrTimerMonitoring.toggle);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void launchDestrTimerForMessage(LaunchDestrTimerForMessage event_launchDestrTimerForMessage) {
        mCore.launchDestrTimerForMessage(event_launchDestrTimerForMessage.chatID, event_launchDestrTimerForMessage.messageID);
    }

    public int addUsersToChat(int chatID, String[] userNumbers) {
        return mCore.addUsersToChat(chatID, userNumbers);
    }

    public void setChatTitle(int chatID, String title) {
        mCore.setChatTitle(chatID, title);
    }

    public String getChatTitle(int chatID) {
        return mCore.getChatTitle(chatID);
    }

    public void setChatImage(int chatID, String image) {
        mCore.setChatImage(chatID, image);
    }

    public String getChatImage(int chatID) {
        return mCore.getChatImage(chatID);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void muteChat(MuteChat event_muteChat) {
        mCore.muteChat(event_muteChat.chatID, event_muteChat.mute);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearChatHistory(ClearChatHistory event_clearChatHistory){
        mCore.clearChatHistory(event_clearChatHistory.chatID);
        EventBus.getDefault().post(new OnClearChatHistory(event_clearChatHistory.chatID));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void leaveAndDeleteChat(LeaveAndDeleteChat event_leaveAndDeleteChat) {
        mCore.leaveAndDeleteChat(event_leaveAndDeleteChat.chatID);
    }

    /**
     * A core status of 1 maps to CONNECTING and 2 to OFFLINE; every other value, such as 0 or 3,
     * maps to ONLINE. Each comparison asks the core again.
     */
    public Status getStatus() {
        Status result = Status.ONLINE;
        if(mCore.getStatus() == 1) result = Status.CONNECTING;
        else if(mCore.getStatus() == 2) result = Status.OFFLINE;
        return result;
    }

    public void useNextNode() {
        mCore.useNextNode();
    }

    public String getLogin() {
        return mCore.getLogin();
    }

    public String getAccountAvatar() {
        return mCore.getAccountAvatar();
    }

    /**
     * Returns the value that messageCallback stores in App when it receives event 100.
     */
    public String getServerCode() {
        return App.getInstance().serverCode;
    }

    public String getCoreVersion() {
        return mCore.getCoreVersion();
    }

    public String getServerVersion() {
        return mCore.getServerVersion();
    }

    // Application PIN
    public boolean setApplicationPin(String pin) {
        return mCore.setApplicationPin(pin) == 0;
    }

    public boolean verifyApplicationPin(String pin) {
        return mCore.verifyApplicationPin(pin) == 0;
    }

    public void clearApplicationPin() {
        mCore.clearApplicationPin();
    }

    public int getPinTriesCount() {
        return mCore.getPinTriesCount();
    }

    public boolean isApplicationPinSet() {
        return mCore.isApplicationPinSet();
    }

    public int getApplicationPinMinSize() {
        return mCore.getApplicationPinMinSize();
    }

    public int getApplicationPinMaxSize() {
        return mCore.getApplicationPinMaxSize();
    }

    // Speakerphone/bluetooth/microphone
    public void setSpeakerphone(boolean on) {
        if(mBluetoothManager.isHeadsetOn()) mBluetoothManager.stop();
        mCore.getVoiceManager().setSpeakerphone(on);
        Intent i = KryptCoreMessage.build("krypt.core.call", 400,
                            on ? AUDIO_ROUTE_LOUDSPEAKER : AUDIO_ROUTE_EARSPEAKER);
        LocalBroadcastManager.getInstance(self).sendBroadcast(i);
    }

    public boolean isSpeakerphoneOn() {
        return mCore.getVoiceManager().isSpeakerphoneOn();
    }

    public void setBluetooth(boolean on) {
        if(on) mBluetoothManager.start();
        else mBluetoothManager.stop();
    }

    /**
     * True only when Bluetooth is enabled and at least one device is connected.
     */
    public boolean isBluetoothAvailable() {
        return mBluetoothManager.isEnabled() && mBluetoothManager.hasAnyConnectedDevice();
    }

    /**
     * The 400 broadcast here carries no route value and only tells the call screen to refresh its
     * state.
     */
    public void setMicrophoneMute(boolean mute) {
        mCore.getVoiceManager().setMicrophoneMute(mute);
        Intent i = KryptCoreMessage.build("krypt.core.call", 400);
        LocalBroadcastManager.getInstance(self).sendBroadcast(i);
    }

    public boolean isMicrophoneMute() {
        return mCore.getVoiceManager().isMicrophoneMute();
    }

    public Contact[] getContacts() {
        return mCore.getContacts();
    }

    public Contact getContact(String number){
        Contact[] contacts = getContacts();
        // A null or empty contact list yields null. Otherwise the first contact whose number
        // equals the given one is returned.
        if(contacts == null || contacts.length == 0) return null;
        for (Contact contact : contacts) {
            if (contact.number().equals(number)) return contact;
        }
        return null;
    }

    /**
     * The core derives a number from value with the bounds 0 and 35, and ContactColorizer turns it
     * into a color; the int overload converts to a String first, so 42 and "42" give the same
     * color.
     */
    public int getRandomNumber(String value) {
        return ContactColorizer.getMatColor(this, mCore.getRandomNumber(value, 0, 35));
    }

    public int getRandomNumber(int value) {
        return ContactColorizer.getMatColor(this, mCore.getRandomNumber(String.valueOf(value), 0, 35));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void addContact(AddContact event_addContact) {
        mCore.addContact(event_addContact.name, event_addContact.username, event_addContact.avatar);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeContact(RemoveContact event_removeContact) {
        mCore.removeContact(event_removeContact.username);
        EventBus.getDefault().post(new OnRemoveContact());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void modifyContact(ModifyContact event_modifyContact) {
        mCore.modifyContact(event_modifyContact.oldName, event_modifyContact.name, event_modifyContact.username, event_modifyContact.avatar);
    }

    /**
     * Each contact's icon file is deleted before the core clears the contacts, while their icon
     * paths can still be read; a null list skips the deletion.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearContacts(ClearContacts event_clearContacts) {
        Contact[] contacts = mCore.getContacts();
        if(contacts != null) {
            for (Contact contact : contacts) {
                if(contact.icon() != null)
                    Utilities.deleteFile(contact.icon());
            }
        }
        mCore.clearContacts();
        EventBus.getDefault().post(new OnRemoveContact());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void syncContacts(SyncContacts event_syncContacts) {
        Log.d("-- syncContacts()");
        AddressBookLoader loader = new AddressBookLoader(getContentResolver());
        loader.load(contact -> {
            if(mCore != null) mCore.syncAddContact(contact);
        });
        if(mCore != null) mCore.syncContacts();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setDownloadOptions(SetDownloadOptions event_setDownloadOptions) {
        mCore.setDownloadOptions(event_setDownloadOptions.networkType,
                event_setDownloadOptions.mediaMessageType,
                event_setDownloadOptions.value);
    }

    public boolean getDownloadOptions(int networkType, int chatType) {
        return mCore.getDownloadOptions(networkType, chatType);
    }

    /**
     * Ignored until the core is initialized, which is why launchCore calls it again after
     * initializing. TYPE_WIFI maps to the Wi-Fi type; every other connection type counts as
     * mobile, or as roaming when the roaming flag is set.
     */
    private void selectDownloadOptions(int type, boolean roaming){
        if(mCore.isInitialized()){
            if (type == ConnectivityManager.TYPE_WIFI) {
                Log.d("-- selectDownloadOptions(), type wifi");
                mCore.networkTypeChanged(KryptCore.NETWORK_TYPE_WIFI);
            } else {
                Log.d("-- selectDownloadOptions(), type mobile");
                mCore.networkTypeChanged(roaming ? KryptCore.NETWORK_TYPE_ROAMING : KryptCore.NETWORK_TYPE_MOBILE);
            }
        }
    }

    /**
     * Returns false for a missing file, and the 230 handler then skips its chat broadcast. Chat
     * types 1 and 5 count as media when saving to the gallery is on: type 1 uses the image folder
     * and type 5 the video folder. From API 29 the decrypted copy goes to TMP_FOLDER instead. In
     * every case the copy is deleted after being handed to MediaStorage, and the message sound
     * plays for any file that exists.
     */
    public boolean onFileReceived(String filePath, String thumbPath, int chatType) {
        Log.d("-- onFileReceived(),\nfile:" + filePath+"\nthumb: " + thumbPath);
        if(!Utilities.fileExists(filePath))  {
            Log.d("-- onFileReceived(), file not found");
            return false;
        }
        boolean isMedia = false;
        switch (chatType) {
            case 1:
            case 5:
                isMedia = true;
                break;
            default:
                break;
        }
        if(MediaHelper.getInstance().getSaveToGallery() && isMedia){
            boolean bImage = chatType == 1;
            String fileFolder = bImage ? AppFolders.getInstance().IMAGE_FOLDER : AppFolders.getInstance().VIDEO_FOLDER;
            String maybeTempFolder = fileFolder;
            boolean bSDK29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if(bSDK29) maybeTempFolder = AppFolders.getInstance().TMP_FOLDER;
            String outputFile = maybeTempFolder + Utilities.getFileNameFromPath(filePath);
            decryptChatFileToFile(filePath, outputFile);
            MediaStorage.saveFileToGallery(getApplicationContext(), outputFile, bImage);
            Utilities.deleteFile(outputFile);
        }
        Utilities.playMessageSound(App.getInstance(), false);
        return true;
    }

    public byte[] decryptMediaFile(String filePath) {
        return mCore.decryptMediaFile(filePath);
    }

    /**
     * The output path is TMP_FOLDER plus the last path segment, so ".../x/clip.mp4" decrypts to
     * TMP_FOLDER + "clip.mp4"; the path is returned without checking that the file was written.
     */
    public String decryptChatFileToFile(String filePath) {
        final String fileName = filePath.split("/") [filePath.split("/").length - 1];
        final String outputFilePath = AppFolders.getInstance().TMP_FOLDER + fileName;
        decryptChatFileToFile(filePath, outputFilePath);
        return outputFilePath;
    }

    public void decryptChatFileToFile(String filePath, String outputFilePath) {
        mCore.decryptChatFileToFile(filePath, outputFilePath);
    }

    public int getChatFileSize(String filePath) {
        return mCore.getChatFileSize(filePath);
    }

    public boolean canSendChatFile(int fileSize) {
        return mCore.canSendChatFile(fileSize);
    }

    // Core and user settings
    void launchCore() {
        Log.d("-- launchCore()");
        new Thread(()->{
            if(!mCore.isInitialized()) mCore.initialize();
            initUserSettings();
            boolean toGallery = MediaHelper.getInstance().getSaveToGallery();
            mCore.setMediaStorageType(toGallery);
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected && mCore != null) {
                synchronized (mCoreLock) {
                    Log.d("-- startCore");
                    mCore.start();
                }
            }
            if(activeNetwork != null) selectDownloadOptions(activeNetwork.getType(), activeNetwork.isRoaming());
            EventBus.getDefault().post(new OnCoreInitialized());
            Log.d("-- kernel start thread done");
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void storeBackup(StoreBackup event_storeBackup) {
        int r = mCore.storeBackup(event_storeBackup.filePath, event_storeBackup.password, event_storeBackup.withMedia);
        sendUiMessage(401, r == 0 ? 1 : 0, event_storeBackup.filePath,
                null, event_storeBackup.isUploadToDrive ? 1 : 0, 0, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void restoreBackup(RestoreBackup event_restoreBackup) {

        Log.i("-- restoreBackup(), backupPath: ", event_restoreBackup.path);

        int r = mCore.restoreBackup(event_restoreBackup.path, event_restoreBackup.password);
        sendUiMessage(401, r == 0 ? 1 : 0, null,
                null, 0, 0, null);
    }

    public Contact[] getBlacklist() {
        return mCore.getBlacklist();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void addToBlacklist(AddToBlackList event_addToBlacklist) {
        for(String user: event_addToBlacklist.users) {
            mCore.addToBlacklist(user);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeFromBlacklist(RemoveFromBlackList event_removeFromBlacklist) {
        mCore.removeFromBlacklist(event_removeFromBlacklist.userId);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearBlacklist(ClearBlackList event_clearBlackList) {
        mCore.clearBlacklist();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void deleteAccount(DeleteAccount event_deleteAccount) {
        boolean result = false;
        if(event_deleteAccount.getPassword().equals(mCore.getPassword())){
            mCore.deleteAccount();
            result = true;
        }
        EventBus.getDefault().post(new DeleteAccountResult(result));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void addWebClient(AddWebClient event_addWebClient) {
        mCore.addWebClient(event_addWebClient.qrcode);
    }

    public WebClientItem[] getWebClients() {
        return mCore.getWebClients();
    }

    public void removeWebClient(int id) {
        mCore.removeWebClient(id);
    }

    public void removeWebClients() {
        mCore.removeWebClients();
    }

    /**
     * The restart alarm is cancelled before the core shuts down so MainService is not restarted
     * afterwards. ShutdownCompleted is posted only after the core's shutdown returns, on the same
     * worker thread.
     */
    public void shutdown() {
        if(restartManager != null) restartManager.cancel(restartIntent);
        new Thread(() -> {
            synchronized (mCoreLock) {
                Log.d("-- shutdown()");
                mCore.shutdown();
            }
            Log.d("-- shutdownCompleted()");
            EventBus.getDefault().post(new ShutdownCompleted());
        }).start();
    }

    /**
     * Type 1 plays the incoming-message sound and any other value the outgoing one.
     */
    void playSound(int type) {
        String sound = type == 1 ? UserSettings.getInstance().incomingMessageSound
                : UserSettings.getInstance().outgoingMessageSound;
        mCore.playSound(sound);
    }

    /**
     * Event 111 becomes an OnContactChanged posted on EventBus. Event 301 goes only to
     * onIncomingCall, with data1 as the number, data2 as the room and data5 as the conference
     * node. Other events of 100 and up reach sendUiMessage, and events below 100 are dropped.
     * Before forwarding, event 102 replaces data1 with resource text built from data0 and data1,
     * and event 100 stores data1 as the server code.
     */
    static void messageCallback(
            final int event,
            int data0,
            final String data1,
            final String data2,
            int data3,
            int data4,
            final String data5){
        if(event == 111) EventBus.getDefault().post(new OnContactChanged(data1, data2));
        else if (event == 301) self.onIncomingCall(data1, data2, data5);
        else if (event >= 100) {
            String value = data1;
            if(event == 102) value = ResourceUtil.getString(self, data0, data1);
            else if(event == 100) App.getInstance().serverCode = data1;
            if(self != null) self.sendUiMessage(event, data0, value, data2, data3, data4, data5);
        }
    }

    /**
     * Picks the broadcast channels for the event and runs its side effects in the switch; every
     * side effect finishes before any broadcast is sent by the loop below.
     */
    private void sendUiMessage(
            final int event,
            final int data0,
            final String data1,
            final String data2,
            final int data3,
            final int data4,
            final String data5){
        ArrayList<String> actions = new ArrayList<>();
        switch(event) {
            // Event 102 goes to six channels at once, so every open screen receives it.
            case 102:
                actions.add("krypt.core.message");
                actions.add("krypt.core.loading");
                actions.add("krypt.core.authentication");
                actions.add("krypt.core.contacts");
                actions.add("krypt.core.chat");
                actions.add("krypt.core.call");
                break;
            // Reloads user settings and hands any stored push token to the core; a token that
            // arrived before the core was authorized reaches it here.
            case 103:
                actions.add("krypt.core.authentication");
                actions.add("krypt.core.message");
                initUserSettings();
                if(!mPushManager.getToken().isEmpty()) mCore.setTokenId(mPushManager.getToken());
                break;
            case 104:
                actions.add("krypt.core.message");
                actions.add("krypt.core.authentication");
                actions.add("krypt.core.pin");
                break;
            case 105:
                actions.add("krypt.core.authentication");
                break;
            case 112:
                actions.add("krypt.core.message");
                actions.add("krypt.core.authentication");
                break;
            case 114:
                actions.add("krypt.core.message");
                actions.add("krypt.core.contacts");
                // The file name "<login>.jpg" in data1 is the account's own avatar (a contact's is
                // "<number>.jpg"). The account folder is then pointed at ACC_FOLDER plus that name.
                if(data1 != null && data1.equals(getLogin() + ".jpg")){
                    String avatarPath = AppFolders.getInstance().ACC_FOLDER + data1;
                    AppFolders.getInstance().setAccountFolder(getLogin(), avatarPath);
                }
                break;
            case 210:
            case 212:
            case 220:
            case 221:
                actions.add("krypt.core.message");
                actions.add("krypt.core.chat");
                break;
            case 211:
            case 214:
            case 222:
            case 232:
            case 404:
                actions.add("krypt.core.chat");
                break;
            case 213:
                actions.add("krypt.core.image_viewer");
                break;
            // Decryption, the gallery copy and the sound run on their own thread. Afterwards event
            // 210 with data3 is broadcast on "krypt.core.chat" only if the file existed. The early
            // return skips the channel loop, so this event never produces a notification.
            case 230:
                new Thread(()-> {
                    Log.d("-- msgFileReceived(), path: ", data1);
                    if(onFileReceived(data1, data2, data0)){
                        Intent i = KryptCoreMessage.build("krypt.core.chat", 210, data3);
                        LocalBroadcastManager.getInstance(self).sendBroadcast(i);
                    }
                }).start();
                return;
            // Besides the 231 event on the chat channel, a separate 210 broadcast with data0 lets
            // chat screens refresh.
            case 231: {
                Log.d("-- msgFileSent(), chat: ", data0);
                actions.add("krypt.core.chat");
                Intent i = KryptCoreMessage.build("krypt.core.chat", 210, data0);
                LocalBroadcastManager.getInstance(self).sendBroadcast(i);
                break;
            }
            case 300:
            case 304:
            case 305:
                actions.add("krypt.core.call");
                break;
            // Stops the ringtone and shows the running-call notification before the UI hears about
            // the call start.
            case 302:
                onConferenceStarted();
                actions.add("krypt.core.call");
                break;
            // The node is cleared and onConferenceEnded runs before the broadcast loop, so a
            // receiver calling getConferenceNode already gets "".
            case 303:
                mConferenceNode = "";
                actions.add("krypt.core.call");
                onConferenceEnded();
                break;
            // These codes behave exactly like default and go only to "krypt.core.message".
            case 110:
            case 113:
            case 120:
            case 121:
            case 122:
            case 200:
            default:
                actions.add("krypt.core.message");
                break;
        }
        // sendBroadcast returns false when no receiver matched. On that fallback, events 210 and
        // 220 with a nonzero data0 and a non-empty data1 produce a chat notification. The chat
        // channel never does, so a 210 event gives at most one notification, through the message
        // channel.
        for (String action: actions) {
            // Sending a broadcast to the UI
            Intent intent = KryptCoreMessage.build(action, event, data0, data1, data2, data3, data4, data5);
            if (!LocalBroadcastManager.getInstance(self).sendBroadcast(intent) && !action.equals("krypt.core.chat")){
                // If the UI is not active, show a notification
                boolean processMessages = event == 210 || event == 220;
                if (processMessages && data0 != 0) {
                    String message = "";
                    // Message previews are off unless "showMsgPreview" is set in the "ssprefs"
                    // preferences.
                    boolean showPreview = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE).getBoolean("showMsgPreview", false);
                    if(data1 != null && !data1.isEmpty()) {
                        // With previews on, the text is data2 as delivered. Otherwise the sender
                        // in data1 is formatted into the generic notification_chat_message text.
                        message = showPreview ? data2 : String.format(getResources().getString(R.string.notification_chat_message), data1);
                        sendChatNotification(data0, data1, message);
                    }
                }
            }
        }
    }

    /**
     * Reads the login and avatar from the core, so the core must be initialized first. The
     * "media_save_to_gallery" preference, false when absent, is copied into MediaHelper, where
     * launchCore and onFileReceived read it.
     */
    private void initUserSettings() {
        Log.i("-- initUserSettings()");
        AppFolders appFolders = AppFolders.getInstance();
        appFolders.init();
        appFolders.setAccountFolder(getLogin(), getAccountAvatar());
        UserSettings.getInstance().init();
        SharedPreferences p = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        boolean mediaGallerySetting = p.getBoolean("media_save_to_gallery", false);
        MediaHelper.getInstance().toggleSaveToGalleryOption(mediaGallerySetting);
    }

    /**
     * The keyguard is unlocked and the screen turned on before ringing.
     * RingtoneManager.getRingtone may return null for an unusable URI, in which case nothing
     * plays. The subclass then shows the incoming call, and Bluetooth is started for the headset.
     */
    private void onIncomingCall(String number, String roomId, String conferenceNode) {
        if(mKeyguard.isLocked()) mKeyguard.unlock();
        mScreenManager.on();
        mConferenceNode = conferenceNode;
        Log.d("-- onIncomingCall: ", number, roomId, conferenceNode, conferenceNode);
        mRingtone = RingtoneManager.getRingtone(this, Uri.parse(UserSettings.getInstance().incomingCallSound));
        if(mRingtone != null) mRingtone.play();
        incomingCall(number, roomId);
        setBluetooth(true);
    }

    /**
     * Stops ringing once the conference starts. The running-call notification names the first
     * conference user and is skipped when the list is null or empty.
     */
    private void onConferenceStarted() {
        Log.d("-- onConferenceStarted");
        if(mRingtone != null) mRingtone.stop();
        ConferenceUser[] users = getConferenceUsers();
        if(users != null && users.length != 0){
            setRunningCallNotification(users[0].number(), true, true);
        }
        setBluetooth(true);
    }

    /**
     * Undoes what the call set up: ringing, screen control, the running-call notification and
     * Bluetooth audio.
     */
    private void onConferenceEnded() {
        Log.d("-- onConferenceEnded");
        if(mRingtone != null) mRingtone.stop();
        mScreenManager.release();
        cancelNotification(NOTIFICATION_RUNNING_CALL);
        setBluetooth(false);
    }


    /**
     * As a field initializer this runs at construction, so it exists before onCreate passes it to
     * BluetoothManager. Headset connects and disconnects switch the voice manager's Bluetooth
     * routing, SCO and ACL link changes reach the call screen as 400 route broadcasts, and a
     * headset hang-up declines the call.
     */
    final BluetoothManager.OnBluetoothListener mOnBluetoothListener = new BluetoothManager.OnBluetoothListener() {
        @Override
        public void onHeadsetDisconnected() {
            Log.d("-- onHeadsetDisconnected()");
            mCore.getVoiceManager().setBluetooth(false);
        }

        @Override
        public void onHeadsetConnected() {
            Log.d("-- onHeadsetConnected()");
            mCore.getVoiceManager().setBluetooth(true);
        }

        @Override
        public void onScoAudioDisconnected() {
            Intent i = KryptCoreMessage.build("krypt.core.call", 400, AUDIO_ROUTE_HEADSET_OFF);
            LocalBroadcastManager.getInstance(self).sendBroadcast(i);
        }

        @Override
        public void onScoAudioConnected() {
            Log.d("-- onScoAudioConnected()");
            Intent i = KryptCoreMessage.build("krypt.core.call", 400, AUDIO_ROUTE_HEADSET_ON);
            LocalBroadcastManager.getInstance(self).sendBroadcast(i);
        }

        @Override
        public void hangUp() {
            Log.d("-- Hang up via headset");
            mCore.declineCall();
        }

        @Override
        public void onBTTurnedOn() {
            Log.d("-- BT turned on");
        }

        @Override
        public void onBTTurnedOff() {
            Log.d("-- BT turned off");
        }

        @Override
        public void onAclDisconnected() {
            Log.d("-- BT ACL disconnected");
            Intent i = KryptCoreMessage.build("krypt.core.call", 400, AUDIO_ROUTE_HEADSET_POWER_OFF);
            LocalBroadcastManager.getInstance(self).sendBroadcast(i);
        }

        @Override
        public void onAclConnected() {
            Log.d("-- BT ACL connected");
            Intent i = KryptCoreMessage.build("krypt.core.call", 400, AUDIO_ROUTE_HEADSET_POWER_ON);
            LocalBroadcastManager.getInstance(self).sendBroadcast(i);
        }
    };


    public String[] getVideoServers() {
        return mCore.getVideoServers();
    }

    /**
     * Picks a uniform index by flooring Math.random() times the count, so three servers give index
     * 0, 1 or 2; an empty list gives "".
     */
    public String getRandomVideoServer() {
        String[] videoServers = getVideoServers();
        int idx = -1;
        if(videoServers.length > 0) idx = (int)(Math.random() * videoServers.length);
        return idx >= 0 ? videoServers[idx] : "";
    }

    /**
     * Codes 21 to 24 return the image, video, audio and document folders; any other code returns
     * "".
     */
    static String getStringValue(final int type) {
        String value = "";
        switch(type){
            case 21:
                value = AppFolders.getInstance().IMAGE_FOLDER;
                break;
            case 22:
                value = AppFolders.getInstance().VIDEO_FOLDER;
                break;
            case 23:
                value = AppFolders.getInstance().AUDIO_FOLDER;
                break;
            case 24:
                value = AppFolders.getInstance().DOC_FOLDER;
                break;
        }
        return value;
    }

    /**
     * Java's "UTF-16" decoder honours a byte-order mark and assumes big-endian without one; the
     * charset is always present on the platform, so the catch only logs, and the text would stay
     * "".
     */
    static String bytesToUtf16(final byte[] bytes) {
        String text = "";
        try {
            text = new String(bytes, "UTF-16");
        } catch (UnsupportedEncodingException e) {
            Log.e("Couldn't convert the jbyteArray to jstring");
        }
        return text;
    }

    /**
     * Delegates to the running subclass instance through self.
     */
    static String timerString(final String name, final int timerValue) {
        return self.getTimerString(name, timerValue);
    }

    /**
     * An empty user is shown as the localized "you" string, and newlines in the added list become
     * ", ", so "a\nb" is displayed as "a, b".
     */
    static String addUserString(final String user, final String added) {
        String name = user.isEmpty() ? self.getResources().getString(R.string.you) : user;
        String convertedAdded = added.replace("\n", ", ");
        return String.format(self.getResources().getString(R.string.chat_menu_add_users_sys_msg), name, convertedAdded);
    }

    static String leaveChatString(final String user) {
        return String.format(self.getResources().getString(R.string.chat_menu_leave_chat_sys_msg), user);
    }

    /**
     * Hands thumbnail creation to MediaHelper with the same arguments, after logging them.
     */
    static void createThumb(String filePath, String thumbFile, int contentType, boolean square) {
        Log.d("-- createThumb: ", filePath, " type: ", contentType, " thumbFile: " + thumbFile);
        MediaHelper.getInstance().createThumb(filePath, thumbFile, contentType, square);
    }

    /**
     * Hooks the subclass supplies: incomingCall is used by onIncomingCall, cancelNotification by
     * onTaskRemoved and onConferenceEnded, getBinder by onBind, getTimerString by timerString,
     * sendChatNotification by the sendUiMessage fallback, and setRunningCallNotification by
     * onConferenceStarted.
     */
    protected abstract void incomingCall(String number, String roomId);
    protected abstract void cancelNotification(int id);
    public abstract void sendMissedCallNotification(String number);
    protected abstract IBinder getBinder();
    protected abstract void sendNotification(String message);
    protected abstract String getTimerString(String name, int timerValue);
    protected abstract void sendChatNotification(int chatID, String from, String message);
    protected abstract void setRunningCallNotification(String number, boolean isConnected, boolean isIncoming);
}
