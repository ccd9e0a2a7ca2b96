/*
 * Checks Utils.getThumbnailFromPath. It must return null while the path holds no image, and a
 * bitmap inside the requested box once a PNG is written there.
 */
package com.engine.core;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    @Test
    public void thumbnailFitsTheBoxOrIsNullWithoutAFile() throws Exception {
        File file = new File(Utils.getFullFileName(RuntimeEnvironment.getApplication(), "thumbs", "png"));
        // Nothing has been written to the path yet, so there is no image to decode.
        assertNull(Utils.getThumbnailFromPath(file.getPath(), 60, 60));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap thumb = Utils.getThumbnailFromPath(file.getPath(), 60, 60);
        // The 200 x 100 source becomes 50 x 25, a quarter of each side. That keeps the 2:1 shape
        // inside the 60 x 60 box, where filling the width would give 60 x 30.
        assertEquals("50x25", thumb.getWidth() + "x" + thumb.getHeight());
    }
}
