/*
 * An immutable holder of one chat id, set by the constructor.
 */
package com.pelravex.core.action;

public class ChatTypingBegin {
    public final int chatID;

    public ChatTypingBegin(int chatID) {
        this.chatID = chatID;
    }
}
