/*
 * Immutable action that carries the new phone number string for the account.
 */
package com.pelravex.core.action;

public class SetAccountPhoneNumber {
    public final String number;

    public SetAccountPhoneNumber(String number) {
        this.number = number;
    }
}
