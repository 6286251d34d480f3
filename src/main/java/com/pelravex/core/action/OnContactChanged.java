/*
 * An immutable pair of a number string and a name string, set once.
 */
package com.pelravex.core.action;

public class OnContactChanged {
    public final String number;
    public final String name;

    public OnContactChanged(String number, String name) {
        this.number = number;
        this.name = name;
    }
}
