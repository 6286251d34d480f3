package com.pelravex.core;

import android.content.Context;
import android.content.Intent;

/**
 * Hears "krypt.core.image_viewer": event 213 is a self-destruct timer's progress, data0 the chat,
 * data3 the message and data4 the value (0 to 100, 100 = expired).
 */
public class ImageViewerActionsReceiver extends LocalActionsReceiver {
    public static final String ACTION = "krypt.core.image_viewer";

    public interface OnImageViewerActionsListener {
        void onTimerProgressUpdate(int chatId, int messageId, int timerValue);
    }

    private final OnImageViewerActionsListener listener;

    public ImageViewerActionsReceiver(OnImageViewerActionsListener listener) {
        super(ACTION);
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (KryptCoreMessage.event(intent) == 213) {
            listener.onTimerProgressUpdate(KryptCoreMessage.data0(intent), KryptCoreMessage.data3(intent),
                    KryptCoreMessage.data4(intent));
        }
    }
}
