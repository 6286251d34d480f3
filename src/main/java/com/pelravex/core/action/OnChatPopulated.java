/*
 * An immutable holder of one chat id, set by the constructor.
 */
package com.pelravex.core.action;

public class OnChatPopulated {
    public final int chatID;

    public OnChatPopulated(int chatID) {
        this.chatID = chatID;
    }
}
