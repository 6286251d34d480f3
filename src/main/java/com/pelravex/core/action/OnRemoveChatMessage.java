/*
 * Holds only a chat id, with no message id, fixed at construction.
 */
package com.pelravex.core.action;

public class OnRemoveChatMessage {
    public final int chatID;

    public OnRemoveChatMessage(int chatID) {
        this.chatID = chatID;
    }
}
