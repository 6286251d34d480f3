/*
 * A Picasso request handler that answers any request, whatever its URI, with a stream over one
 * fixed byte array. When the array is null it declines, and Picasso's other handlers take the
 * request.
 */
package com.obtenex.media.picasso;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Serves every request of its Picasso with the given (decrypted) image bytes.
 */
public class ByteArrayRequestHandler extends RequestHandler {
    private final byte[] bytes;

    public ByteArrayRequestHandler(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return bytes != null;
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // Each load opens a new stream over the same array, and reports the source to Picasso as
        // memory.
        return new Result(new ByteArrayInputStream(bytes), Picasso.LoadedFrom.MEMORY);
    }
}
