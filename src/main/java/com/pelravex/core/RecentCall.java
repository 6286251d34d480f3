/*
 * An immutable record of one call: a number, a time as a long, a type code, a duration and a read
 * flag, all fixed at construction and exposed through plain accessors.
 */
package com.pelravex.core;

public class RecentCall {
    private final String number;
    private final long when;
    private final int type;
    private final int duration;
    private final boolean read;

    public RecentCall(String number, long when, int type, int duration, boolean read) {
        this.number = number;
        this.when = when;
        this.type = type;
        this.duration = duration;
        this.read = read;
    }

    public String number() { return number; }
    public long when() { return when; }
    public int type() { return type; }
    public int duration() { return duration; }
    public boolean isRead() { return read; }
}
