/*
 * Builds the intents for the contact details and outgoing call screens, using the extra keys that
 * ContactDetailsActivity reads back. Each start goes through skipPin, so a lockable caller can
 * mark the next screen to skip the PIN. dial also posts a Dial event on the EventBus, with a new
 * room id that the call screen receives too.
 */
package com.obtenex.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.pelravex.core.action.Dial;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.settings.security.ILock;
import com.obtenex.utilities.UILog;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Starts the contact and call screens with the extras they read.
 */
public class ContactIntentAdapter {

    private static final String TAG = "ContactIntentAdapter";

    public static final String EXTRA_IS_NEW = "contact_is_new";
    public static final String EXTRA_USERNAME = "contact_username";
    public static final String EXTRA_NAME = "contact_name";
    public static final String EXTRA_AVATAR = "contact_avatar";

    /**
     * The screen every instance launches from, and the PIN-skip check runs against it.
     */
    private final Activity activity;

    public ContactIntentAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the details of a contact, or the new-contact form when isNew.
     */
    public void startContactActivity(boolean isNew, String username, String name, String avatar, View avatarView) {
        UILog.i(TAG, "startContactActivity(), " + username);
        Intent intent = new Intent(activity, ContactDetailsActivity.class)
                .putExtra(EXTRA_IS_NEW, isNew)
                .putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_AVATAR, avatar);
        intent = skipPin(activity, intent);
        // With a view, the avatar is shared into the new screen, using EXTRA_AVATAR's value as the
        // transition name.
        if (avatarView != null) {
            activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, avatarView, EXTRA_AVATAR).toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Calls the comma-separated numbers in a new conference room and shows the outgoing call screen.
     */
    public static void dial(Activity activity, String numbers, int chatId) {
        // A fresh random UUID per call; the same value goes to Dial and to the call screen so both
        // refer to one room.
        String room = UUID.randomUUID().toString();
        UILog.i(TAG, "dial(), " + numbers + " room " + room);
        // Splits on commas without trimming: "alice,bob" dials two logins, and a string with no
        // comma dials one.
        EventBus.getDefault().post(new Dial(numbers.split(","), room));
        activity.startActivity(skipPin(activity, new Intent(activity, CallScreenActivity.class)
                .putExtra("caller_username", numbers)
                .putExtra("call_is_incoming", false)
                .putExtra("room_id", room)
                .putExtra("extra_chat_id", chatId)));
    }

    /**
     * Lets a screen opened from a locked-capable screen skip the PIN.
     */
    public static Intent skipPin(Activity activity, Intent intent) {
        // Callers that are not ILock get their intent back unchanged.
        return activity instanceof ILock ? ((ILock) activity).setSkipPin(intent) : intent;
    }
}
