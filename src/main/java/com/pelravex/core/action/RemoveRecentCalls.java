/*
 * Immutable action that describes a run of recent calls to remove, by start position and count.
 */
package com.pelravex.core.action;

public class RemoveRecentCalls {
    public final int position;
    public final int count;

    public RemoveRecentCalls(int position, int count) {
        this.position = position;
        this.count = count;
    }
}
