/*
 * Keeps the password private behind getPassword rather than in a public field like its siblings.
 */
package com.pelravex.core.action;

public class DeleteAccount {
    private final String password;

    public DeleteAccount(String password) {
        this.password = password;
    }

    public String getPassword() { return password; }
}
