/*
 * Switches the bar between shown and hidden with a slide and a fade.
 */
package com.obtenex.media.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The viewer's toolbar: a tap on the image slides it away or back.
 */
public class AnimatedLinearLayout extends LinearLayout {

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        if (getVisibility() == View.VISIBLE) {
            // Slides up by the bar's own height while fading, and sets GONE only when the
            // animation ends. Showing sets VISIBLE first so the slide back is drawn.
            animate().translationY(-getHeight()).alpha(0f)
                    .withEndAction(() -> setVisibility(View.GONE)).start();
        } else {
            setVisibility(View.VISIBLE);
            animate().translationY(0).alpha(1f).start();
        }
    }
}
