/*
 * The host contract the call fragments cast their activity to: navigation between call fragments,
 * call control, audio state and contact lookup for display.
 */
package com.obtenex.call;

import android.os.Bundle;

import com.pelravex.core.ConferenceUser;
import com.pelravex.core.Contact;

/**
 * What the call fragments ask of the call screen.
 */
public interface ICallScreen {
    boolean isCoreConnected();

    void onShowFragment(String fragmentTag);

    /**
     * IncomingCallFragment calls this with "CALL_FRAG", a copy of its own arguments and 105.
     */
    void onShowFragment(String fragTag, Bundle fragmentArgs, int transitionSlideAnimation);

    void updateDrawer();

    void toggleDrawer();

    ConferenceUser[] getCallParticipants();

    void acceptCall();

    void declineCall();

    void muteCall(boolean mute);

    void toggleSpeaker(boolean useSpeaker);

    boolean isMicrophoneMuted();

    boolean isBluetoothOn();

    boolean isSpeakerOn();

    void addToConference();

    void startVideoChat();

    void startChat();

    /**
     * A null result makes CallerFragment show the login itself.
     */
    Contact getContact(String callerUserName);

    int getAvatarColorFilter(String name);
}
