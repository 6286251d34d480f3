package com.obtenex.contacts.browser;

import com.pelravex.core.action.Dial;
import com.obtenex.R;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;

/**
 * Picks one or more contacts and calls them, or adds them to the running conference.
 */
public class CallBrowserActivity extends ChatBrowserActivity {

    private static final String TAG = "CallBrowserActivity";

    @Override
    protected int getFabIcon() {
        return R.drawable.ic_fluent_call_add_24_filled;
    }

    @Override
    protected void onUsersPicked(String[] users) {
        if (service.isCallRunning()) {
            // the core invites them into the conference that is running
            UILog.i(TAG, "add to conference, " + users.length);
            EventBus.getDefault().post(new Dial(users, ""));
        } else {
            ContactIntentAdapter.dial(this, Utilities.convertStringArrayToCommaSeparatedString(users), 0);
        }
    }
}
