/*
 * Immutable action that carries a backup file path and the password to restore it with.
 */
package com.pelravex.core.action;

public class RestoreBackup {
    public final String path;
    public final String password;

    public RestoreBackup(String path, String password) {
        this.path = path;
        this.password = password;
    }
}
