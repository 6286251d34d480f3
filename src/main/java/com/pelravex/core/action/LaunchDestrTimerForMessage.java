/*
 * An immutable pair of ints, chatID and messageID, both fixed in the constructor.
 */
package com.pelravex.core.action;

public class LaunchDestrTimerForMessage {
    public final int chatID;
    public final int messageID;

    public LaunchDestrTimerForMessage(int chatID, int messageID) {
        this.chatID = chatID;
        this.messageID = messageID;
    }
}
