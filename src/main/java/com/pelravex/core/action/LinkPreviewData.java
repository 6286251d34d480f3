/*
 * An immutable holder of a group id, a message id and a file name string, all set once in the
 * constructor; the name may be null.
 */
package com.pelravex.core.action;

public class LinkPreviewData {
    public final int groupId;
    public final int messageId;
    public final String fileName;

    public LinkPreviewData(int groupId, int messageId, String fileName) {
        this.groupId = groupId;
        this.messageId = messageId;
        this.fileName = fileName;
    }
}
