/*
 * Holds oldName alongside the new name, username and avatar, so the previous name and the new
 * values travel together; all four fields are final.
 */
package com.pelravex.core.action;

public class ModifyContact {
    public final String oldName;
    public final String name;
    public final String username;
    public final String avatar;

    public ModifyContact(String oldName, String name, String username, String avatar) {
        this.oldName = oldName;
        this.name = name;
        this.username = username;
        this.avatar = avatar;
    }
}
