/*
 * Binds each screen to MainService for its whole lifetime through the app's service manager.
 * onCreate binds, and the connection stores the binder's service and calls onServiceBound(), which
 * by default runs updateContent(). onDestroy unbinds and clears the reference, so subclasses must
 * expect `service` to be null before the bind, after a disconnect and after destroy.
 */
package com.obtenex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.UILog;

/**
 * A screen bound to MainService: once bound, `service` is set and updateContent() runs.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    public MainService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            UILog.i(TAG, "onServiceConnected(), " + getClass().getSimpleName());
            // The cast holds only while MainService hands out its LocalBinder, and the field is
            // set before onServiceBound() so updateContent() can read it.
            service = ((MainService.LocalBinder) binder).getService();
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        App.getServiceManager().bindService(connection);
    }

    @Override
    protected void onDestroy() {
        App.getServiceManager().unbindService(connection);
        service = null;
        super.onDestroy();
    }

    protected void onServiceBound() {
        updateContent();
    }

    /**
     * Fills the screen from the core; runs once the service is bound.
     */
    protected void updateContent() {
    }
}
