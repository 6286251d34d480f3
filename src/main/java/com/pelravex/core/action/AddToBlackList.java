/*
 * Keeps the caller's array itself, not a copy, so later changes to it show through.
 */
package com.pelravex.core.action;

public class AddToBlackList {
    public final String[] users;

    public AddToBlackList(String[] users) {
        this.users = users;
    }
}
