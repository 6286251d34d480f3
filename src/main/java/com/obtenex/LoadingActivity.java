/*
 * Splash screen that waits for the READ_PHONE_STATE permission, then starts and binds the main
 * service through the shared ServiceManager. When the core posts OnCoreInitialized on the
 * EventBus, it forwards the launch intent to the login, share or main screen and finishes. State
 * passes from init() to the ServiceConnection, which fills service and registers the
 * LoadingActionsReceiver, and then to onCoreInitialized, which reads service. onDestroy undoes the
 * receiver, the EventBus registration and the binding.
 */
package com.obtenex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pelravex.core.LoadingActionsReceiver;
import com.pelravex.core.ServiceManager;
import com.pelravex.core.action.OnCoreInitialized;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadingActivity extends AppCompatActivity implements LoadingActionsReceiver.OnLoadingActionsListener {
    private static final String TAG = "LoadingActivity";
    private static final int PERMISSION_ID = 210;

    private LoadingActionsReceiver receiver = new LoadingActionsReceiver(this);

    private ServiceManager serviceManager;
    private MainService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_splash);

        TextView loadingMessage = findViewById(R.id.loading_message);
        ImageView loadingLogo = findViewById(R.id.loading_logo);
        Utilities.startAnimation(this, loadingLogo, false, true);
        Utilities.startAnimationResource(this, loadingMessage, R.anim.alpha_popup);

        // EventBus does not replay ordinary events to later subscribers, so registering before
        // init() starts the service keeps an early OnCoreInitialized from being lost.
        EventBus.getDefault().register(this);

        init();
    }

    @Override
    public void onDestroy() {
        receiver.unregister(this);
        EventBus.getDefault().unregister(this);

        // serviceManager is set only after the permission was granted, so without it no binding
        // was made and there is nothing to release.
        if (serviceManager != null) {
            serviceManager.unbindService(connection);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreInitialized(OnCoreInitialized event) {
        UILog.i(TAG, "onCoreInitialized()");
        Intent intent;
        // service is null when the binding has not connected yet or was lost; the activity then
        // finishes without opening any screen.
        if (service != null) {
            String currentAccount = service.getLogin();
            Intent receivedIntent = getIntent();
            // An empty login goes to AuthorizationActivity. Otherwise an ACTION_SEND launch, such
            // as sharing text from another app, goes to ShareActivity, and anything else goes to
            // MainActivity.
            if (!currentAccount.isEmpty()) {
                if (Intent.ACTION_SEND.equals(receivedIntent.getAction())) {
                    intent = new Intent(this, ShareActivity.class);
                } else {
                    intent = new Intent(this, MainActivity.class);
                }
            } else {
                intent = new Intent(this, AuthorizationActivity.class);
            }
            // The launch intent's action, type and extras are copied so the next screen receives
            // the same payload this activity was started with.
            intent.setAction(receivedIntent.getAction());
            intent.setType(receivedIntent.getType());

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
        } else {
            UILog.i(TAG, "onCoreInitialized(), service is not connected!");
        }
        finish();
    }

    @Override
    public void onShowMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void init() {
        UILog.i(TAG, "init()");
        // Without the permission nothing is started. The system dialog's answer comes back in
        // onRequestPermissionsResult, which calls init() again when the permission is granted.
        boolean hasPhonePermission = PermissionUtils.hasPermissions(this, android.Manifest.permission.READ_PHONE_STATE);
        if (hasPhonePermission) {
            serviceManager = App.getServiceManager();
            serviceManager.startService();
            serviceManager.bindService(connection);
        } else {
            UILog.i(TAG, "init(), request READ_PHONE_STATE permission");
            PermissionUtils.requestPermissions(this, getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.rp_phone), PERMISSION_ID, android.Manifest.permission.READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ID) {
            // An empty result array, which Android delivers when the request is interrupted,
            // matches neither branch and leaves the splash screen open.
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    finish();
                }
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            UILog.i(TAG, "onServiceConnected()");

            // The cast works only for the binder that MainService returns in this process. The
            // receiver is registered only after this point, so onShowMessage toasts can appear
            // only once the service is bound.
            service = ((MainService.LocalBinder) serviceBinder).getService();
            receiver.register(LoadingActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };
}
