/*
 * An immutable holder for a contact's name, username and avatar string, each stored exactly as
 * passed, null included.
 */
package com.pelravex.core.action;

public class AddContact {
    public final String name;
    public final String username;
    public final String avatar;

    public AddContact(String name, String username, String avatar) {
        this.name = name;
        this.username = username;
        this.avatar = avatar;
    }
}
