/*
 * Holds a single eraseData flag, fixed when the object is built.
 */
package com.pelravex.core.action;

public class Logout {
    public final boolean eraseData;

    public Logout(boolean eraseData) {
        this.eraseData = eraseData;
    }
}
