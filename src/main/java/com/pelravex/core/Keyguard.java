/*
 * Wraps the system KeyguardManager. isLocked() reports the keyguard state; unlock() creates one
 * KeyguardLock on first use, reuses it later and disables the keyguard with it.
 */
package com.pelravex.core;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Lets the incoming-call screen show over the lock screen.
 */
public class Keyguard {
    private final KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mLock;

    public Keyguard(Context context) {
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public boolean isLocked() {
        return mKeyguardManager.isKeyguardLocked();
    }

    @SuppressWarnings("deprecation")
    public void unlock() {
        if (mLock == null) mLock = mKeyguardManager.newKeyguardLock("krypt:keyguard");
        mLock.disableKeyguard();
    }
}
