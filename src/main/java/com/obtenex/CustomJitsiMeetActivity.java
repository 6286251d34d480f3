/*
 * Conference screen built on the Jitsi Meet SDK activity. customLaunch starts it with conference
 * options. A CallActionsReceiver is registered between onStart and onStop. Closing it by any
 * route, including when the conference is hidden, posts a DeclineCall on the default EventBus. The
 * other SDK callbacks have empty bodies.
 */
package com.obtenex;

import android.content.Context;
import android.content.Intent;

import com.pelravex.core.CallActionsReceiver;
import com.pelravex.core.action.DeclineCall;
import com.obtenex.utilities.UILog;

import org.greenrobot.eventbus.EventBus;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;

public class CustomJitsiMeetActivity extends JitsiMeetActivity implements CallActionsReceiver.OnCallActionsListener {
    protected static final String TAG = "CustomJitsiMeetActivity";

    private CallActionsReceiver receiver = new CallActionsReceiver(this);

    public static void customLaunch(Context context, JitsiMeetConferenceOptions options){
        Intent intent = new Intent(context, CustomJitsiMeetActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("org.jitsi.meet.CONFERENCE");
        intent.putExtra("JitsiMeetConferenceOptions", options);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        // The post happens on every finish, whichever path triggers it, so subscribers receive
        // DeclineCall whenever the conference screen closes.
        super.finish();

        EventBus.getDefault().post(new DeclineCall());
        UILog.i(TAG, "DeclineCall");
    }

    @Override
    protected void onStart() {
        // Registered on start and unregistered on stop, so call actions arriving while paused are
        // still received.
        receiver.register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        receiver.unregister(this);
        super.onStop();
    }

    @Override
    public void onAudioRouteChanged(int newAudioRoute) {

    }

    @Override
    public void onConferenceResumed() {

    }

    @Override
    public void onConferenceStarted() {

    }

    @Override
    public void onConferenceSuspended() {

    }

    @Override
    public void onShowMessage(String message) {

    }

    @Override
    public void onUpdateConference() {

    }

    @Override
    public void onHideConference() {
        UILog.i(TAG, "onHideConference()");

        // Goes through finish so the DeclineCall post there also happens when the conference is
        // hidden.
        finish();
    }
}
