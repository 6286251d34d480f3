/*
 * Receives core broadcasts on the "krypt.core.call" action through LocalActionsReceiver and turns
 * each event code into one listener call. Every listener method defaults to doing nothing, so a
 * screen implements only the events it needs. Codes the switch does not match, such as 301,
 * produce no call.
 */
package com.pelravex.core;

import android.content.Context;
import android.content.Intent;

/**
 * Hears "krypt.core.call": 300 participants changed, 302 conference started, 303 ended, 304
 * suspended, 305 resumed, 400 audio route (data0), 102 an error text (data1).
 */
public class CallActionsReceiver extends LocalActionsReceiver {
    public static final String ACTION = "krypt.core.call";

    public interface OnCallActionsListener {
        default void onAudioRouteChanged(int newAudioRoute) {}

        default void onConferenceResumed() {}

        default void onConferenceStarted() {}

        default void onConferenceSuspended() {}

        default void onShowMessage(String message) {}

        default void onUpdateConference() {}

        default void onHideConference() {}
    }

    private final OnCallActionsListener listener;

    public CallActionsReceiver(OnCallActionsListener listener) {
        super(ACTION);
        this.listener = listener;
    }

    @Override
    public void register(Context context) {
        // A second register would deliver each event twice, so the old one is dropped first.
        unregister(context);
        super.register(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two codes that carry data read it: 400 passes data0 as the new route, and 102
        // passes the text in data1.
        switch (KryptCoreMessage.event(intent)) {
            case 300:
                listener.onUpdateConference();
                break;
            case 302:
                listener.onConferenceStarted();
                break;
            case 303:
                // Code 303, the end of the conference, is delivered as onHideConference.
                listener.onHideConference();
                break;
            case 304:
                listener.onConferenceSuspended();
                break;
            case 305:
                listener.onConferenceResumed();
                break;
            case 400:
                listener.onAudioRouteChanged(KryptCoreMessage.data0(intent));
                break;
            case 102:
                listener.onShowMessage(KryptCoreMessage.data1(intent));
                break;
        }
    }
}
