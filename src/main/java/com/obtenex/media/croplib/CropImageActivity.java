/*
 * Loads the source image downsampled so its longer side is at most MAX_EDGE, shows it fitted in an
 * ImageView, and lays a movable crop frame over it. placeFrame records in shown where the fitted
 * bitmap sits, and both dragging and saving work from that rectangle. Dragging clamps the frame
 * inside it, and saveCrop maps the frame from view pixels back to bitmap pixels. The result copies
 * the request's extras, so the identity flag from Crop.start comes back with the output Uri.
 */
package com.obtenex.media.croplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtenex.R;
import com.obtenex.utilities.UILog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image with a crop frame that can be dragged over it; "done" writes the framed part as
 * a JPEG to the output file Uri, back cancels.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";
    private static final int MAX_EDGE = 2048;

    private Bitmap bitmap;
    private ImageView image;
    private View frame;
    /** Where the bitmap is drawn inside the ImageView (fitCenter). */
    private final RectF shown = new RectF();
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        image = findViewById(R.id.crop_image);
        frame = findViewById(R.id.crop_frame);
        // An unreadable source ends the activity at once with no result set.
        bitmap = load(getIntent().getData());
        if (bitmap == null) {
            finish();
            return;
        }
        image.setImageBitmap(bitmap);
        // Posted so it runs after layout, once the ImageView has a size; before that its width is
        // 0 and so would the scale be.
        image.post(this::placeFrame);
        frame.setOnTouchListener(this::dragFrame);
        findViewById(R.id.crop_done).setOnClickListener(v -> saveCrop());
    }

    private Bitmap load(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // This first pass reads only the dimensions and decodes no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            UILog.i(TAG, "load(), " + e);
            return null;
        }
        // The sample size doubles until the longer edge fits. For a 5000×3000 image, 5000/1 and
        // 5000/2 both exceed 2048, while 5000/4 = 1250, so sample is 4 and the bitmap is 1250×750.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_EDGE) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            UILog.i(TAG, "load(), " + e);
            return null;
        }
    }

    private void placeFrame() {
        // This is fitCenter's scale: the smaller ratio, so the whole bitmap fits. A 1080×1500 view
        // and a 1250×750 bitmap give min(0.864, 2.0) = 0.864. The image shows as 1080×648 with its
        // top at (1500−648)/2 = 426.
        float scale = Math.min((float) image.getWidth() / bitmap.getWidth(), (float) image.getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        shown.set((image.getWidth() - w) / 2, (image.getHeight() - h) / 2, (image.getWidth() + w) / 2, (image.getHeight() + h) / 2);
        boolean square = getIntent().getBooleanExtra(Crop.EXTRA_SQUARE, false);
        // A square frame takes the shorter shown side; otherwise the frame covers the whole shown
        // image. In the example above that is 648×648 or 1080×648.
        int fw = Math.round(square ? Math.min(w, h) : w), fh = Math.round(square ? Math.min(w, h) : h);
        frame.setLayoutParams(new FrameLayout.LayoutParams(fw, fh));
        frame.setX(shown.centerX() - fw / 2f);
        frame.setY(shown.centerY() - fh / 2f);
    }

    private boolean dragFrame(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves by the finger's raw-screen delta, clamped so the frame stays inside shown.
            // lastX and lastY are updated on every event, including the down event, so the first
            // move measures from the touch point.
            v.setX(Math.max(shown.left, Math.min(shown.right - v.getWidth(), v.getX() + e.getRawX() - lastX)));
            v.setY(Math.max(shown.top, Math.min(shown.bottom - v.getHeight(), v.getY() + e.getRawY() - lastY)));
        }
        lastX = e.getRawX();
        lastY = e.getRawY();
        return true;
    }

    private void saveCrop() {
        // This is the view-to-bitmap ratio. In the example, 1250/1080 ≈ 1.157, so a frame 100 px
        // right of shown.left starts at bitmap x 116.
        float scale = bitmap.getWidth() / shown.width();
        int x = Math.max(0, Math.round((frame.getX() - shown.left) * scale));
        int y = Math.max(0, Math.round((frame.getY() - shown.top) * scale));
        // Rounding can push the edge past the bitmap; the min keeps x+w and y+h inside it.
        int w = Math.min(bitmap.getWidth() - x, Math.round(frame.getWidth() * scale));
        int h = Math.min(bitmap.getHeight() - y, Math.round(frame.getHeight() * scale));
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri's path is opened as a plain file, so only a file Uri works as the output.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(bitmap, x, y, w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            UILog.i(TAG, "saveCrop(), " + e);
            // A write error ends the activity without setting a result, which the caller receives
            // as cancelled.
            finish();
            return;
        }
        // putExtras(getIntent()) copies every request extra into the result, including the
        // identity flag.
        setResult(RESULT_OK, new Intent().setData(output).putExtras(getIntent()));
        finish();
    }
}
