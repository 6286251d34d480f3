/*
 * Draws a white ring arc whose length follows a progress value from 0 to 100; each setProgress
 * clamps the value and asks for a redraw.
 */
package com.obtenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise as a self-destruct timer runs (progress 0..100).
 */
public class TimerProgressCircle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public TimerProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, so at density 3.0 it is 12 px wide.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void resetView() {
        setProgress(0);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke width is kept inside the edges so the ring is not cut off by the view
        // bounds.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at the top (-90 degrees) and sweeps clockwise; progress 25 gives a 90
        // degree arc.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
