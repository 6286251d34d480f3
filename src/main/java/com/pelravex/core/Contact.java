/*
 * Immutable name, number and icon of one contact; AddressBookLoader builds them with the icon left
 * null.
 */
package com.pelravex.core;

public class Contact {
    private final String name;
    private final String number;
    private final String icon;

    public Contact(String name, String number, String icon) {
        this.name = name;
        this.number = number;
        this.icon = icon;
    }

    public String name() { return name; }
    public String number() { return number; }
    public String icon() { return icon; }
}
