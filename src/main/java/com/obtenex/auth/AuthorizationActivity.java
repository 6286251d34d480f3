/*
 * Posts Login or CreateAccount on the EventBus with the typed credentials and waits for the core's
 * answer as a local broadcast on "krypt.core.authentication". The receiver stays registered from
 * onCreate to onDestroy, so an answer that arrives while the screen is paused is still handled. An
 * error answer writes data1 into the error view, and an authorized answer opens MainActivity and
 * finishes this screen so back does not return to it.
 */
package com.obtenex.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtenex.MainActivity;
import com.obtenex.R;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.UILog;
import com.pelravex.core.KryptCoreMessage;
import com.pelravex.core.action.CreateAccount;
import com.pelravex.core.action.Login;

import org.greenrobot.eventbus.EventBus;

/**
 * Sign-in: creates an account or logs in with login and password; the core answers with an error
 * (102) or authorized (103).
 */
public class AuthorizationActivity extends AppCompatActivity {
    private static final String TAG = "AuthorizationActivity";

    private EditText loginView;
    private EditText passwordView;
    private TextView errorView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAuthEvent(KryptCoreMessage.event(intent), KryptCoreMessage.data1(intent));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);

        loginView = findViewById(R.id.auth_login);
        passwordView = findViewById(R.id.auth_password);
        errorView = findViewById(R.id.auth_error);

        findViewById(R.id.auth_sign_in).setOnClickListener(v -> {
            UILog.i(TAG, "login");
            // The previous error is cleared before each attempt so a stale message never sits next
            // to a new answer.
            errorView.setText("");
            EventBus.getDefault().post(new Login(login(), password()));
        });
        findViewById(R.id.auth_create).setOnClickListener(v -> {
            UILog.i(TAG, "create account");
            errorView.setText("");
            EventBus.getDefault().post(new CreateAccount(login(), password()));
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("krypt.core.authentication"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private String login() {
        // Only the login is trimmed; the password is sent exactly as typed, spaces included.
        return loginView.getText().toString().trim();
    }

    private String password() {
        return passwordView.getText().toString();
    }

    private void onAuthEvent(int event, String text) {
        UILog.i(TAG, "onAuthEvent(), " + event);
        switch (event) {
            case 102:
                // data1 carries the message text shown to the user.
                errorView.setText(text);
                break;
            case 103:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                // Other codes on this action are ignored.
                break;
        }
    }
}
