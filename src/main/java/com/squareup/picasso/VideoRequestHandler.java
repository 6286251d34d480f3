/*
 * Picasso calls canHandleRequest first and then load on a request whose URI scheme is video. load
 * decodes one frame with MediaMetadataRetriever and reports the result as read from disk.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Serves "video:<path>" requests with a frame of the video file.
 */
public class VideoRequestHandler extends RequestHandler {
    public static final String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME_VIDEO.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(data.uri.getSchemeSpecificPart());
            Bitmap frame = retriever.getFrameAtTime();
            // getFrameAtTime can return null, and this is turned into an IOException so that
            // Picasso counts it as a failed load.
            if (frame == null) throw new IOException("no frame in " + data.uri);
            return new Result(frame, Picasso.LoadedFrom.DISK);
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            retriever.release();
        }
    }
}
