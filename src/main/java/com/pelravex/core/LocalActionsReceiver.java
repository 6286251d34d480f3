/*
 * Binds a receiver to one action through LocalBroadcastManager, so it only hears broadcasts sent
 * inside this app's process.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A receiver of one local broadcast action of the core.
 */
public abstract class LocalActionsReceiver extends BroadcastReceiver {
    private final String action;

    protected LocalActionsReceiver(String action) {
        this.action = action;
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
    }

    /**
     * Call with a context of the same app after register; this removes every filter the receiver
     * holds.
     */
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
