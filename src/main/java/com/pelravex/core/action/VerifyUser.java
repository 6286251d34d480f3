/*
 * Immutable action that carries one username to verify; tests post it on the EventBus.
 */
package com.pelravex.core.action;

public class VerifyUser {
    public final String username;

    public VerifyUser(String username) {
        this.username = username;
    }
}
