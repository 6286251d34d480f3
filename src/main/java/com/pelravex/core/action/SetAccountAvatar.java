/*
 * Immutable action that carries the path of an image file to use as account avatar.
 */
package com.pelravex.core.action;

public class SetAccountAvatar {
    public final String filePath;

    public SetAccountAvatar(String filePath) {
        this.filePath = filePath;
    }
}
