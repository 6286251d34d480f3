/*
 * Receives Firebase push messages and token refreshes and passes them on. On API 26 and later, a
 * data message becomes a one-time WorkManager job for NotificationWorker that runs once a network
 * connection is present, and a new token is saved in the PushManager and also given to the core if
 * it is ready. On older versions, both are handed to MainService instead. Notification payloads
 * are only logged.
 */
package com.obtenex.notifications;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelravex.core.KryptCore;
import com.pelravex.core.Log;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.utilities.UILog;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Message received from: ", remoteMessage.getFrom());
        UILog.i(TAG, "From: ", remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // chatId stays 0 when groupId is missing or not a number, because Integer.parseInt
                // throws NumberFormatException in both cases.
                int chatId = 0;

                try {
                    chatId = Integer.parseInt(remoteMessage.getData().get("groupId"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The keys written here (type, login, chatId, message) are the ones
                // NotificationWorker reads back.
                OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInputData(new Data.Builder()
                                .putString("type", remoteMessage.getData().get("type"))
                                .putString("login", remoteMessage.getData().get("login"))
                                .putInt("chatId", chatId)
                                .putString("message", remoteMessage.getData().get("message"))
                                .build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();
                // The job waits until the CONNECTED network constraint is met before running.
                WorkManager.getInstance().enqueue(notificationWork);
            } else {
                MainService.handleMessage(this, remoteMessage.getData());
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("Notification: ", remoteMessage.getNotification().getBody());
            UILog.i(TAG, "Notification: ", remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UILog.i(TAG, "Refreshed token");

            // The core and push manager come from the shared application instance.
            KryptCore core = App.getInstance().getCore();
            PushManager push = App.getInstance().getPushManager();
            // The token is always saved, whether or not the core can take it now.
            push.storeToken(token);
            // The core gets the token only once it is both initialized and authorized.
            if (core.isInitialized() && core.isAuthorized()) {
                UILog.i(TAG, "Assign token to core");
                core.setTokenId(token);
            }
        } else {
            MainService.registerToken(this, token);
        }
    }
}
