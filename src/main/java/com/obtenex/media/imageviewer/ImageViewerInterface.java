package com.obtenex.media.imageviewer;

import android.widget.ImageView;

/**
 * Lets the pager adapter ask the viewer for a decrypted full-size image.
 */
public interface ImageViewerInterface {
    void setImageFullScreen(String path, ImageView imageHolder);
}
