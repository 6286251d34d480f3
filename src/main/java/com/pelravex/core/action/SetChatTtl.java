/*
 * Immutable action that sets a chat's SetChatTtl value, given as a chat id and seconds.
 */
package com.pelravex.core.action;

public class SetChatTtl {
    public final int chatID;
    public final int seconds;

    public SetChatTtl(int chatID, int seconds) {
        this.chatID = chatID;
        this.seconds = seconds;
    }
}
