/*
 * Packs a core event into an Intent and unpacks it: an int event code plus six data slots, where
 * slots 0, 3 and 4 are ints and slots 1, 2 and 5 are strings. The shorter build overloads chain
 * down to the eight-argument one, so every message carries all seven extras.
 */
package com.pelravex.core;

import android.content.Intent;

/**
 * A core event as a local broadcast: the channel is the action, the event code and its data are
 * extras. Receivers read them back with the static readers.
 */
public class KryptCoreMessage {
    public static final String EVENT = "event";
    public static final String DATA0 = "data0";
    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";

    /**
     * Same as build(action, event, 0): data0 is 0, the other int slots are 0 and the string slots
     * are null.
     */
    public static Intent build(String action, int event) {
        return build(action, event, 0);
    }

    public static Intent build(String action, int event, int data0) {
        return build(action, event, data0, null, null, 0, 0, null);
    }

    public static Intent build(String action, int event, int data0, String data1, String data2,
                               int data3, int data4, String data5) {
        return new Intent(action)
                .putExtra(EVENT, event)
                .putExtra(DATA0, data0)
                .putExtra(DATA1, data1)
                .putExtra(DATA2, data2)
                .putExtra(DATA3, data3)
                .putExtra(DATA4, data4)
                .putExtra(DATA5, data5);
    }

    /**
     * An absent int extra reads as 0 and an absent string as null, so an unset slot looks the same
     * as one set to 0.
     */
    public static int event(Intent i) { return i.getIntExtra(EVENT, 0); }
    public static int data0(Intent i) { return i.getIntExtra(DATA0, 0); }
    public static String data1(Intent i) { return i.getStringExtra(DATA1); }
    public static String data2(Intent i) { return i.getStringExtra(DATA2); }
    public static int data3(Intent i) { return i.getIntExtra(DATA3, 0); }
    public static int data4(Intent i) { return i.getIntExtra(DATA4, 0); }
    public static String data5(Intent i) { return i.getStringExtra(DATA5); }
}
