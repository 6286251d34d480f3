/*
 * An immutable holder of one boolean result, set once by the constructor.
 */
package com.pelravex.core.action;

public class DeleteAccountResult {
    public final boolean result;

    public DeleteAccountResult(boolean result) {
        this.result = result;
    }
}
