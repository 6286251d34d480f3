/*
 * Immutable value of one chat message with its sender, text, type, direction, time, ttl, status
 * and extras, each stored by the constructor and returned by an accessor.
 */
package com.pelravex.core;

public class ChatMessage {
    private final int id;
    private final String user;
    private final String message;
    private final int type;
    private final boolean sent;
    private final long when;
    private final int ttl;
    private final int status;
    private final int notificationType;
    private final String chatTitle;
    private final ChatExtra extra;

    /**
     * The ints id, type, ttl, status and notificationType are positional, so their order must
     * match exactly.
     */
    public ChatMessage(int id, String user, String message, int type, boolean sent, long when, int ttl, int status, int notificationType, String chatTitle, ChatExtra extra) {
        this.id = id;
        this.user = user;
        this.message = message;
        this.type = type;
        this.sent = sent;
        this.when = when;
        this.ttl = ttl;
        this.status = status;
        this.notificationType = notificationType;
        this.chatTitle = chatTitle;
        this.extra = extra;
    }

    public int id() { return id; }
    public String user() { return user; }
    public String message() { return message; }
    public int type() { return type; }
    public boolean sent() { return sent; }
    public long when() { return when; }
    public int ttl() { return ttl; }
    public int status() { return status; }
    public int notificationType() { return notificationType; }
    public String chatTitle() { return chatTitle; }
    /**
     * Returns the stored map itself, so entries changed through it are seen by every holder of
     * this message.
     */
    public ChatExtra extra() { return extra; }
}
