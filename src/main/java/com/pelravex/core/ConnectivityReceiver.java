/*
 * Handles connectivity broadcasts by asking ConnectivityManager for the active network instead of
 * reading the intent. A connected network reports its type and roaming flag and then onConnected;
 * no network, or one not connected, reports onDisconnected. The constructor does not register the
 * receiver, so the caller must register it for the broadcast.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns CONNECTIVITY_ACTION into connected (with the network's type and roaming) or disconnected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    public interface Callback {
        void onConnectionTypeChanged(int type, boolean roaming);
        void onDisconnected();
        void onConnected();
    }

    private final ConnectivityManager mConnectivityManager;
    private final Callback mCallback;

    public ConnectivityReceiver(Context context, Callback callback) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            Log.d("-- network connected, type: ", info.getType());
            // Type and roaming are sent before onConnected, so the callback already knows the
            // network when it hears of the connection.
            mCallback.onConnectionTypeChanged(info.getType(), info.isRoaming());
            mCallback.onConnected();
        } else {
            Log.d("-- network disconnected");
            mCallback.onDisconnected();
        }
    }
}
