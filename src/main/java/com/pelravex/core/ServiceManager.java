/*
 * Sends LAUNCH to MainService to start it, and binds or unbinds screens with BIND_AUTO_CREATE,
 * which can create the service without LAUNCH.
 */
package com.pelravex.core;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.obtenex.App;
import com.obtenex.MainService;

/**
 * Starts MainService with LAUNCH (which initializes the core) and binds screens to it.
 */
public class ServiceManager {
    /**
     * Set by startService and never cleared, so it records a start request by this instance, not a
     * running service.
     */
    private boolean started = false;

    public void startService() {
        Log.d("-- ServiceManager.startService()");
        App app = App.getInstance();
        app.startService(new Intent(app, MainService.class).setAction(KryptCoreService.LAUNCH));
        started = true;
    }

    public boolean isServiceStarted() {
        return started;
    }

    public void bindService(ServiceConnection connection) {
        App app = App.getInstance();
        app.bindService(new Intent(app, MainService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(ServiceConnection connection) {
        App.getInstance().unbindService(connection);
    }
}
