package com.pelravex.core;

import android.content.Context;
import android.media.AudioManager;

/**
 * The call's audio route over AudioManager: speakerphone, microphone mute and the Bluetooth
 * headset (whose SCO link BluetoothManager opens).
 */
public class VoiceManager {
    private final AudioManager mAudioManager;

    VoiceManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSpeakerphone(boolean on) {
        Log.d("-- setSpeakerphone: ", on);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void setMicrophoneMute(boolean mute) {
        Log.d("-- setMicrophoneMute: ", mute);
        mAudioManager.setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        return mAudioManager.isMicrophoneMute();
    }

    public void setBluetooth(boolean on) {
        Log.d("-- setBluetooth: ", on);
        // The headset takes the call audio from the speaker; without it the earpiece has it back.
        if (on) mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setBluetoothScoOn(on);
    }
}
