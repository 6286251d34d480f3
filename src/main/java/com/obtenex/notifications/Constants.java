package com.obtenex.notifications;

public class Constants {
    /**
     * No initial delay, then 1000 ms of vibration, as MainService's notifications use.
     */
    public static final long[] VIBRATION_PATTERN = new long[] { 0, 1000 };
}
