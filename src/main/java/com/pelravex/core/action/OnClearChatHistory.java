/*
 * An immutable holder of one chat id, fixed at construction.
 */
package com.pelravex.core.action;

public class OnClearChatHistory {
    public final int chatID;

    public OnClearChatHistory(int chatID) {
        this.chatID = chatID;
    }
}
