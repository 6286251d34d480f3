/*
 * Supplies the ViewPager's pages from the images list. Each page is a new TouchImageView that
 * toggles the toolbar on tap and loads the image's thumbnail from the account folder. When that
 * load ends, whether it succeeds or fails, the page that was current at creation asks the viewer
 * for the full-size image. removeItem drops an image, and because getItemPosition answers
 * POSITION_NONE, the pager rebuilds every page.
 */
package com.obtenex.media.imageviewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.utilities.AppFolders;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * One TouchImageView page per image, tagged with its position. A page shows the thumbnail first;
 * the page that is current then gets the full image from the viewer.
 */
public class ImageViewerAdapter extends PagerAdapter {
    private final Context context;
    private final ImageViewerInterface viewer;
    private final AnimatedLinearLayout toolbar;
    private final Picasso picasso;
    private final ArrayList<ImageData> images;

    public ImageViewerAdapter(ImageViewerActivity viewer, AnimatedLinearLayout toolbar, Picasso picasso,
            ArrayList<ImageData> images, int defaultPosition) {
        this.context = viewer;
        this.viewer = viewer;
        this.toolbar = toolbar;
        this.picasso = picasso;
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final TouchImageView holder = new TouchImageView(context, null);
        holder.setId(R.id.image_holder);
        holder.setTag(position);
        holder.setOnClickListener(v -> toolbar.toggle());
        container.addView(holder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final String path = images.get(position).getFilePath();
        String[] parts = path.split("/");
        // The thumbnail is the image's file name plus THUMB_SUFFIX inside ACC_FOLDER. For example,
        // a path ending in /pic.jpg gives ACC_FOLDER + "pic.jpg" + the suffix.
        File thumb = new File(AppFolders.getInstance().ACC_FOLDER + parts[parts.length - 1] + MediaHelper.THUMB_SUFFIX);
        // Captured when the page is built, so a page built for any other position loads only the
        // thumbnail.
        final boolean current = position == ((ViewPager) container).getCurrentItem();
        picasso.load(thumb).into(holder, new Callback() {
            @Override
            public void onSuccess() {
                if (current) viewer.setImageFullScreen(path, holder);
            }

            @Override
            public void onError() {
                // A missing thumbnail still leads the current page to the full image.
                onSuccess();
            }
        });
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged destroy and rebuild all pages, so pages and their position
        // tags stay in step after removeItem shifts the list.
        return POSITION_NONE;
    }

    public void removeItem(int index) {
        images.remove(index);
        notifyDataSetChanged();
    }
}
