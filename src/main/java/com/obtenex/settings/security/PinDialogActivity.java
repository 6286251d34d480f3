/*
 * Lock screen that must be passed before the app goes on: it takes a PIN typed into the shared PIN
 * layout or, when allowed, a fingerprint. It acts as its own IPin host, so its PinAdapter reads
 * the core from this activity's service. The adapter is built in updateContent, and until then the
 * OK button does nothing. Both ways of unlocking end in unlock(), which clears the "app_is_locked"
 * flag, forwards an incoming call if there is one, and finishes.
 */
package com.obtenex.settings.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.obtenex.BaseActivity;
import com.obtenex.R;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.utilities.UILog;
import com.pelravex.core.KryptCoreService;

/**
 * App lock: asks the PIN (or a fingerprint) before the app goes on. An incoming call that came
 * while locked is handed on to CallScreenActivity with its extras once unlocked.
 */
public class PinDialogActivity extends BaseActivity implements IPin {
    private static final String TAG = "PinDialogActivity";

    private PinAdapter pinAdapter;
    private int pinAction;
    private CancellationSignal fingerprintCancel;
    private TextView error;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_screen);
        ((TextView) findViewById(R.id.pin_title)).setText(R.string.pin_enter_old);
        error = findViewById(R.id.pin_error);
        input = findViewById(R.id.pin_input);
        findViewById(R.id.pin_ok).setOnClickListener(v -> checkPin(input.getText().toString()));
    }

    @Override
    protected void updateContent() {
        pinAdapter = new PinAdapter(this);
        FingerprintManagerCompat fpm = FingerprintManagerCompat.from(this);
        // A fingerprint is offered only when the user turned it on, a PIN is set, the device has a
        // sensor and at least one finger is enrolled; otherwise only the PIN is asked for.
        if (pinAdapter.isFingerprintEnabled() && fpm.isHardwareDetected() && fpm.hasEnrolledFingerprints()) {
            error.setText(R.string.pin_fingerprint);
            fingerprintCancel = new CancellationSignal();
            // No crypto object is used; the signal kept in fingerprintCancel lets onDestroy stop
            // the scan.
            fpm.authenticate(null, 0, fingerprintCancel, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    unlock();
                }
            }, null);
        }
    }

    private void checkPin(String pin) {
        // Ignores presses that come before updateContent has built the adapter.
        if (pinAdapter == null) return;
        input.setText("");
        if (pinAdapter.verifyPIN(pin))
            unlock();
        else
            error.setText(getString(R.string.pin_wrong, pinAdapter.getTriesCount()));
    }

    private void unlock() {
        UILog.i(TAG, "unlocked");
        // This is the flag LockableActivity reads in isAppLocked, so clearing it stops screens
        // from asking again.
        getSharedPreferences("ssprefs", Context.MODE_PRIVATE).edit().putBoolean("app_is_locked", false).apply();
        if (getIntent().getBooleanExtra("call_is_incoming", false)) {
            // Copies the lock intent with all its extras so the call screen gets the same call
            // data; setFlags then replaces the copied flags instead of adding to them.
            Intent call = new Intent(getIntent());
            call.setClass(this, CallScreenActivity.class);
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(call);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Stays locked: the app goes to the background instead
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Stops a running fingerprint scan so its callback cannot unlock after the screen is gone.
        if (fingerprintCancel != null) fingerprintCancel.cancel();
        super.onDestroy();
    }

    @Override
    public KryptCoreService getPinCore() {
        return service;
    }

    @Override
    public void setPinAction(int action) {
        pinAction = action;
    }

    @Override
    public int getPinAction() {
        return pinAction;
    }
}
