package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hears "krypt.core.loading" for the splash screen: a core error (102) is shown as a message.
 */
public class LoadingActionsReceiver extends BroadcastReceiver {
    public static final String ACTION = "krypt.core.loading";

    public interface OnLoadingActionsListener {
        void onShowMessage(String message);
    }

    private final OnLoadingActionsListener listener;

    public LoadingActionsReceiver(OnLoadingActionsListener listener) {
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
        if (KryptCoreMessage.event(intent) == 102) listener.onShowMessage(KryptCoreMessage.data1(intent));
    }
}
