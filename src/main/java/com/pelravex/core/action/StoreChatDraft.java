/*
 * Immutable action that carries the draft text to keep for one group id.
 */
package com.pelravex.core.action;

public class StoreChatDraft {
    public final int groupId;
    public final String draft;

    public StoreChatDraft(int groupId, String draft) {
        this.groupId = groupId;
        this.draft = draft;
    }
}
