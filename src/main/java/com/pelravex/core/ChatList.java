/*
 * Immutable value of one chat list entry: each of the eleven constructor values is stored once and
 * returned by an accessor, with the two flags read through isGroupChat and isSystemChat.
 */
package com.pelravex.core;

public class ChatList {
    private final int group;
    private final String user;
    private final String message;
    private final int type;
    private final boolean sent;
    private final long when;
    private final int unread;
    private final int notificationType;
    private final String chatTitle;
    private final boolean groupChat;
    private final boolean systemChat;

    /**
     * Arguments are positional and several share a type: group, type, unread and notificationType
     * are all ints, so a swapped order still compiles and silently mislabels the values.
     */
    public ChatList(int group, String user, String message, int type, boolean sent, long when, int unread, int notificationType, String chatTitle, boolean groupChat, boolean systemChat) {
        this.group = group;
        this.user = user;
        this.message = message;
        this.type = type;
        this.sent = sent;
        this.when = when;
        this.unread = unread;
        this.notificationType = notificationType;
        this.chatTitle = chatTitle;
        this.groupChat = groupChat;
        this.systemChat = systemChat;
    }

    public int group() { return group; }
    public String user() { return user; }
    public String message() { return message; }
    public int type() { return type; }
    public boolean sent() { return sent; }
    public long when() { return when; }
    public int unread() { return unread; }
    public int notificationType() { return notificationType; }
    public String chatTitle() { return chatTitle; }
    public boolean isGroupChat() { return groupChat; }
    public boolean isSystemChat() { return systemChat; }
}
