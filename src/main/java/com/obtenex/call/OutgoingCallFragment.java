package com.obtenex.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.utilities.UILog;

/**
 * A dialled call waiting for the callee: hang up is the only action.
 */
public class OutgoingCallFragment extends CallerFragment {

    private static final String TAG = "OutgoingCallFragment";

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
}
