/*
 * An immutable pair of a chat id and a message id, both fixed in the constructor.
 */
package com.pelravex.core.action;

public class RedownloadChatMessage {
    public final int chatID;
    public final int messageID;

    public RedownloadChatMessage(int chatID, int messageID) {
        this.chatID = chatID;
        this.messageID = messageID;
    }
}
