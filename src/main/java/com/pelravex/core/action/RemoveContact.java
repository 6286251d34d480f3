/*
 * Holds one username string, fixed at construction.
 */
package com.pelravex.core.action;

public class RemoveContact {
    public final String username;

    public RemoveContact(String username) {
        this.username = username;
    }
}
