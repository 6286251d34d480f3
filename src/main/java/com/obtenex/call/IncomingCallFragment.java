/*
 * The ringing screen for an incoming call, built on CallerFragment's name and avatar header with
 * the pending-call layout.
 */
package com.obtenex.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.utilities.UILog;

/**
 * A ringing incoming call: accept (the in-call screen follows) or decline.
 */
public class IncomingCallFragment extends CallerFragment {

    private static final String TAG = "IncomingCallFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // CallerFragment.inflate fills in the name and avatar; only the status text and buttons
        // are set here.
        View view = inflate(inflater, container, R.layout.fragment_call_pending);
        ((TextView) view.findViewById(R.id.status)).setText(R.string.call_incoming);

        view.findViewById(R.id.call_accept).setOnClickListener(v -> {
            UILog.i(TAG, "accept");
            screen.acceptCall();
            // The accept is sent before switching, and the in-call fragment gets a copy of these
            // arguments so it shows the same caller extras.
            screen.onShowFragment("CALL_FRAG", new Bundle(getArguments()), 105);
        });
        view.findViewById(R.id.call_decline).setOnClickListener(v -> {
            UILog.i(TAG, "decline");
            // Decline only tells the screen; any change of fragment is left to the host.
            screen.declineCall();
        });
        return view;
    }
}
