/*
 * An immutable username and password pair, stored as given with no checks.
 */
package com.pelravex.core.action;

public class Login {
    public final String username;
    public final String password;

    public Login(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
