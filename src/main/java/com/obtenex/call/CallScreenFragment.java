/*
 * Builds the running-call view and forwards each button to the host's call controls in `screen`,
 * reading their state back in updateContent(). The timer base is kept in the "ssprefs"
 * preferences. saveChronometerValue() stores it and a new view reads it back, so the duration
 * continues across a recreated screen; with no saved value the count starts from now.
 */
package com.obtenex.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ToggleButton;

import com.obtenex.R;
import com.obtenex.utilities.UILog;

/**
 * The running call: duration, mute, speaker, bluetooth headset mark, participants drawer, add to
 * the conference, chat and hang up. The duration goes on from "conference_clock" when it was saved.
 */
public class CallScreenFragment extends CallerFragment {

    private static final String TAG = "CallScreenFragment";

    private SharedPreferences sPrefs;
    private Chronometer chronometer;
    private ToggleButton mute, speaker;
    private View bluetooth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflate(inflater, container, R.layout.fragment_call_screen);
        sPrefs = requireContext().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

        chronometer = view.findViewById(R.id.call_chronometer);
        // The base is an elapsedRealtime() value, so a saved base stays meaningful only until the
        // device reboots.
        chronometer.setBase(sPrefs.getLong("conference_clock", SystemClock.elapsedRealtime()));
        chronometer.start();

        mute = view.findViewById(R.id.call_mute);
        // The listener reads isChecked after the toggle has flipped, so the new state is what gets
        // passed on.
        mute.setOnClickListener(v -> screen.muteCall(mute.isChecked()));
        speaker = view.findViewById(R.id.call_speaker);
        speaker.setOnClickListener(v -> screen.toggleSpeaker(speaker.isChecked()));
        bluetooth = view.findViewById(R.id.call_bluetooth);

        view.findViewById(R.id.call_drawer).setOnClickListener(v -> screen.toggleDrawer());
        view.findViewById(R.id.call_add).setOnClickListener(v -> screen.addToConference());
        view.findViewById(R.id.call_chat).setOnClickListener(v -> screen.startChat());
        view.findViewById(R.id.call_hang_up).setOnClickListener(v -> {
            UILog.i(TAG, "hang up");
            screen.declineCall();
        });

        // The call head shown when the screen is left needs the overlay permission.
        ((CallScreenActivity) requireActivity()).checkWindowPermission();
        // Runs only after every view is found, because updateContent() sets each of them from the
        // call state.
        updateContent();
        return view;
    }

    public void updateContent() {
        mute.setChecked(screen.isMicrophoneMuted());
        speaker.setChecked(screen.isSpeakerOn());
        bluetooth.setVisibility(screen.isBluetoothOn() ? View.VISIBLE : View.GONE);
        screen.updateDrawer();
    }

    public void saveChronometerValue() {
        // The base, not the elapsed time, is stored so the reader can pass it straight to setBase;
        // apply() writes it asynchronously.
        sPrefs.edit().putLong("conference_clock", chronometer.getBase()).apply();
    }

    public void stopCallChronometer() {
        // Stopping only freezes the display and leaves the base unchanged, so a later start
        // continues counting from it.
        chronometer.stop();
    }
}
