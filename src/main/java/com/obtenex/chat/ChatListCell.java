/*
 * An immutable value with everything ChatListAdapter shows for one chat.
 */
package com.obtenex.chat;

/**
 * One row of the chat list.
 */
public class ChatListCell {
    public final String name;
    public final String username;
    public final String date;
    /**
     * A count; zero hides the badge.
     */
    public final int unread;
    public final String lastMessage;
    public final String avatar;
    /**
     * Also the adapter's item id and the colour key for group avatars.
     */
    public final int chatId;
    /**
     * Turns the name italic only for one-to-one, non-system chats.
     */
    public final boolean isUnsaved;
    public final boolean isMuted;
    public final boolean isGroupChat;
    public final boolean isSystemChat;

    public ChatListCell(String name, String username, String date, int unread, String lastMessage, String avatar,
                        int chatId, boolean isUnsaved, boolean isMuted, boolean isGroupChat, boolean isSystemChat) {
        this.name = name;
        this.username = username;
        this.date = date;
        this.unread = unread;
        this.lastMessage = lastMessage;
        this.avatar = avatar;
        this.chatId = chatId;
        this.isUnsaved = isUnsaved;
        this.isMuted = isMuted;
        this.isGroupChat = isGroupChat;
        this.isSystemChat = isSystemChat;
    }
}
