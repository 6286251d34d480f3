package com.obtenex.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.pelravex.core.CallActionsReceiver;
import com.pelravex.core.ConferenceUser;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.action.AcceptCall;
import com.pelravex.core.action.DeclineCall;
import com.obtenex.App;
import com.obtenex.CustomJitsiMeetActivity;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactCallAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.contacts.browser.CallBrowserActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

/**
 * A call screen to manage incoming and outgoing calls
 */
public class CallScreenActivity extends LockableActivity implements CallActionsReceiver.OnCallActionsListener,
        ICallScreen, IContactBaseAdapter {

    private final static String TAG = "CallScreenActivity";
    /**
     * Built in the constructor, registered in onResume and updateContent, and unregistered in
     * onPause, so its call-action callbacks reach this activity only between those calls.
     */
    private CallActionsReceiver receiver;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * A null callerUsername makes updateContent clear the stored clock and finish; a null or empty
     * room makes onConferenceStarted show the unavailable toast and finish.
     */
    @Nullable
    private String callerUsername, room;
    private boolean isVideoCall;
    /**
     * Defaults to 0 when the intent has no extra_chat_id; it is only forwarded to the shown
     * fragment through its arguments bundle.
     */
    private int chatId;
    /**
     * isCallAccepted decides what back press does (keep the call in the head service or decline
     * it) and, with isCallManuallyDeclined, whether onHideConference posts a missed-call
     * notification.
     */
    private boolean isCallAccepted = false, isCallIncoming, isCallManuallyDeclined = false;
    /**
     * Created on the first suspension and reused afterwards, so repeated suspensions show one
     * indefinite snackbar.
     */
    private Snackbar statusDialog;
    /**
     * Both are overwritten in updateContent by intent extras and become null when those extras are
     * absent.
     */
    private String avatarPath = "", chatImage = "";

    /**
     * Creating the receiver here means onPause always has an object to unregister, even if
     * onResume skipped registration.
     */
    public CallScreenActivity() {
        receiver = new CallActionsReceiver(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_screen);

        navigationView = findViewById(R.id.right_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Locked closed so the participants drawer cannot be swiped open; toggleDrawer opens and
        // closes it by code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        // These flags let the call screen show above the lock screen and wake the display, so an
        // incoming call is visible on a locked device.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        FirebaseController.logEvent(this, "have_a_call");
    }

    @Override
    public void onResume() {
        super.onResume();
        UILog.i(TAG, "onResume()");
        if (isCoreAvailable()) {
            receiver.register(this);

            ConferenceUser[] users = getCallParticipants();

            // No participants left means the call ended while the screen was away, so
            // onHideConference plays the end beep, may post a missed-call notification, and
            // finishes.
            if (users.length < 1) {
                onHideConference();
            } else
                if (service.isCallRunning() && !isCallAccepted) {
                    isCallAccepted = true;
                    onConferenceStarted();
                }
        }
    }

    @Override
    public void onPause() {
        UILog.i(TAG, "onPause()");
        receiver.unregister(this);
        setSkipPin();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes both volume keys, so pressing them on this screen gets no
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            UILog.i(TAG, "on key volume pressed");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        UILog.i(TAG, "onBackPressed()");
        FragmentManager manager = getSupportFragmentManager();

        Fragment fragment;

        // Every shown fragment is added to the back stack, so more than two entries means
        // something sits above the call fragments and only it is popped; otherwise the screen is
        // left, an accepted call continuing in the floating head service with its chronometer
        // value saved, an unaccepted one being declined.
        if (manager.getBackStackEntryCount() > 2) {
            manager.popBackStack();
        } else {
            if (isCallAccepted) {
                fragment = manager.findFragmentByTag("CALL_FRAG");
                if (fragment != null)
                    ((CallScreenFragment) fragment).saveChronometerValue();

                startCallHeadService();
            } else
                declineCall();

            finish();
        }
    }

    @Override
    public void updateContent() {
        Intent intent = getIntent();
        callerUsername = intent.getStringExtra("caller_username");
        UILog.i(TAG, "initUI(), callerUsername: " + callerUsername);
        // Defaults are chosen for a missing extra: not accepted, incoming, chat id 0, and not a
        // video call.
        isCallAccepted = intent.getBooleanExtra("call_is_accepted", false);
        UILog.i(TAG, "initUI(), isCallAccepted: " + isCallAccepted);
        isCallIncoming = intent.getBooleanExtra("call_is_incoming", true);
        UILog.i(TAG, "initUI(), isCallIncoming: " + isCallIncoming);
        avatarPath = intent.getStringExtra("contact_avatar");
        chatId = intent.getIntExtra("extra_chat_id", 0);
        chatImage = intent.getStringExtra("extra_chat_image");
        isVideoCall = intent.getBooleanExtra("is_video_call", false);
        room = intent.getStringExtra("room_id");
        receiver.register(this);

        // The running-call notification is set from the flags just read, and the floating head is
        // stopped because this screen now shows the call.
        setRunningCallNotification(callerUsername);
        stopCallHeadService();

        // Request code 204 asks for the microphone; a denial reaches onRequestPermissionsResult,
        // which declines the call.
        PermissionUtils.requestPermissions(this, findViewById(R.id.content_frame), getString(R.string.rp_mic),
                204, Manifest.permission.RECORD_AUDIO);

        if (callerUsername == null) {
            UILog.i(TAG, "initUI(), caller username is a null");
            sPrefs.edit().remove("conference_clock").apply();
            finish();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("caller_username", callerUsername);
            bundle.putInt("extra_chat_id", chatId);
            bundle.putString("extra_chat_image", chatImage);

            if (avatarPath != null) {
                bundle.putString("contact_avatar", avatarPath);
            }

            // Accepted calls show the in-call fragment with animation 105; otherwise incoming
            // calls get the incoming fragment and outgoing ones the outgoing fragment, both with
            // animation 101.
            if (isCallAccepted) {
                onShowFragment("CALL_FRAG", bundle, 105);
            } else if (isCallIncoming) {
                onShowFragment("CALL_IN_FRAG", bundle, 101);
            } else {
                onShowFragment("CALL_OUT_FRAG", bundle, 101);
            }
        }
    }

    @Override
    public boolean isCoreConnected() {
        return isCoreAvailable();
    }

    @Override
    public void onShowFragment(String fragmentTag) {
        // Shows the fragment with no arguments and the default animation 101.
        onShowFragment(fragmentTag, null, 101);
    }

    @Override
    public void onShowFragment(String fragTag, Bundle fragmentArgs, int transitionSlideAnimation) {
        UILog.i(TAG, "showFragment(), tag: " + fragTag);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already present under this tag is left as is, so showing the same tag twice
        // changes nothing and the new arguments are dropped.
        Fragment fragment = fragmentManager.findFragmentByTag(fragTag);

        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Utilities.setTransactionAnimation(fragmentTransaction, transitionSlideAnimation);

            switch (fragTag) {
                case "CALL_FRAG":
                    fragment = new CallScreenFragment();
                    break;
                case "CALL_OUT_FRAG":
                    fragment = new OutgoingCallFragment();
                    break;
                case "CALL_IN_FRAG":
                    fragment = new IncomingCallFragment();
                    break;
                // An unknown tag returns before commit, so the begun transaction is abandoned.
                default:
                    return;
            }

            if (fragmentArgs != null)
                fragment.setArguments(fragmentArgs);

            // The commit is skipped when isInstanceAlive reports false, so no fragment is added to
            // a screen that is going away.
            if (!isInstanceAlive())
                return;

            fragmentTransaction.replace(R.id.content_frame, fragment, fragTag);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void updateDrawer() {
        ListView drawerList = findViewById(R.id.right_drawer_list);
        TextView participantsCount = findViewById(R.id.right_drawer_participants);

        Button addToConferenceBtn = findViewById(R.id.right_drawer_add_to_conf);
        // A new listener and adapter are set on each call, so the drawer is rebuilt from the
        // current participants rather than updated in place.
        addToConferenceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);

                addToConference();
            }
        });

        // Null when the service is missing, in which case the list and count keep their previous
        // content.
        ConferenceUser[] users = getCallParticipants();

        if (users != null) {
            ArrayList<ContactBaseCell.CallContactCell> cells = new ArrayList<>();
            String displayName;
            String avatar;

            for (ConferenceUser user : users) {
                // Participants are looked up by number; one not found shows the raw number as its
                // name and no avatar.
                Contact contact = getContact(user.number());

                if (contact != null) {
                    displayName = contact.name();
                    avatar = contact.icon();
                } else {
                    displayName = user.number();
                    avatar = null;
                }

                cells.add(new ContactBaseCell.CallContactCell(displayName, user.number(), avatar, user.code(), user.p2p()));
            }

            ContactCallAdapter adapter = new ContactCallAdapter(this, this);
            adapter.setCells(cells);
            drawerList.setAdapter(adapter);

            // The count is the number of cells, e.g. three users give "3" formatted into the
            // participants string.
            participantsCount.setText(String.format(getString(R.string.call_participants), String.valueOf(cells.size())));
        }
    }

    @Override
    public void toggleDrawer() {
        if (!drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.openDrawer(navigationView);
        } else {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    @Override
    public ConferenceUser[] getCallParticipants() {
        // Returns null when the service is missing, otherwise the service's current conference
        // users.
        return service != null ? service.getConferenceUsers() : null;
    }

    @Override
    public void onConferenceStarted() {
        // With no service the node is empty, which leads to the unavailable toast below.
        String conferenceNode = service != null ? service.getConferenceNode() : "";
        UILog.i(TAG, "onConferenceStarted() " + conferenceNode);

        isCallAccepted = true;

        // Both a room and a conference node are needed to join; without either the screen closes
        // instead of launching.
        if (room == null || room.isEmpty() || conferenceNode.isEmpty()) {
            Toast.makeText(service, getString(R.string.call_unavailable), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        URL serverURL;

        // A node that is not a valid URL turns into a RuntimeException rather than a toast.
        try {
            serverURL = new URL(conferenceNode);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid server URL!");
        }

        JitsiMeetConferenceOptions defaultOptions = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
                .build();

        // The server URL is stored as the default options, so the per-call options below only
        // carry room, user info and the feature flag.
        JitsiMeet.setDefaultConferenceOptions(defaultOptions);

        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();

        // Only the calling side sets its display name from the service login and its avatar as a
        // file URI of the local avatar path; an incoming side joins with empty user info.
        if (!isCallIncoming) {
            userInfo.setDisplayName(service.getLogin());
            try {
                userInfo.setAvatar(new URL(Uri.fromFile(new File(AppFolders.getInstance().AVATAR_PATH)).toString()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions.Builder()
                .setRoom(room)
                .setUserInfo(userInfo)
                .setFeatureFlag("call-integration.enabled", false)
                .build();

        CustomJitsiMeetActivity.customLaunch(this, options);
    }

    @Override
    public void onUpdateConference() {
        if (service != null) {
            // A count of zero leaves the fragment untouched; an empty conference is closed through
            // onHideConference instead.
            int count = service.getConferenceUsers().length;
            UILog.i(TAG, "onUpdateConference(), users count: " + count);

            if (count != 0) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Only the in-call fragment is refreshed; incoming and outgoing fragments are not
                // touched here.
                CallScreenFragment fragment = (CallScreenFragment) fragmentManager.findFragmentByTag("CALL_FRAG");

                if (fragment != null)
                    fragment.updateContent();
            }
        }
    }

    @Override
    public void onHideConference() {
        UILog.i(TAG, "onHideConference()");

        Utilities.initPlaySound(App.getInstance(), "finish_call_beep.mp3");

        CallScreenFragment callFrag = (CallScreenFragment) getSupportFragmentManager().findFragmentByTag("CALL_FRAG");
        if (callFrag != null)
            callFrag.stopCallChronometer();

        // Removes the stored conference_clock value, the same key cleared in updateContent when no
        // caller is given.
        sPrefs.edit().remove("conference_clock").apply();

        // A missed-call notification is sent only for an incoming call that was neither accepted
        // nor declined by the user, e.g. the caller hangs up while it is still ringing.
        if (!isCallAccepted && isCallIncoming && !isCallManuallyDeclined) {
            service.mHasCallNotification = true;
            service.sendMissedCallNotification(callerUsername);
        }

        // The microphone is unmuted on hang-up so the mute state does not carry into the next
        // call.
        muteCall(false);

        finish();
    }

    @Override
    public void onAudioRouteChanged(int newAudioRoute) {
        UILog.i(TAG, "onAudioRouteChanged(), " + newAudioRoute +
                " BT: " + service.isBluetoothAvailable() + " Speaker: " + service.isSpeakerphoneOn());
    }

    @Override
    public void onConferenceSuspended() {
        UILog.i(TAG, "onConferenceSuspended()");
        if (statusDialog == null) {
            // The snackbar text is entry 2 of the acc_status array and stays shown until
            // onConferenceResumed dismisses it.
            statusDialog = Snackbar.make(drawerLayout, getResources().getStringArray(R.array.acc_status)[2],
                    Snackbar.LENGTH_INDEFINITE);
        }

        statusDialog.show();
    }

    @Override
    public void onConferenceResumed() {
        UILog.i(TAG, "onConferenceResumed()");
        if ((statusDialog != null) && statusDialog.isShown())
            statusDialog.dismiss();
    }

    @Override
    public void acceptCall() {
        UILog.i(TAG, "acceptCall()");
        // The flag is set before posting so a back press right after accepting keeps the call
        // instead of declining it.
        isCallAccepted = true;

        EventBus.getDefault().post(new AcceptCall());
    }

    @Override
    public void declineCall() {
        UILog.i(TAG, "declineCall()");
        // Marking the decline as manual keeps onHideConference from reporting this call as missed.
        isCallManuallyDeclined = true;

        EventBus.getDefault().post(new DeclineCall());
    }


    public void setRunningCallNotification(String caller) {
        // Uses the accepted and incoming flags as they stand, so it must run after updateContent
        // has read them from the intent.
        service.setRunningCallNotification(caller, isCallAccepted, isCallIncoming);
    }

    private void startCallHeadService() {
        UILog.i(TAG, "startCallHeadService()");

        Contact contact = getContact(callerUsername);
        String callerName = contact == null ? callerUsername : contact.name();

        int color;

        // With one participant the head shows the contact's avatar and a color from the username;
        // with three it shows "Name +2", a color from that text, and the group icon key.
        int participantsCount = getCallParticipants().length;

        String avatar;

        if (participantsCount < 2) {
            avatar = contact == null ? null : contact.icon();
            color = service.getRandomNumber(callerUsername);
        } else {
            callerName = String.format("%1$s +%2$d", callerName, participantsCount - 1);
            color = service.getRandomNumber(callerName);
            avatar = "com.ui.default_group_icon_path";
        }

        // The head service gets the username, display name, avatar and color as extras;
        // stopCallHeadService stops it when the call screen returns.
        Intent intent = new Intent(this, CallHeadService.class);
        intent.putExtra("caller_username", callerUsername);
        intent.putExtra("caller_name", callerName);
        intent.putExtra("caller_avatar", avatar);
        intent.putExtra("contact_color", color);
        startService(intent);
    }

    private void stopCallHeadService() {
        UILog.i(TAG, "stopCallHeadService()");
        stopService(new Intent(this, CallHeadService.class));
    }

    public boolean checkWindowPermission() {
        UILog.i(TAG, "checkWindowPermission()");

        boolean granted = true;

        // From API 23 the overlay permission is checked; if missing, the settings screen opens
        // with request code 209 and false is returned, while older versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.canDrawOverlays(this);

            if (!granted) {
                UILog.i(TAG, "checkWindowPermission(), permission prohibited");
                startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())),
                        209);
            }
        }

        return granted;
    }

    @Override
    public void muteCall(boolean mute) {
        service.setMicrophoneMute(mute);
    }

    @Override
    public void toggleSpeaker(boolean useSpeaker) {
        service.setSpeakerphone(useSpeaker);
    }

    @Override
    public boolean isMicrophoneMuted() {
        boolean isMuted = service.isMicrophoneMute();
        UILog.i(TAG, "isMicrophoneMuted: " + isMuted);

        return isMuted;
    }

    @Override
    public boolean isBluetoothOn() {
        return service.isBluetoothAvailable();
    }

    @Override
    public boolean isSpeakerOn() {
        return service.isSpeakerphoneOn();
    }

    @Override
    public void addToConference() {
        Intent intent = new Intent(this, CallBrowserActivity.class);
        // NO_HISTORY keeps the contact browser out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(setSkipPin(intent));
    }

    @Override
    public void startVideoChat() {
    }

    @Override
    public void startChat() {
        Intent intent = new Intent(this, ChatBrowserActivity.class);
        startActivity(setSkipPin(intent));
    }

    @Override
    public Contact getContact(String callerUserName) {
        return service.getContact(callerUserName);
    }

    public KryptCoreService.Status getStatus() {
        return service.getStatus();
    }

    @Override
    public void onShowMessage(String messageToShow) {
        Toast.makeText(this, messageToShow, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getAvatarColorFilter(String name) {
        // The avatar color is derived by the service from the given name, the same call
        // startCallHeadService uses for the head color.
        return service.getRandomNumber(name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, for any request code; an empty result array takes the
        // granted path, while a denied first permission declines the call.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else
            declineCall();
    }

    public String getChatImage() {
        // May be null when the intent carried no extra_chat_image.
        return chatImage;
    }
}
