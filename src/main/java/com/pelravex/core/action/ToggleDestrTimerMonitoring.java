/*
 * Immutable action that turns DestrTimer monitoring on or off for one chat id.
 */
package com.pelravex.core.action;

public class ToggleDestrTimerMonitoring {
    public final int chatID;
    public final boolean toggle;

    public ToggleDestrTimerMonitoring(int chatID, boolean toggle) {
        this.chatID = chatID;
        this.toggle = toggle;
    }
}
