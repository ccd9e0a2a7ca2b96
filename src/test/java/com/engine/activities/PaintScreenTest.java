/*
 * Tests the paint screen's drawing tools with native graphics, so colours read back are real
 * rendered pixels. Each test starts from a blank paint screen opened in open(); helpers tap panel
 * children, draw horizontal strokes across the PaintView, and sample colours by rendering that
 * view into a fresh bitmap. Expected colours come from the brush, neon and background colour
 * arrays in resources.
 */
package com.engine.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.burhanrashid52.imageeditor.photoeditor.PhotoEditorView;
import com.engine.app_paint.paint.PaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kids.doodledraw.best.photo.apps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintScreenTest {
    private AllInOneActivity a;
    private PaintActivity p;
    private PaintView v;
    private int[] colors;

    @Before
    public void open() {
        a = AppDriver.start();
        p = AppDriver.openBlankPaint(a);
        // Strokes and renders target the PaintView inside the editor view, not the editor view
        // itself.
        v = this.<PhotoEditorView>find(R.id.photoEditorView).getPaintView();
        colors = p.getResources().getIntArray(R.array.brush_colors);
    }

    private <T extends View> T find(int id) {
        return p.requireView().findViewById(id);
    }

    private void click(int panel, int child) {
        this.<ViewGroup>find(panel).getChildAt(child).performClick();
        // Lets the click's queued work run before the next step.
        AppDriver.idle();
    }

    /** Child 0 of the colour panel is the random colour, then one per R.array.brush_colors. */
    private void color(int i) {
        click(R.id.colorPanel, i + 1);
    }

    private void line(int y) {
        // Every stroke spans x 40 to 280 on row y, so it crosses column 160, where px samples.
        AppDriver.stroke(v, 40, y, 280, y);
    }

    private int px(int y) {
        return band(y, 0).iterator().next();
    }

    /** The colours of rows y-d..y+d, of column 160 alone for d = 0. */
    private Set<Integer> band(int y, int d) {
        // A fresh bitmap per call, so each read shows the current state, including after undo.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        Set<Integer> set = new HashSet<>();
        // For d = 0 only the pixel (160, y); otherwise every column of rows y-d to y+d, so
        // band(30, 8) covers rows 22 to 38.
        for (int x = d == 0 ? 160 : 0; x < (d == 0 ? 161 : b.getWidth()); x++)
            for (int dy = -d; dy <= d; dy++)
                set.add(b.getPixel(x, y + dy));
        return set;
    }

    /** The level of the grey (black blended over white) at (160, y). */
    private int grey(int y) {
        int c = px(y);
        // Requires an opaque grey: 0xFF808080 has low byte 0x80, and 0x80 * 0x010101 | 0xFF000000
        // gives it back, so 0x80 is returned.
        assertEquals((c & 0xFF) * 0x010101 | 0xFF000000, c);
        return c & 0xFF;
    }

    @Test
    public void previewTogglesOnPress() {
        // Only ACTION_DOWN is sent; the first press turns preview on, the second turns it off.
        for (boolean preview : new boolean[]{true, false}) {
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
            find(R.id.btnPreview).dispatchTouchEvent(down);
            assertEquals(preview, v.isPreview());
        }
    }

    @Test
    public void eachStrokeIsOneStepInItsColourAndUndoRedoMoveThem() {
        int[] ys = {30, 80, 130, 180, 230, 280};
        AppDriver.tap(a, R.id.brush1);
        color(0);
        line(ys[0]);
        assertEquals(colors[0], px(ys[0]));
        assertEquals(View.VISIBLE, find(R.id.btnUndo).getVisibility());
        AppDriver.tap(a, R.id.brush11);
        line(ys[1]);
        line(ys[2]);
        // Rows 122 to 138 hold both the chosen colour and 0xFFFFEB3B.
        assertTrue(band(ys[2], 8).containsAll(List.of(colors[0], 0xFFFFEB3B)));
        AppDriver.tap(a, R.id.brush13);
        color(7);
        line(ys[3]);
        assertEquals(0xFFFFF59D, px(ys[3]));
        // Six rows below the brush13 stroke's centre the pixel is grey and darker than 0xC0.
        assertTrue(grey(ys[3] + 6) < 0xC0);
        AppDriver.tap(a, R.id.brush19);
        line(ys[4]);
        assertEquals(colors[7], px(ys[4]));
        // With brush19 the grey 9 rows below the centre is darker than the grey 9 rows above.
        assertTrue(grey(ys[4] + 9) < grey(ys[4] - 9));
        click(R.id.patternsContainer, 0);
        color(3);
        line(ys[5]);
        assertTrue(band(ys[5], 8).contains(colors[3]));
        // Six strokes give six undo steps.
        assertEquals(6, v.getMaxPriorityUndo());
        for (int i = 5; i >= 0; i--) {
            AppDriver.tap(a, R.id.btnUndo);
            // Each undo removes only the newest stroke: its rows turn all white (-1 is 0xFFFFFFFF)
            // while the previous stroke's rows still hold more than one colour.
            assertEquals(Set.of(-1), band(ys[i], 8));
            assertTrue(i == 0 || band(ys[i - 1], 8).size() > 1);
        }
        assertEquals(View.INVISIBLE, find(R.id.btnUndo).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.btnRedo).getVisibility());
        AppDriver.tap(a, R.id.btnRedo);
        // One redo restores only the first stroke; the second stroke's rows stay white.
        assertEquals(colors[0], px(ys[0]));
        assertEquals(Set.of(-1), band(ys[1], 8));
        assertEquals(View.VISIBLE, find(R.id.btnUndo).getVisibility());
    }

    @Test
    public void randomColourWidthEraserAndBackground() {
        click(R.id.colorPanel, 0);
        line(30);
        line(90);
        List<Integer> neon = Arrays.stream(p.getResources().getIntArray(R.array.neon_colors)).boxed().toList();
        assertTrue(neon.contains(px(30)) && neon.contains(px(90)) && px(30) != px(90));
        // At the default width the stroke on row 30 does not reach row 42.
        assertEquals(-1, px(42));
        this.<SeekBar>find(R.id.sbStrokeWidth).setProgress(29);
        line(150);
        // After progress 29 the stroke is wide enough that row 162 matches its centre row 150.
        assertEquals(px(150), px(162));
        AppDriver.tap(a, R.id.btnEraser);
        line(30);
        assertEquals(-1, px(30));
        // The eraser whitens row 30 and leaves the stroke at row 90.
        assertTrue(neon.contains(px(90)));

        AppDriver.tap(a, R.id.btnNew);
        // Something is drawn, so the save dialog asks first; No clears and offers the backgrounds.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnDialogNo).performClick();
        assertEquals(View.VISIBLE, find(R.id.colorBGPanelScroll).getVisibility());
        // Strokes drawn while the panel is up stay over the new background.
        line(30);
        line(150);
        int stroke = px(30);
        click(R.id.colorBGPanel, 2);
        // The row-90 stroke was cleared by No, so rows 82 to 98 hold only the third background
        // colour.
        assertEquals(Set.of(p.getResources().getIntArray(R.array.bg_colors)[2]), band(90, 8));
        assertEquals(stroke, px(30));
    }
}
