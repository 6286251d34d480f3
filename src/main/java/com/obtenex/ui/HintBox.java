/*
 * Shows a text popup below an anchor view as soon as it is constructed and schedules its own
 * dismissal two seconds later on the anchor's message queue.
 */
package com.obtenex.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short hint shown under a view (long press on a toolbar button); it closes itself.
 */
public class HintBox {
    private static final long SHOW_MS = 2000;
    private final PopupWindow popup;

    public HintBox(Context context, int textRes, View anchor) {
        TextView text = new TextView(context);
        text.setText(textRes);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xCC333333);
        // The padding is 8 dp across and half that up and down; at density 2.0 this gives 16 px
        // and 8 px.
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
        anchor.postDelayed(this::dismissBox, SHOW_MS);
    }

    public void dismissBox() {
        // The check means that a dismissal made earlier, followed by the delayed call, does
        // nothing.
        if (popup.isShowing()) popup.dismiss();
    }
}
