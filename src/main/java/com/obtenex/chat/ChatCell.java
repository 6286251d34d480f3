package com.obtenex.chat;

import com.pelravex.core.ChatMessage;

/**
 * One row of the chat screen: the message, the text shown for it and its sender's display name.
 */
public class ChatCell {
    public final ChatMessage message;
    public final String text;
    public final String sender;
    public final boolean isSystem;

    public ChatCell(ChatMessage message, String text, String sender, boolean isSystem) {
        this.message = message;
        this.text = text;
        this.sender = sender;
        this.isSystem = isSystem;
    }
}
