/*
 * Immutable action holding dial numbers and a room id; the array is not copied.
 */
package com.pelravex.core.action;

public class Dial {
    public final String[] numbers;
    public final String roomId;

    public Dial(String[] numbers, String roomId) {
        this.numbers = numbers;
        this.roomId = roomId;
    }
}
