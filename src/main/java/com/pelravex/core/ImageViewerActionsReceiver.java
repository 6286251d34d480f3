package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hears "krypt.core.image_viewer": event 213 is a self-destruct timer's progress, data0 the chat,
 * data3 the message and data4 the value (0 to 100, 100 = expired).
 */
public class ImageViewerActionsReceiver extends BroadcastReceiver {
    public static final String ACTION = "krypt.core.image_viewer";

    public interface OnImageViewerActionsListener {
        void onTimerProgressUpdate(int chatId, int messageId, int timerValue);
    }

    private final OnImageViewerActionsListener listener;

    public ImageViewerActionsReceiver(OnImageViewerActionsListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (KryptCoreMessage.event(intent) == 213) {
            listener.onTimerProgressUpdate(KryptCoreMessage.data0(intent), KryptCoreMessage.data3(intent),
                    KryptCoreMessage.data4(intent));
        }
    }
}
