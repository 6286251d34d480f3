/*
 * Subscribes to the loading action and turns core error events into a listener call that carries
 * the error text.
 */
package com.pelravex.core;

import android.content.Context;
import android.content.Intent;

/**
 * Hears "krypt.core.loading" for the splash screen: a core error (102) is shown as a message.
 */
public class LoadingActionsReceiver extends LocalActionsReceiver {
    public static final String ACTION = "krypt.core.loading";

    public interface OnLoadingActionsListener {
        void onShowMessage(String message);
    }

    private final OnLoadingActionsListener listener;

    public LoadingActionsReceiver(OnLoadingActionsListener listener) {
        super(ACTION);
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other event codes are ignored, and data1 is null when the sender used a shorter build.
        if (KryptCoreMessage.event(intent) == 102) listener.onShowMessage(KryptCoreMessage.data1(intent));
    }
}
