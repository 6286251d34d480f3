/*
 * Immutable action that carries one integer index into the recent calls to remove.
 */
package com.pelravex.core.action;

public class RemoveRecentCall {
    public final int index;

    public RemoveRecentCall(int index) {
        this.index = index;
    }
}
