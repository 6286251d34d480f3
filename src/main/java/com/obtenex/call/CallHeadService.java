/*
 * Shows a small non-focusable window in the top end corner over other apps, filled with the caller
 * name, avatar and color from the start intent, and keeps it until the call ends. The first start
 * that shows the head also registers the CallActionsReceiver. Its onHideConference callback stops
 * the service, and onDestroy unregisters the receiver and removes the view. Tapping the head
 * starts CallScreenActivity as an accepted call with the same caller.
 */
package com.obtenex.call;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;
import com.obtenex.utilities.UILog;
import com.pelravex.core.CallActionsReceiver;

/**
 * A floating head over other apps while a call runs without its screen; a tap returns to the call
 * and the head goes when the call ends.
 */
public class CallHeadService extends Service implements CallActionsReceiver.OnCallActionsListener {

    private static final String TAG = "CallHeadService";

    private final CallActionsReceiver receiver = new CallActionsReceiver(this);
    private WindowManager windowManager;
    private View head;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so null is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UILog.i(TAG, "onStartCommand()");
        // Without the overlay permission there is no head to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
        } else if (head == null && intent != null) {
            showHead(intent);
            receiver.register(this);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void showHead(Intent intent) {
        // Inflated without a parent because WindowManager.addView supplies the window it lives in.
        head = LayoutInflater.from(this).inflate(R.layout.call_head, null);
        ((TextView) head.findViewById(R.id.view_name)).setText(intent.getStringExtra("caller_name"));
        ContactColorizer.setAvatar(head.findViewById(R.id.view_avatar),
                intent.getStringExtra("caller_avatar"), intent.getIntExtra("contact_color", 0));

        String caller = intent.getStringExtra("caller_username");
        head.setOnClickListener(v -> {
            UILog.i(TAG, "back to the call");
            Intent call = new Intent(this, CallScreenActivity.class);
            call.setAction("action_call");
            // NEW_TASK is required to start an activity from a service, and SINGLE_TOP reuses the
            // call screen when it is already on top.
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            call.putExtra("caller_username", caller);
            call.putExtra("call_is_accepted", true);
            startActivity(call);
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(head, params);
    }

    @Override
    public void onHideConference() {
        UILog.i(TAG, "call ended");
        stopSelf();
    }

    @Override
    public void onDestroy() {
        receiver.unregister(this);
        // The view exists only if showHead ran; when the permission check stopped the service
        // there is nothing to remove.
        if (head != null) windowManager.removeView(head);
        super.onDestroy();
    }
}
