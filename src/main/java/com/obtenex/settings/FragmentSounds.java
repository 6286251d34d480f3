/*
 * Shows the titles of the current notification and incoming-call sounds held in UserSettings.
 * Tapping a row opens the system ringtone picker, with the ringtone type as the request code. A
 * picked URI is passed to the matching MainInterface setter, and the titles are then read again. A
 * separate checkbox stores message vibration in "ssprefs", where it defaults to on.
 */
package com.obtenex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.settings.security.ILock;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UserSettings;

/**
 * SOUND_CONTROLS_FRAG: message notification and incoming-call sounds, vibration on messages.
 */
public class FragmentSounds extends SettingsPage {
    private static final String TAG = "FragmentSounds";

    private TextView notificationValue, callValue;

    @Override
    protected int getTitle() {
        return R.string.settings_sounds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sound_controls, container, false);
        notificationValue = v.findViewById(R.id.sound_notification_value);
        callValue = v.findViewById(R.id.sound_call_value);
        showSounds();
        v.findViewById(R.id.sound_notification_row).setOnClickListener(view ->
                pickSound(RingtoneManager.TYPE_NOTIFICATION, UserSettings.getInstance().notificationSound));
        v.findViewById(R.id.sound_call_row).setOnClickListener(view ->
                pickSound(RingtoneManager.TYPE_RINGTONE, UserSettings.getInstance().incomingCallSound));

        SharedPreferences sPrefs = inflater.getContext().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        CheckBox vibration = v.findViewById(R.id.sound_vibration);
        // An unset preference counts as vibration on.
        vibration.setChecked(sPrefs.getBoolean("msgNotifVibr", true));
        vibration.setOnCheckedChangeListener((b, checked) -> sPrefs.edit().putBoolean("msgNotifVibr", checked).apply());
        return v;
    }

    private void showSounds() {
        notificationValue.setText(soundTitle(UserSettings.getInstance().notificationSound));
        callValue.setText(soundTitle(UserSettings.getInstance().incomingCallSound));
    }

    private String soundTitle(String uri) {
        // If no ringtone can be resolved for the URI, the raw URI string is shown instead.
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
        return ringtone != null ? ringtone.getTitle(getContext()) : uri;
    }

    // The request code is the ringtone type
    private void pickSound(int type, String current) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        // Using the type as the request code lets onActivityResult tell a notification pick from a
        // call-sound pick without storing any extra state.
        startActivityForResult(((ILock) requireActivity()).setSkipPin(intent), type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri == null) return;
        UILog.i(TAG, "sound picked, " + requestCode + ": " + uri);
        // The request code decides which setter receives the URI; other codes are logged but not
        // applied.
        if (requestCode == RingtoneManager.TYPE_NOTIFICATION)
            iMain.setNotificationSound(uri.toString());
        else if (requestCode == RingtoneManager.TYPE_RINGTONE)
            iMain.setIncomingCallSound(uri.toString());
        // Titles are read again from UserSettings after the setter call.
        showSounds();
    }
}
