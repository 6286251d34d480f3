/*
 * An immutable holder of one chat id, set once by the constructor.
 */
package com.pelravex.core.action;

public class QueryChatHistory {
    public final int chatID;

    public QueryChatHistory(int chatID) {
        this.chatID = chatID;
    }
}
