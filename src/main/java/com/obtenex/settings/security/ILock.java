package com.obtenex.settings.security;

import android.content.Intent;

/**
 * App lock: a locked app asks for the PIN whenever it returns to the foreground.
 */
public interface ILock {

    boolean isPinSet();

    boolean isAppLocked();

    void toggleAppLocked();

    /**
     * Marks the next screen change as the app's own, so it asks no PIN; returns the intent.
     */
    Intent setSkipPin(Intent intent);
}
