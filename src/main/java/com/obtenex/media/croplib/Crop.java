package com.obtenex.media.croplib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts CropImageActivity for a source image; its result (requestCode REQUEST_CROP) carries the
 * output Uri as data and the identity given to start() as a true boolean extra.
 */
public class Crop {
    public static final int REQUEST_CROP = 6709;
    static final String EXTRA_SQUARE = "crop_square";

    private final Intent intent = new Intent();

    public Crop(Uri source) {
        intent.setData(source);
    }

    public Crop output(Uri output) {
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public Crop asSquare() {
        intent.putExtra(EXTRA_SQUARE, true);
        return this;
    }

    public void start(Activity activity, String identity) {
        intent.setClass(activity, CropImageActivity.class);
        intent.putExtra(identity, true);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
