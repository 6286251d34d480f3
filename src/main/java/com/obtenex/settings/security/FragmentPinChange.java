/*
 * Walks the user through the host's pending PIN action on the shared PIN screen. The action is
 * read once through PinAdapter when the view is created, and it picks the first step: set starts
 * at the new PIN, and every other action starts by checking the old one. Each OK press goes to
 * onPinEntered, which checks the input for the current step and then either moves on with setStep
 * or finishes with done(). The first entry of a new PIN waits in newPin until the repeat is
 * checked against it.
 */
package com.obtenex.settings.security;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenex.R;
import com.obtenex.settings.SettingsPage;
import com.obtenex.utilities.UILog;

/**
 * PIN_CHANGE_FRAG: runs the host's pending PIN action: 2 set, 1 turn off (old PIN asked),
 * 4 change (old PIN, then the new one twice).
 */
public class FragmentPinChange extends SettingsPage {
    private static final String TAG = "FragmentPinChange";
    private static final int STEP_OLD = 0, STEP_NEW = 1, STEP_REPEAT = 2;

    private PinAdapter pinAdapter;
    private int action, step;
    private String newPin;
    private TextView title, error;
    private EditText input;

    @Override
    protected int getTitle() {
        return R.string.settings_menu_security;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IPin, or this cast throws; the adapter reaches both the
        // core and the pending action through it.
        pinAdapter = new PinAdapter((IPin) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pin_screen, container, false);
        title = v.findViewById(R.id.pin_title);
        error = v.findViewById(R.id.pin_error);
        input = v.findViewById(R.id.pin_input);
        v.findViewById(R.id.pin_ok).setOnClickListener(view -> onPinEntered(input.getText().toString()));
        action = pinAdapter.getPINAction();
        UILog.i(TAG, "action " + action);
        // Action 2 (ACTION_SET) goes straight to STEP_NEW; 1, or any other value, asks for the old
        // PIN first.
        setStep(action == PinAdapter.ACTION_SET ? STEP_NEW : STEP_OLD);
        return v;
    }

    private void setStep(int step) {
        this.step = step;
        input.setText("");
        if (step == STEP_OLD) title.setText(R.string.pin_enter_old);
        else if (step == STEP_NEW) title.setText(getString(R.string.pin_enter_new, pinAdapter.getMinSize(), pinAdapter.getMaxSize()));
        else title.setText(R.string.pin_repeat);
    }

    private void onPinEntered(String pin) {
        error.setText("");
        if (step == STEP_OLD) {
            if (!pinAdapter.verifyPIN(pin)) {
                input.setText("");
                error.setText(getString(R.string.pin_wrong, pinAdapter.getTriesCount()));
            } else if (action == PinAdapter.ACTION_TURN_OFF) {
                pinAdapter.clearPIN();
                done(R.string.pin_turned_off);
            } else {
                setStep(STEP_NEW);
            }
        } else if (step == STEP_NEW) {
            // The length limits come from the core; with a minimum of 4 and a maximum of 8, "123"
            // is rejected here and the step stays at STEP_NEW.
            if (pin.length() < pinAdapter.getMinSize() || pin.length() > pinAdapter.getMaxSize()) {
                error.setText(getString(R.string.pin_length, pinAdapter.getMinSize(), pinAdapter.getMaxSize()));
                input.setText("");
                return;
            }
            newPin = pin;
            setStep(STEP_REPEAT);
        } else if (!pin.equals(newPin)) {
            // A repeat that differs drops the first entry, so the new PIN has to be typed twice
            // again.
            setStep(STEP_NEW);
            error.setText(R.string.pin_mismatch);
        } else if (pinAdapter.setPIN(pin)) {
            done(R.string.pin_saved);
        } else {
            setStep(STEP_NEW);
            error.setText(getString(R.string.pin_length, pinAdapter.getMinSize(), pinAdapter.getMaxSize()));
        }
    }

    private void done(int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        // The toast is queued first, then the screen is left through the activity's back handling.
        requireActivity().onBackPressed();
    }
}
