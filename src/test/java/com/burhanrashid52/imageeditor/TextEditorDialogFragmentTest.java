/*
 * Robolectric test of the text tool on a blank paint screen: adding text through the text dialog,
 * then tapping that text to edit it. It drives the dialog through its text field, colour row, font
 * row and done button. It then checks the editor's child count and the TextView's words, colour
 * and typeface.
 */
package com.burhanrashid52.imageeditor;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.engine.activities.AllInOneActivity;
import com.engine.activities.AppDriver;
import com.engine.core.TypefaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kids.doodledraw.best.photo.apps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TextEditorDialogFragmentTest {
    @Test
    public void textIsAddedAndEditedInChosenFontAndColour() {
        AllInOneActivity activity = AppDriver.start();
        ViewGroup editor = AppDriver.openBlankPaint(activity).requireView().findViewById(R.id.photoEditorView);
        int[] colors = activity.getResources().getIntArray(R.array.brush_colors);
        Typeface wonderland = TypefaceManager.createFromAsset(activity.getAssets(), "beyond _wonderland.ttf");
        AppDriver.tap(activity, R.id.btnText);
        // Empty words add nothing: the editor keeps only the child it started with.
        done(dialog(activity), "", 0, 0);
        assertEquals(1, editor.getChildCount());

        AppDriver.tap(activity, R.id.btnText);
        done(dialog(activity), "Hi", 2, 1);
        TextView text = (TextView) editor.getChildAt(1);
        assertEquals("Hi", text.getText().toString());
        assertEquals(colors[2], text.getCurrentTextColor());
        // assertSame holds because TypefaceManager hands out one cached Typeface per asset path,
        // and the second font of the row is expected to be this asset.
        assertSame(wonderland, text.getTypeface());

        // A tap on the text opens the dialog filled with its words, colour and font.
        AppDriver.stroke(text, 5, 5, 5, 5);
        EditText field = dialog(activity).findViewById(R.id.etText);
        assertEquals("Hi", field.getText().toString());
        assertEquals(colors[2], field.getCurrentTextColor());
        assertSame(wonderland, field.getTypeface());
        done(dialog(activity), "Yo", 0, 0);
        // Editing changes the existing TextView in place instead of adding another child.
        assertEquals(2, editor.getChildCount());
        assertEquals("Yo", text.getText().toString());
        assertEquals(colors[0], text.getCurrentTextColor());
    }

    private static View dialog(AllInOneActivity activity) {
        // The dialog is found by the tag it is shown under.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TextEditorDialogFragment")).requireView();
    }

    private static void done(View dialog, String words, int color, int font) {
        ((EditText) dialog.findViewById(R.id.etText)).setText(words);
        ((ViewGroup) dialog.findViewById(R.id.textColors)).getChildAt(color).performClick();
        ((ViewGroup) dialog.findViewById(R.id.textFonts)).getChildAt(font).performClick();
        dialog.findViewById(R.id.btnTextDone).performClick();
        // Lets pending main-thread work run, so the editor reflects the closed dialog before the
        // next check.
        AppDriver.idle();
    }
}
