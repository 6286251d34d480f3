package com.obtenex.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.UILog;
import com.pelravex.core.CallActionsReceiver;

/**
 * A dialled call waiting for the callee: hang up is the only action. Once the callee accepts, the
 * in-call screen follows.
 */
public class OutgoingCallFragment extends CallerFragment implements CallActionsReceiver.OnCallActionsListener {

    private static final String TAG = "OutgoingCallFragment";
    private final CallActionsReceiver receiver = new CallActionsReceiver(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflate(inflater, container, R.layout.fragment_call_pending);
        ((TextView) view.findViewById(R.id.status)).setText(R.string.call_outgoing);
        view.findViewById(R.id.call_accept).setVisibility(View.GONE);

        view.findViewById(R.id.call_decline).setOnClickListener(v -> {
            UILog.i(TAG, "hang up");
            screen.declineCall();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver.register(requireContext());
        // A call that started while this screen was paused (its 302 unheard) is shown as running too.
        if (App.getInstance().getCore().isCallSpeaking()) onConferenceStarted();
    }

    @Override
    public void onPause() {
        receiver.unregister(requireContext());
        super.onPause();
    }

    @Override
    public void onConferenceStarted() {
        screen.onShowFragment("CALL_FRAG", new Bundle(getArguments()), 105);
    }
}
