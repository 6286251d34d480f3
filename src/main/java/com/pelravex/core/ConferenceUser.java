/*
 * Immutable value of one conference participant: a number, an int code and a p2p flag, each
 * returned by its accessor.
 */
package com.pelravex.core;

public class ConferenceUser {
    private final String number;
    private final int code;
    private final boolean p2p;

    public ConferenceUser(String number, int code, boolean p2p) {
        this.number = number;
        this.code = code;
        this.p2p = p2p;
    }

    public String number() { return number; }
    public int code() { return code; }
    public boolean p2p() { return p2p; }
}
