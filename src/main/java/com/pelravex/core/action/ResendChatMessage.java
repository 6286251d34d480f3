/*
 * Immutable action that names one message to resend, by its chat id and its message id.
 */
package com.pelravex.core.action;

public class ResendChatMessage {
    public final int chatID;
    public final int messageID;

    public ResendChatMessage(int chatID, int messageID) {
        this.chatID = chatID;
        this.messageID = messageID;
    }
}
