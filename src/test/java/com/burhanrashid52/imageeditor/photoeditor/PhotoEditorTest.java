/*
 * Robolectric tests of the paint screen's editor layer: placing and dragging emoji and stickers,
 * confirming or cancelling a new item, undo and redo across strokes and items, the replay, and
 * saving to a file. Each test starts the app on a blank paint screen through open() and places
 * items through pick(). It reads results from the editor's children and its PaintView.
 */
package com.burhanrashid52.imageeditor.photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.engine.activities.AllInOneActivity;
import com.engine.activities.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kids.doodledraw.best.photo.apps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    private AllInOneActivity activity;
    private PhotoEditorView editor;

    @Test
    public void emojiIsPlacedAndDragged() {
        open();
        View emoji = pick(R.id.btnEmoji, R.id.rvEmoji);
        assertEquals(PhotoEditor.getEmojis(activity).get(0), ((TextView) emoji).getText().toString());
        float x = emoji.getLeft() + emoji.getWidth() / 2f, y = emoji.getTop() + emoji.getHeight() / 2f;
        // Dragging from the emoji's centre by 50 right and 30 down moves it by exactly that
        // translation.
        AppDriver.stroke(editor, x, y, x + 50, y + 30);
        assertEquals(50, emoji.getTranslationX(), 0.01);
        assertEquals(30, emoji.getTranslationY(), 0.01);
    }

    @Test
    public void stickerIsPlaced() {
        open();
        ImageView sticker = (ImageView) pick(R.id.btnStickers, R.id.rvStickers);
        assertEquals(128, ((BitmapDrawable) sticker.getDrawable()).getBitmap().getWidth());
        // Another tool closes the sticker grid it left open.
        AppDriver.tap(activity, R.id.btnStickers);
        AppDriver.tap(activity, R.id.btnPencil);
        // The grid is left INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rvStickers).getVisibility());
    }

    @Test
    public void okKeepsAndCancelRemovesTheNewItem() {
        open();
        View panel = activity.findViewById(R.id.okCancelTextEmojiPanel);
        View emoji = pick(R.id.btnEmoji, R.id.rvEmoji);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A new item shows a background frame and the OK/Cancel panel until OK clears both.
        assertNotNull(emoji.getBackground());
        AppDriver.tap(activity, R.id.btnOK);
        assertNull(emoji.getBackground());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        pick(R.id.btnEmoji, R.id.rvEmoji);
        AppDriver.tap(activity, R.id.btnCancel);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Cancel removes only the second emoji, leaving the PaintView and the first emoji.
        assertEquals(2, editor.getChildCount());
        assertEquals(emoji, editor.getChildAt(1));
    }

    /** Emoji, stroke, sticker: undo and redo take them in priority order across both layers. */
    @Test
    public void undoAndRedoFollowPriorityAcrossStrokesAndItems() {
        emojiStrokeSticker();
        StringBuilder states = new StringBuilder(state());
        for (int id : new int[]{R.id.btnUndo, R.id.btnUndo, R.id.btnUndo, R.id.btnRedo, R.id.btnRedo, R.id.btnRedo}) {
            AppDriver.tap(activity, id);
            states.append(", ").append(state());
        }
        // Priorities run emoji 1, stroke 2, sticker 3; each state pairs the highest undoable
        // stroke priority, -1 for none, with the top child's class. Undo removes the sticker, then
        // the stroke, then the emoji, leaving only the PaintView; redo restores them in reverse.
        assertEquals("2 ImageView, 2 TextView, -1 TextView, -1 PaintView, -1 TextView, 2 TextView, 2 ImageView", states.toString());
    }

    /** Play hides the items; the replay brings the emoji back after the stroke, the sticker at the end. */
    @Test
    public void playBringsItemsBackInOrder() {
        emojiStrokeSticker();
        // Confirms the sticker before the replay starts.
        AppDriver.tap(activity, R.id.btnOK);
        AppDriver.tap(activity, R.id.btnPlay);
        View emoji = editor.getChildAt(1), sticker = editor.getChildAt(2);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 500 && sticker.getVisibility() != View.VISIBLE; i++) {
            // Visibilities read as digits, 0 for VISIBLE and 4 for INVISIBLE, so "44" means both
            // hidden and "04" means the emoji is shown with the sticker still hidden.
            String now = emoji.getVisibility() + "" + sticker.getVisibility();
            if (seen.indexOf(now) < 0)
                seen.append(now).append(' ');
            AppDriver.render(activity);
            AppDriver.idle();
        }
        // The replay passes through both hidden, then only the emoji, and the loop ends once the
        // sticker shows.
        assertEquals("44 04 ", seen.toString());
        assertEquals(View.VISIBLE, emoji.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesTheItemsOrReportsFailure() throws IOException {
        open();
        View sticker = pick(R.id.btnStickers, R.id.rvStickers);
        File file = new File(activity.getCacheDir(), "saved.png");
        assertEquals(file.getPath(), save(file));
        Bitmap png;
        try (FileInputStream in = new FileInputStream(file)) {
            png = BitmapFactory.decodeStream(in);
        }
        Bitmap art = ((BitmapDrawable) ((ImageView) sticker).getDrawable()).getBitmap();
        // The sticker art is 128 wide, so (64, 64) is its centre; the saved PNG must hold that
        // same pixel under the sticker's centre.
        assertEquals(art.getPixel(64, 64), png.getPixel(sticker.getLeft() + sticker.getWidth() / 2, sticker.getTop() + sticker.getHeight() / 2));
        // A path beneath a regular file cannot be created, so saving reports onFailure.
        assertEquals("failed", save(new File(file, "x.png")));
    }

    private String save(File file) {
        String[] result = new String[1];
        new PhotoEditor.Builder(activity, editor).build().saveToFile(file, new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(String imagePath) {
                result[0] = imagePath;
            }

            @Override
            public void onFailure(Exception exception) {
                result[0] = "failed";
            }
        });
        // Read right after saveToFile, so a listener not yet called leaves null.
        return result[0];
    }

    private String state() {
        // getMaxPriorityUndo gives -1 once no stroke is left to undo.
        return editor.getPaintView().getMaxPriorityUndo() + " " + editor.getChildAt(editor.getChildCount() - 1).getClass().getSimpleName();
    }

    private void emojiStrokeSticker() {
        open();
        pick(R.id.btnEmoji, R.id.rvEmoji);
        AppDriver.tap(activity, R.id.btnOK);
        // The stroke on the PaintView falls between the emoji and the sticker in priority.
        AppDriver.stroke(editor.getPaintView(), 20, 20, 100, 60);
        pick(R.id.btnStickers, R.id.rvStickers);
    }

    private void open() {
        activity = AppDriver.start();
        editor = AppDriver.openBlankPaint(activity).requireView().findViewById(R.id.photoEditorView);
    }

    /** Opens the emoji or sticker grid and picks its first row; returns the placed item. */
    private View pick(int button, int grid) {
        AppDriver.tap(activity, button);
        ((RecyclerView) activity.findViewById(grid)).getChildAt(0).performClick();
        AppDriver.idle();
        return editor.getChildAt(editor.getChildCount() - 1);
    }
}
