/*
 * Wraps the core service that the IPin host supplies and adds a fingerprint switch kept in the
 * "ssprefs" preferences. Each PIN call fetches the core from the host again, so it uses whatever
 * service the host holds at that moment. The pending PIN action is not stored here; it is read
 * from and written to the host.
 */
package com.obtenex.settings.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtenex.App;
import com.pelravex.core.KryptCoreService;

/**
 * PIN state over the core's PIN rules; the fingerprint flag lives in "ssprefs".
 */
public class PinAdapter {
    public static final int ACTION_TURN_OFF = 1;
    public static final int ACTION_SET = 2;

    private final IPin iPin;
    private final SharedPreferences sPrefs;

    public PinAdapter(IPin iPin) {
        this.iPin = iPin;
        sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
    }

    private KryptCoreService core() {
        return iPin.getPinCore();
    }

    public void changePINAction(int action) {
        iPin.setPinAction(action);
    }

    public int getPINAction() {
        return iPin.getPinAction();
    }

    public boolean isPINEnabled() {
        // False while the host has no core, so the PIN counts as off until the service is there.
        return core() != null && core().isApplicationPinSet();
    }

    public boolean isFingerprintEnabled() {
        // The stored flag counts only while a PIN is set.
        return isPINEnabled() && sPrefs.getBoolean("fingerprint_enabled", false);
    }

    public void toggleFingerprint(boolean enabled) {
        sPrefs.edit().putBoolean("fingerprint_enabled", enabled).apply();
    }

    public boolean verifyPIN(String pin) {
        return core().verifyApplicationPin(pin);
    }

    public boolean setPIN(String pin) {
        return core().setApplicationPin(pin);
    }

    public void clearPIN() {
        core().clearApplicationPin();
        // Clearing the PIN also turns the fingerprint flag off, so it does not come back with a
        // later PIN.
        toggleFingerprint(false);
    }

    public int getTriesCount() {
        return core().getPinTriesCount();
    }

    public int getMinSize() {
        return core().getApplicationPinMinSize();
    }

    public int getMaxSize() {
        return core().getApplicationPinMaxSize();
    }
}
