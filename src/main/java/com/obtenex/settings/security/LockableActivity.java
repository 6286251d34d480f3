package com.obtenex.settings.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;

import com.obtenex.App;
import com.obtenex.BaseActivity;

/**
 * A screen behind the app lock. When the last such screen leaves the foreground and a PIN is set,
 * the app is locked ("app_is_locked"); a locked app asks for the PIN in PinDialogActivity when a
 * screen comes back. setSkipPin() marks a move to a screen of the app's own that is not lockable.
 */
public abstract class LockableActivity extends BaseActivity implements ILock {

    private static int startedCount = 0;
    private static boolean skipPin = false;

    protected SharedPreferences sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

    @Override
    protected void onStart() {
        super.onStart();
        startedCount++;
        skipPin = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        startedCount--;
        if (startedCount == 0) {
            if (!skipPin && isPinSet()) {
                sPrefs.edit().putBoolean("app_is_locked", true).apply();
            }
            skipPin = false;
        }
    }

    @Override
    protected void onServiceBound() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            checkLock();
        }
        super.onServiceBound();
    }

    private void checkLock() {
        if (isAppLocked() && isPinSet()) {
            startActivity(setSkipPin(new Intent(this, PinDialogActivity.class)));
        }
    }

    public void setSkipPin() {
        skipPin = true;
    }

    @Override
    public Intent setSkipPin(Intent intent) {
        setSkipPin();
        return intent;
    }

    @Override
    public boolean isPinSet() {
        return service != null && service.isApplicationPinSet();
    }

    @Override
    public boolean isAppLocked() {
        return sPrefs.getBoolean("app_is_locked", false);
    }

    @Override
    public void toggleAppLocked() {
        sPrefs.edit().putBoolean("app_is_locked", !isAppLocked()).apply();
    }

    public boolean isCoreAvailable() {
        return service != null;
    }

    public boolean isInstanceAlive() {
        return !isFinishing() && !isDestroyed();
    }
}
