/*
 * Immutable action that carries the id of one user to remove from the black list.
 */
package com.pelravex.core.action;

public class RemoveFromBlackList {
    public final String userId;

    public RemoveFromBlackList(String userId) {
        this.userId = userId;
    }
}
