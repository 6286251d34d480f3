/*
 * An immutable holder of one chat id, set once by the constructor.
 */
package com.pelravex.core.action;

public class LeaveAndDeleteChat {
    public final int chatID;

    public LeaveAndDeleteChat(int chatID) {
        this.chatID = chatID;
    }
}
