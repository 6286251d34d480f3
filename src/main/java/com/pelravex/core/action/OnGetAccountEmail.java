/*
 * Holds one email string, stored as passed and never changed afterward.
 */
package com.pelravex.core.action;

public class OnGetAccountEmail {
    public final String email;

    public OnGetAccountEmail(String email) {
        this.email = email;
    }
}
