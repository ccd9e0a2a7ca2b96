/*
 * Tests navigation between the home, gallery and paint screens, and opening a photo picked through
 * the system picker. Each test gets its own started activity, since JUnit builds a new instance
 * per test method. arg reads a string argument of the screen in the fragment container, and back
 * taps the paint screen's back button and returns the screen that is then up.
 */
package com.engine.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import kids.doodledraw.best.photo.apps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private final AllInOneActivity a = AppDriver.start();

    private String arg(String key) {
        // requireArguments throws when the screen was given no arguments.
        return AppDriver.screen(a).requireArguments().getString(key);
    }

    /** The paint screen's back; with nothing drawn it leaves at once, without the save dialog. */
    private Object back() {
        AppDriver.tap(a, R.id.btnBack);
        return AppDriver.screen(a);
    }

    @Test
    public void blankDrawingAndGalleryPicturesWithArrowsAndBackPaths() {
        PaintActivity blank = AppDriver.openBlankPaint(a);
        assertNull(arg("assetPath"));
        assertEquals(View.INVISIBLE, blank.requireView().findViewById(R.id.btnRight).getVisibility());
        assertTrue(back() instanceof HomeActivity);

        AppDriver.tap(a, R.id.btnGallery);
        RecyclerView grid = AppDriver.screen(a).requireView().findViewById(R.id.rvGallery);
        assertEquals(3, grid.getAdapter().getItemCount());
        AppDriver.tap(a, R.id.btnGalleryBack);
        assertTrue(AppDriver.screen(a) instanceof HomeActivity);
        AppDriver.openPicture(a, 1);
        assertEquals("pictures/picture2.png", arg("assetPath"));
        // The arrows wrap over the three pictures: from picture2 two rights reach picture3 then
        // picture1, and a left from picture1 goes to picture3.
        AppDriver.tap(a, R.id.btnRight);
        AppDriver.tap(a, R.id.btnRight);
        assertEquals("pictures/picture1.png", arg("assetPath"));
        AppDriver.tap(a, R.id.btnLeft);
        assertEquals("pictures/picture3.png", arg("assetPath"));
        // The system's back returns to the gallery, which still lists the pictures of its folder.
        a.onBackPressed();
        AppDriver.idle();
        grid = AppDriver.screen(a).requireView().findViewById(R.id.rvGallery);
        assertEquals(3, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();
        AppDriver.idle();
        // A picture opened from the gallery returns to the gallery.
        assertTrue(back() instanceof GalleryActivity);
    }

    @Test
    public void photoAsksPermissionThenOpensThePickedImage() throws Exception {
        ShadowActivity shadow = shadowOf(a);
        AppDriver.tap(a, R.id.btnPhoto);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The photo button requests permissions with code 100, which the results below reuse.
        assertEquals(100, request.requestCode);
        shadow.getNextStartedActivity(); // the system's permission dialog
        // A denial toasts and starts nothing.
        a.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{-1});
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        // Granting at the application level lets the next photo tap go straight to the picker.
        shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{0});
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivity().getAction());
        AppDriver.tap(a, R.id.btnPhoto);
        Intent picker = shadow.getNextStartedActivity();

        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picked photo is a one-pixel PNG of colour 0xFF00FF00.
            Bitmap.createBitmap(new int[]{0xFF00FF00}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picker's result to the activity as a successful pick of that file's URI.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle();
        assertEquals("true", arg("isExternalPicture"));
        View view = AppDriver.screen(a).requireView().findViewById(R.id.photoEditorView);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the editor view, in window coordinates, shows the photo's colour.
        assertEquals(0xFF00FF00, AppDriver.render(a).getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2));
        // Back from an external photo returns home.
        assertTrue(back() instanceof HomeActivity);
    }
}
