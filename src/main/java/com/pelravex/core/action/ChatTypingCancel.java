/*
 * Holds one chat id; it has the same shape as ChatTypingBegin, and only the type differs.
 */
package com.pelravex.core.action;

public class ChatTypingCancel {
    public final int chatID;

    public ChatTypingCancel(int chatID) {
        this.chatID = chatID;
    }
}
