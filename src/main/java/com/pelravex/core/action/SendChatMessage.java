/*
 * Immutable action that carries a chat id, the message text, an integer message type and a
 * ChatExtra for sending one chat message; every field is final and set only by the constructor.
 */
package com.pelravex.core.action;

import com.pelravex.core.ChatExtra;

public class SendChatMessage {
    public final int chatID;
    public final String message;
    public final int type;
    public final ChatExtra chatExtra;

    public SendChatMessage(int chatID, String message, int type, ChatExtra chatExtra) {
        this.chatID = chatID;
        this.message = message;
        this.type = type;
        this.chatExtra = chatExtra;
    }
}
