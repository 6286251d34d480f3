/*
 * Holds one number string, stored as passed and never changed afterward.
 */
package com.pelravex.core.action;

public class OnGetAccountPhoneNumber {
    public final String number;

    public OnGetAccountPhoneNumber(String number) {
        this.number = number;
    }
}
