/*
 * An immutable pair of username and password, kept as strings exactly as passed.
 */
package com.pelravex.core.action;

public class CreateAccount {
    public final String username;
    public final String password;

    public CreateAccount(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
