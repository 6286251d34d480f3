package com.pelravex.core;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for an incoming call and keeps it on until released.
 */
public class ScreenManager {
    private final PowerManager.WakeLock mWakeLock;

    @SuppressWarnings("deprecation")
    public ScreenManager(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "krypt:screen");
        mWakeLock.setReferenceCounted(false);
    }

    public void on() {
        mWakeLock.acquire();
    }

    public void release() {
        if (mWakeLock.isHeld()) mWakeLock.release();
    }
}
