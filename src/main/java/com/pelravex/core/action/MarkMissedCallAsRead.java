/*
 * Holds one int index, fixed at construction; no range check is made here.
 */
package com.pelravex.core.action;

public class MarkMissedCallAsRead {
    public final int index;

    public MarkMissedCallAsRead(int index) {
        this.index = index;
    }
}
