/*
 * Turns events raised by the inherited core service into Android UI, and keeps an extra background
 * service running only while the screen is off. An incoming call opens the call screen, or the PIN
 * dialog when the "app_is_locked" flag in the "ssprefs" preferences is set. General, chat,
 * missed-call and running-call notifications each get their own channel, and they share the
 * vibration pattern and the preference file. The static helpers start this same service with an
 * action and extras. The inherited code then handles those intents. A screen receiver is
 * registered in onCreate and removed in onDestroy, so the two calls must stay paired.
 */
package com.obtenex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.Log;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.chat.ChatActivity;
import com.obtenex.settings.security.PinDialogActivity;
import com.obtenex.utilities.BadgeUtils;
import com.obtenex.utilities.TimerUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UserSettings;
import com.obtenex.utilities.Utilities;

import java.util.Map;

public class MainService extends KryptCoreService {

    private static final String TAG = "MainService";

    /**
     * Returned from getBinder, so a client that binds in the same process can reach this instance
     * directly through getService.
     */
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The same receiver is registered twice, once for each screen action, and the single
        // unregisterReceiver in onDestroy removes both registrations.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filter);
        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        Log.w("--- mainService.onDestroy");
        super.onDestroy();
        // Without this call the receiver registered in onCreate would outlive the service.
        unregisterReceiver(mScreenReceiver);
    }

    @Override
    protected IBinder getBinder() {
        return binder;
    }

    @Override
    protected void incomingCall(String callersId, String roomId) {
        UILog.i(TAG, "Incoming call from " + callersId);

        Intent intent = new Intent();
        intent.setAction("action_call");
        intent.putExtra("call_is_incoming", true);
        intent.putExtra("caller_username", callersId);

        if(!isAppLocked()) {
            intent.setClass(this, CallScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else {
            intent.setClass(this, PinDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // With roomId "", neither is_video_call nor room_id is added, so the receiver sees no
        // video extras.
        if (!roomId.isEmpty()) {
            intent.putExtra("is_video_call", true);
            intent.putExtra("room_id", roomId);
        }

        startActivity(intent);
    }

    /**
     * Returns false when the flag has never been stored.
     */
    public boolean isAppLocked(){
        SharedPreferences sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        return sPrefs.getBoolean("app_is_locked", false);
    }

    @Override
    protected void sendNotification(String msg) {
        UILog.i(TAG, "Send notification");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 1 keeps this PendingIntent apart from the missed-call one (code 0), whose
        // extras FLAG_UPDATE_CURRENT would overwrite for an equal intent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, an app name of "App" gives the channel id "App_Notification".
        String channelId = getString(R.string.app_name) + "_Notification";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher_error)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentIntent(pIntent);

        notificationManager = createChannel(notificationManager, "Notification", channelId);
        if(notificationManager != null)
            notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    protected void sendChatNotification(int id, String from, String message) {
        UILog.i(TAG, "Send chat notification");
        String channelId = getString(R.string.app_name) + "_Chat_Notification";

        // The same Uri sets the sound and also becomes part of the channel id below, so changing
        // the sound setting selects a different channel.
        Uri alarmSound = Uri.parse(UserSettings.getInstance().notificationSound);
        int iconRes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_chat_push_notification_lolipop : R.drawable.ic_chat_push_notification;

        SharedPreferences sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        boolean showSenderPref = sPrefs.getBoolean("showMsgPreview", false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconRes)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(showSenderPref ? from : getString(R.string.app_name))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        Intent intent = new Intent(this, ChatActivity.class);
        intent.setAction("action_chat");
        intent.putExtra("extra_chat_id", id);
        intent.putExtra("is_notif_message", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT rewrites the extras of an existing equal ChatActivity pending
        // intent. Tapping the single visible chat notification therefore opens the chat id of the
        // latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {

            // Mute is stored per chat. For example, id 7 reads the key "chat_mute_state_7" and
            // defaults to not muted.
            boolean chatIsMuted = sPrefs.getBoolean("chat_mute_state_" + id, false);
            boolean vibration = sPrefs.getBoolean("msgNotifVibr", true);

            // On API 26+ sound and vibration come from the channel. Android keeps the sound and
            // vibration of a channel that already exists, so each sound, mute and vibration
            // combination has its own channel.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With app name "App": a muted chat with vibration off gives
                // "App_Chat_Notification_Muted_Still". An unmuted chat with sound s and vibration
                // on gives "App_Chat_Notification_" + s.
                channelId += (chatIsMuted ? "_Muted" : "_" + alarmSound) + (vibration ? "" : "_Still");
                // Needed because the builder was created with the base id, which would not match
                // the channel created here.
                builder.setChannelId(channelId);
                NotificationChannel channel = new NotificationChannel(channelId, "Chat Notification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Chat Notification");

                channel.setVibrationPattern(vibratePattern);
                channel.enableVibration(vibration);
                channel.setShowBadge(true);
                if(!chatIsMuted)
                    channel.setSound(alarmSound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                else
                    channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }
            else {
                // Before API 26, sound and vibration are set on each notification, so no channel
                // handling is needed.
                if(!chatIsMuted)
                    builder.setSound(alarmSound);
                if(vibration)
                    builder.setVibrate(vibratePattern);
            }
            // A fixed id, so only one chat notification is visible and a new message replaces it.
            nm.notify(NOTIFICATION_CHAT, builder.build());
            // Sets the inherited flag only after the post has happened.
            mHasChatNotification = true;
        }

        // Runs even when no NotificationManager was available.
        BadgeUtils.setBadge(this);
    }

    @Override
    public void sendMissedCallNotification(String from) {
        UILog.i(TAG, "Send missed call notification");
        String channelId = getString(R.string.app_name) + "_Missed_Call_Notification";

        String body = String.format(getResources().getString(R.string.notification_call_body), Utilities.adjustNameLength(this, from));
        int iconRes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_call_notification_lolipop : R.drawable.ic_call_notification;
        Uri alarmSound = Uri.parse(UserSettings.getInstance().notificationSound);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconRes)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MISSED_CALL, from);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            SharedPreferences sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
            // Uses the same vibration preference as chat messages, defaulting to on.
            boolean vibration = sPrefs.getBoolean("msgNotifVibr", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "Missed Call Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Missed Call Notification");

                channel.setVibrationPattern(vibratePattern);
                channel.enableVibration(vibration);
                channel.setShowBadge(true);
                channel.setSound(alarmSound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                nm.createNotificationChannel(channel);
            } else {
                builder.setSound(alarmSound);

                if (vibration)
                    builder.setVibrate(vibratePattern);
            }

            // A fixed id, so a later missed call replaces the earlier one.
            nm.notify(NOTIFICATION_CALL, builder.build());
        }

        BadgeUtils.setBadge(this);
    }

    @Override
    public void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            nm.cancel(id);
        }
    }

    @Override
    public void setRunningCallNotification(String username, boolean isConnected, boolean isIncoming) {
        UILog.i(TAG, "Send running call notification");
        String channelId = getString(R.string.app_name) + "_Running_Call_Notification";

        // When no contact matches, the raw username is shown as given.
        Contact contact = getContact(username);
        String displayName = username;
        if(contact != null)
            displayName = Utilities.adjustNameLength(this, contact.name());

        String body;
        if(isConnected)
            body = String.format(getResources().getString(R.string.notification_running_call_body), displayName);
        else {
            if(isIncoming)
                body = String.format(getResources().getString(R.string.notification_incoming_call_body), displayName);
            else
                body = String.format(getResources().getString(R.string.notification_outgoing_call_body), displayName);
        }

        int iconRes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_call_running_notification_lolipop : R.drawable.ic_call_running_notification;

        Intent intent = new Intent(this, CallScreenActivity.class);
        intent.setAction("action_call");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("caller_username", username);
        intent.putExtra("call_is_accepted", isConnected);
        intent.putExtra("call_is_incoming", isIncoming);
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing call-screen pending intent. A
        // tap then opens the call screen with the latest accepted and incoming state.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconRes)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm = createChannel(nm, "Running Call Notification", channelId, NotificationManager.IMPORTANCE_LOW);
        // Cancelling before notify makes the notification be posted again instead of only updated;
        // it is ongoing, so the user cannot swipe it away.
        nm.cancel(NOTIFICATION_RUNNING_CALL);
        nm.notify(NOTIFICATION_RUNNING_CALL, builder.build());
        UILog.i(TAG, "Show running call notification: " + channelId);
    }

    /**
     * Defaults to IMPORTANCE_HIGH, which the general notification uses.
     */
    private NotificationManager createChannel(NotificationManager nm, String channelName, String channelId) {
        return createChannel(nm, channelName, channelId, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * On API 26+ it creates a channel with only a name and importance. Below that it does nothing.
     * It returns the manager it was given, so callers can keep a single null check.
     */
    private NotificationManager createChannel(NotificationManager nm, String channelName, String channelId, int importance) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            if (nm != null)
                nm.createNotificationChannel(channel);
        }
        return nm;
    }

    @Override
    protected String getTimerString(String from, int timerVal) {
        // Replaces the number with the first matching contact's name; the login comparison below
        // uses the number as given.
        String number = from;
        for (Contact item : getContacts()) {
            if(item.number().equals(from)) {
                from = Utilities.adjustNameLength(this, item.name());
                break;
            }
        }

        if(timerVal >= 0) {
            int[] timerValues = TimerUtils.timerValues;
            String[] timerTextValues = TimerUtils.getTimerTextValues(this);
            int i = 0;
            for (i = 0; i < timerValues.length; i++) {
                if (timerVal == timerValues[i])
                    break;
            }

            String txt = "";
            if (i < timerValues.length) {
                txt = timerTextValues[i];
            }

            // Your own change uses the "by yourself" string, which takes no name.
            if(number.equals(getLogin()))
                return getString(R.string.chat_timer_info_by_yourself, txt);

            return getString(R.string.chat_timer_info, from, txt);
        }

        if(number.equals(getLogin()))
            return getString(R.string.chat_timer_info_cancel_by_yourself);
        else
            return getString(R.string.chat_timer_info_cancel, from);
    }

    /**
     * Hands the token to this service as an extra on an intent carrying the registration action.
     */
    public static void registerToken(Context context, String token) {
        Intent intent = new Intent(FIREBASE_TOKEN_REGISTRATION, null, context, MainService.class);
        intent.putExtra(EXTRA_TOKEN, token);
        context.startService(intent);
    }

    /**
     * Copies every key and value into string extras. An empty map sends an intent with only the
     * action.
     */
    public static void handleMessage(Context context, Map<String, String> data) {
        Intent intent = new Intent(FIREBASE_MESSAGE_RECEIVED, null, context, MainService.class);
        for (String key: data.keySet()) {
            intent.putExtra(key, data.get(key));
        }
        context.startService(intent);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(LAUNCH, null, context, MainService.class);
        context.startService(intent);
    }

    /**
     * Waits 0 ms, then vibrates for 1000 ms. It is shared by the chat and missed-call
     * notifications.
     */
    long[] vibratePattern = new long[] { 0, 1000 };

    /**
     * Screen on stops WebService and screen off starts it. Any other action is ignored.
     */
    final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("--- screen: ", intent);

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.w("--- screen is on...");
                WebService.stop(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.w("--- screen is off...");
                WebService.start(context);
            }
        }
    };
}
