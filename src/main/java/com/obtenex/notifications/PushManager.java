/*
 * Keeps the push token in memory and in private shared preferences, tagged with the app's version
 * code. The constructor restores the saved token and returns an empty string if none was saved or
 * if it was saved under a different version code. After an app update, the next token passed to
 * storeToken is therefore written again.
 */
package com.obtenex.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtenex.BuildConfig;
import com.pelravex.core.Log;

public class PushManager {

    private final Context mContext;
    private static final String PROPERTY_REG_ID = "FB_TOKEN";
    private static final String PROPERTY_APP_VERSION = "VERSION";
    private static final int APP_VERSION = BuildConfig.VERSION_CODE;

    private String mToken;

    public PushManager(Context context) {
        mContext = context;
        mToken = restoreToken();
    }

    public void storeToken(String token) {
        Log.d("-- storeToken");
        // A null token is ignored, and a token equal to the current one is not rewritten.
        if (token != null) {
            if (!mToken.equals(token)) {
                mToken = token;
                // The version code is saved with the token so that restoreToken can detect a token
                // from an earlier build.
                getPreferences(mContext).edit()
                        .putString(PROPERTY_REG_ID, mToken)
                        .putInt(PROPERTY_APP_VERSION, APP_VERSION).apply();
            }
        }
    }

    public String getToken() {
        return mToken;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
    }
    private String restoreToken() {
        final SharedPreferences prefs = getPreferences(mContext);
        String token = prefs.getString(PROPERTY_REG_ID, "");
        if (token.length() == 0) {
            Log.d("-- getRegistrationId(): id not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default makes a token saved without a version count as old.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != APP_VERSION) {
            Log.d("-- getRegistrationId(): old version");
            return "";
        }
        return token;
    }
}
