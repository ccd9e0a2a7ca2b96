package com.engine.activities;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import kids.doodledraw.best.photo.apps.R;

/**
 * Starts the app as Android would, lets it settle, writes target/launch.png and prints the screen
 * that is up. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        AllInOneActivity activity = AppDriver.start();
        Bitmap bitmap = AppDriver.render(activity);
        // Relative to the working directory; target/ must already exist, as it does under Maven.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null if no screen was added, printed as "none".
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("Screen up: " + (screen == null ? "none" : screen.getClass().getSimpleName() + " (" + screen.getTag() + ")"));
        System.out.println("Picture of the window: " + png.getAbsolutePath());
    }
}
