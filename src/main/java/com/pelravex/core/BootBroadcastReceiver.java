package com.pelravex.core;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.obtenex.MainService;

/**
 * Launches the core after boot; MainService completes the wakeful intent on LAUNCH.
 */
public class BootBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Log.d("-- boot completed");
        startWakefulService(context, new Intent(context, MainService.class).setAction(KryptCoreService.LAUNCH));
    }
}
