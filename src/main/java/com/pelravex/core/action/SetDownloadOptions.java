/*
 * Immutable action that sets one boolean download option, chosen by an integer network type and an
 * integer media message type.
 */
package com.pelravex.core.action;

public class SetDownloadOptions {
    public final int networkType;
    public final int mediaMessageType;
    public final boolean value;

    public SetDownloadOptions(int networkType, int mediaMessageType, boolean value) {
        this.networkType = networkType;
        this.mediaMessageType = mediaMessageType;
        this.value = value;
    }
}
