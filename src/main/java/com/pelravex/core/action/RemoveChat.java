/*
 * An immutable holder of one chat id, set by the constructor.
 */
package com.pelravex.core.action;

public class RemoveChat {
    public final int chatID;

    public RemoveChat(int chatID) {
        this.chatID = chatID;
    }
}
