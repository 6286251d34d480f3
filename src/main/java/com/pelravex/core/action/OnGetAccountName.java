/*
 * Holds one name string, stored as passed and never changed afterward.
 */
package com.pelravex.core.action;

public class OnGetAccountName {
    public final String name;

    public OnGetAccountName(String name) {
        this.name = name;
    }
}
