/*
 * Runs as a WorkManager job built from push data. It starts the main service and, for chat
 * messages, sends a local broadcast and posts a notification that opens ChatActivity on the given
 * chat. The notification's sound and vibration follow a user setting, a per-chat mute flag and a
 * vibration flag read from shared preferences. The job returns failure only when no type is given;
 * every other type succeeds, and only "chat" does anything beyond launching the service.
 */
package com.obtenex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelravex.core.KryptCoreMessage;
import com.pelravex.core.Log;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.chat.ChatActivity;
import com.obtenex.utilities.BadgeUtils;
import com.obtenex.utilities.UserSettings;

public class NotificationWorker extends Worker {
    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("NotificationWorker doing the work");

        String messageType = getInputData().getString("type");
        String login = getInputData().getString("login");
        // These keys match the input data that MessagingService builds; chatId falls back to 0.
        int chatId = getInputData().getInt("chatId", 0);
        getInputData().getString("message");

        if (messageType == null) {
            return ListenableWorker.Result.failure();
        }

        // Launched for any non-null type, not only chat.
        MainService.launch(App.getInstance());

        if (messageType.equals("chat")) {
            Intent intent = KryptCoreMessage.build("krypt.core.chat", 210);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            createChatNotification(login, chatId);
        }


        return ListenableWorker.Result.success();
    }

    private void createChatNotification(String login, int chatId) {
        // Base channel id from the app name; on API 26 and later, suffixes for mute, sound and
        // vibration are added below.
        String channelId = getApplicationContext().getString(R.string.app_name) + "_Chat_Notification";
        String text = String.format(getApplicationContext().getString(R.string.notification_chat_message), login);
        // The notification sound is a user setting stored as a Uri string.
        Uri sound = Uri.parse(UserSettings.getInstance().notificationSound);
        int notifIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_chat_push_notification_lolipop : R.drawable.ic_chat_push_notification;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(notifIcon)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary))
                        .setContentTitle(getApplicationContext().getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text);

        Intent actionIntent = new Intent(getApplicationContext(), ChatActivity.class);
        actionIntent.setAction("action_chat");
        actionIntent.putExtra("extra_chat_id", chatId);
        actionIntent.putExtra("is_notif_message", true);
        // SINGLE_TOP reuses ChatActivity if it is already on top, and NEW_TASK lets the activity
        // start from this non-activity context.
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means every chat notification shares one
        // PendingIntent whose extras are replaced with the latest chat id; FLAG_IMMUTABLE keeps
        // the intent from being filled in by others.
        PendingIntent actionPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        builder.setContentIntent(actionPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
            // The mute flag is stored per chat id and defaults to false; vibration defaults to
            // true.
            boolean mutedChat = sharedPreferences.getBoolean("chat_mute_state_" + chatId, false);
            boolean vibration = sharedPreferences.getBoolean("msgNotifVibr", true);

            // On API 26 and later, sound and vibration come from the channel, not the builder.
            // Once a channel exists, the system keeps its sound and vibration, so each sound, mute
            // and vibration combination has its own channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Example with app name "App": a muted chat with vibration off gives
                // "App_Chat_Notification_Muted_Still", while an unmuted chat with sound s and
                // vibration on gives "App_Chat_Notification_" followed by s.
                channelId += (mutedChat ? "_Muted" : "_" + sound) + (vibration ? "" : "_Still");
                builder.setChannelId(channelId);

                NotificationChannel channel =
                        new NotificationChannel(channelId, "Chat Notification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Chat Notification");
                channel.setVibrationPattern(Constants.VIBRATION_PATTERN);
                channel.enableVibration(vibration);
                channel.setShowBadge(true);
                if (!mutedChat) {
                    channel.setSound(
                            sound,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build()
                    );
                } else {
                    // Clearing the sound keeps a muted channel silent.
                    channel.setSound(null, null);
                }

                // Repeat calls with an existing id reuse that channel and leave its sound and
                // vibration as first set.
                notificationManager.createNotificationChannel(channel);

            } else {
                // Below API 26 there are no channels, so sound and vibration go on the builder
                // instead.
                if (!mutedChat) {
                    builder.setSound(sound);
                }
                if (vibration) {
                    builder.setVibrate(Constants.VIBRATION_PATTERN);
                }
            }

            // The fixed id 1 makes each new chat notification replace the previous one.
            notificationManager.notify(1, builder.build());
        }

        // The badge is updated even when no notification manager was found.
        BadgeUtils.setBadge(getApplicationContext());
    }
}
