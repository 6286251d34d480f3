/*
 * Immutable action that carries a chat id, a file path, an extra string and an integer type for
 * sending a file; all four are set once in the constructor.
 */
package com.pelravex.core.action;

public class SendChatFile {
    public final int chatID;
    public final String filePath;
    public final String extra;
    public final int type;

    public SendChatFile(int chatID, String filePath, String extra, int type) {
        this.chatID = chatID;
        this.filePath = filePath;
        this.extra = extra;
        this.type = type;
    }
}
