package com.obtenex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.obtenex.R;
import com.obtenex.media.croplib.Crop;
import com.obtenex.media.croplib.CropImageActivity;
import com.obtenex.media.explorer.ExplorerCell;
import com.obtenex.media.explorer.FileExplorer;
import com.obtenex.utilities.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaScreensTest {

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ExplorerCell) list.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        return -1;
    }

    @Test
    public void fileExplorerReturnsPickedFile() throws Exception {
        File docs = new File(AppFolders.getInstance().ROOT_DIR, "docs");
        docs.mkdirs();
        File report = new File(docs, "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(new byte[2500]);
        }
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
        ListView list = explorer.getListView();
        int folder = rowOf(list, "docs/");
        list.performItemClick(null, folder, 0);
        assertEquals("", ((ExplorerCell) list.getAdapter().getItem(0)).data);
        assertEquals("../", ((ExplorerCell) list.getAdapter().getItem(1)).name);
        int file = rowOf(list, "report.pdf");
        assertEquals("2 KB", ((ExplorerCell) list.getAdapter().getItem(file)).data);
        list.performItemClick(null, file, 0);
        ShadowActivity shadow = shadowOf(explorer);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(report.getPath(), shadow.getResultIntent().getStringExtra("document_path"));
    }

    @Test
    public void cropCutsSquare() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File cropped = new File(source.getParent(), "cropped");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new Crop(Uri.fromFile(source)).output(Uri.fromFile(cropped)).asSquare().start(caller, "is_send_camere_photo");
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, request.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.crop_done).performClick();
        Intent result = shadowOf(crop).getResultIntent();
        assertTrue(result.getBooleanExtra("is_send_camere_photo", false));
        Bitmap out = BitmapFactory.decodeStream(new java.io.FileInputStream(cropped));
        assertEquals(150, out.getWidth());
        assertEquals(150, out.getHeight());
    }
}
