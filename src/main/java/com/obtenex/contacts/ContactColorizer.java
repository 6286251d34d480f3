package com.obtenex.contacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.ImageView;

import com.obtenex.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Avatar colours and avatar images of contacts and chats.
 */
public class ContactColorizer {

    /**
     * Colour number n of the avatar palette; n wraps around the palette's length.
     */
    public static int getMatColor(Context context, int n) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.avatar_colors);
        int color = colors.getColor(Math.abs(n) % colors.length(), 0);
        colors.recycle();
        return color;
    }

    /**
     * Shows the image file at path, or the default avatar tinted with color when there is none.
     */
    public static void setAvatar(ImageView view, String path, int color) {
        if (path != null && !path.isEmpty() && new File(path).isFile()) {
            view.clearColorFilter();
            Picasso.with(view.getContext()).load(new File(path)).fit().centerCrop().into(view);
        } else {
            Picasso.with(view.getContext()).cancelRequest(view);
            view.setImageResource(R.drawable.ic_avatar_default);
            view.setColorFilter(color);
        }
    }
}
