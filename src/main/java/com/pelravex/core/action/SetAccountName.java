/*
 * Immutable action that carries the new display name for the account.
 */
package com.pelravex.core.action;

public class SetAccountName {
    public final String name;

    public SetAccountName(String name) {
        this.name = name;
    }
}
