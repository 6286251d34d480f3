/*
 * An immutable holder of the id of one chat, fixed at construction.
 */
package com.pelravex.core.action;

public class ClearChatHistory {
    public final int chatID;

    public ClearChatHistory(int chatID) {
        this.chatID = chatID;
    }
}
