/*
 * Lists the selectable self-destruct durations and builds a display-text array of the same length,
 * so one picker index selects both the text and timerValues[index].
 */
package com.obtenex.utilities;

import android.content.Context;

import com.obtenex.R;

/**
 * Self-destruct timer values in seconds (0 = off) and their texts, matched by index.
 */
public class TimerUtils {
    public static final int[] timerValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30,
            45, 60, 120, 300, 600, 3600};

    public static String[] getTimerTextValues(Context context) {
        String[] texts = new String[timerValues.length];
        texts[0] = context.getString(R.string.chat_timer_off);
        // Index 0 holds the off text, so the loop starts at 1; 45 gives the seconds text with 45,
        // 120 the minutes text with 2, and 3600 the hours text with 1.
        for (int i = 1; i < timerValues.length; i++) {
            int v = timerValues[i];
            texts[i] = v < 60 ? context.getString(R.string.chat_timer_seconds, v)
                    : v < 3600 ? context.getString(R.string.chat_timer_minutes, v / 60)
                    : context.getString(R.string.chat_timer_hours, v / 3600);
        }
        return texts;
    }
}
