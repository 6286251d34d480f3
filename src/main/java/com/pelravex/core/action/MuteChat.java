/*
 * Holds a chat id and a mute flag; false means not muted.
 */
package com.pelravex.core.action;

public class MuteChat {
    public final int chatID;
    public final boolean mute;

    public MuteChat(int chatID, boolean mute) {
        this.chatID = chatID;
        this.mute = mute;
    }
}
