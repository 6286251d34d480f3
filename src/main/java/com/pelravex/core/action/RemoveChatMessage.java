/*
 * Holds a chat id, a message id and a removeLocally flag, all final and set once in the
 * constructor.
 */
package com.pelravex.core.action;

public class RemoveChatMessage {
    public final int chatID;
    public final int messageID;
    public final boolean removeLocally;

    public RemoveChatMessage(int chatID, int messageID, boolean removeLocally) {
        this.chatID = chatID;
        this.messageID = messageID;
        this.removeLocally = removeLocally;
    }
}
