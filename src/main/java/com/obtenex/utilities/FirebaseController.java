package com.obtenex.utilities;

import android.content.Context;

/**
 * Analytics events. No analytics library is part of the app, so each event goes to the UI log.
 */
public class FirebaseController {
    private static final String TAG = "FirebaseController";

    public static void logEvent(Context context, String event) {
        UILog.i(TAG, "event: ", event);
    }
}
