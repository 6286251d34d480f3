/*
 * Immutable action that carries the new email address for the account.
 */
package com.pelravex.core.action;

public class SetAccountEmail {
    public final String email;

    public SetAccountEmail(String email) {
        this.email = email;
    }
}
