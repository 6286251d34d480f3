/*
 * Holds the user's sound choices in a lazily created singleton. getInstance builds it once and
 * loads the two URI sounds from the private "ssprefs" preferences, falling back to the system
 * default notification and ringtone URIs. Each setter updates the field and then saves it. The
 * message sound asset names are not stored and keep their initial values in each process.
 */
package com.obtenex.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.obtenex.App;

/**
 * The user's sounds: the notification and incoming-call sounds (URIs, chosen in the sounds
 * screen) and the sent/received message sounds (asset names the core plays).
 */
public class UserSettings {
    private static final String PREFS = "ssprefs";
    private static final String KEY_NOTIFICATION_SOUND = "notification_sound";
    private static final String KEY_INCOMING_CALL_SOUND = "incoming_call_sound";

    private static UserSettings instance;

    public String notificationSound;
    public String incomingCallSound;
    public String incomingMessageSound = "incoming_message.mp3";
    public String outgoingMessageSound = "outgoing_message.mp3";

    /**
     * Synchronized so two threads cannot both see null and build two instances.
     */
    public static synchronized UserSettings getInstance() {
        if (instance == null) {
            instance = new UserSettings();
            instance.init();
        }
        return instance;
    }

    public void init() {
        SharedPreferences p = prefs();
        notificationSound = p.getString(KEY_NOTIFICATION_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        incomingCallSound = p.getString(KEY_INCOMING_CALL_SOUND, Settings.System.DEFAULT_RINGTONE_URI.toString());
    }

    public void setNotificationSound(String sound) {
        notificationSound = sound;
        // apply writes in the background, so the field already holds the new value when this
        // returns, even while the disk write is pending.
        prefs().edit().putString(KEY_NOTIFICATION_SOUND, sound).apply();
    }

    public void setIncomingCallSound(String sound) {
        incomingCallSound = sound;
        prefs().edit().putString(KEY_INCOMING_CALL_SOUND, sound).apply();
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
