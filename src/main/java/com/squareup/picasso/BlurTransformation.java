package com.squareup.picasso;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap into size x size: shrunk to an eighth, then scaled back up with filtering.
 */
public class BlurTransformation implements Transformation {
    private final int size;

    public BlurTransformation(int size) {
        this.size = size;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, size / 8), Math.max(1, size / 8), true);
        Bitmap result = Bitmap.createScaledBitmap(small, size, size, true);
        if (small != source && small != result) small.recycle();
        if (result != source) source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "blur" + size;
    }
}
