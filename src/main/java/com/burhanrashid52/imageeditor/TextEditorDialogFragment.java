/*
 * A dialog for writing a text and choosing its colour and font. show packs the starting text,
 * colour string and font index into the arguments and adds the fragment with showNow, so the
 * caller gets the fragment back already added and can set the listener on it. onCreateView reads
 * those arguments into the color and font fields and builds one swatch per brush colour and one
 * sample per font. Every swatch and sample click changes a field and then calls showChoice, which
 * repaints the text field. Done hands the result to the TextEditor listener, so the listener must
 * be set before Done is tapped.
 */
package com.burhanrashid52.imageeditor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.engine.core.TypefaceManager;

import kids.doodledraw.best.photo.apps.R;

/**
 * Asks for the words of a text, its colour (one of the brush colours) and its font.
 */
public class TextEditorDialogFragment extends DialogFragment {
    public interface TextEditor {
        /**
         * fontName is the asset name from FONTS rather than its index, and colorCode is an ARGB
         * int rather than the "#AARRGGBB" string that show takes in.
         */
        void onDone(String inputText, String fontName, int colorCode);
    }

    /** The fonts to pick from, as asset names; a text's font travels as its index here. */
    public static final String[] FONTS = {"Nunito-Black.ttf", "beyond _wonderland.ttf"};

    /**
     * The fragment manager tag that showNow adds the dialog under.
     */
    private static final String TAG = "TextEditorDialogFragment";

    private TextEditor textEditor;
    private EditText etText;
    /**
     * The current pick as an ARGB int; font below is an index into FONTS.
     */
    private int color;
    private int font;

    /**
     * Starts with an empty field, colors[0] (from the empty colour code) and FONTS[0].
     */
    public static TextEditorDialogFragment show(Activity activity) {
        return show(activity, "", "", 0);
    }

    /**
     * Opens the dialog filled with text, the colour as "#AARRGGBB" (empty for the first brush
     * colour) and the index of the font in FONTS.
     */
    public static TextEditorDialogFragment show(Activity activity, String text, String colorCode, int style) {
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("color", colorCode);
        args.putInt("font", style);
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        fragment.setArguments(args);
        // The cast requires the activity to be a FragmentActivity, or it throws
        // ClassCastException.
        fragment.showNow(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
        return fragment;
    }

    public void setOnTextEditorListener(TextEditor textEditor) {
        this.textEditor = textEditor;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_text_editor, container, false);
        Bundle args = requireArguments();
        int[] colors = getResources().getIntArray(R.array.brush_colors);
        String colorCode = args.getString("color");
        // An empty code gives the first brush colour; anything else must parse, e.g. "#FFFF0000"
        // gives opaque red, and Color.parseColor throws IllegalArgumentException on text it cannot
        // read.
        color = colorCode.isEmpty() ? colors[0] : Color.parseColor(colorCode);
        // The index must lie in 0 to FONTS.length - 1, because showChoice and Done both index
        // FONTS with it.
        font = args.getInt("font");

        etText = view.findViewById(R.id.etText);
        etText.setText(args.getString("text"));

        ViewGroup colorRow = view.findViewById(R.id.textColors);
        for (int c : colors) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(c);
            swatch.setOnClickListener(v -> {
                color = c;
                showChoice();
            });
            // Width 0 with weight 1 gives every swatch an equal share of the row, with 2 px gaps
            // on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(2, 0, 2, 0);
            colorRow.addView(swatch, params);
        }

        ViewGroup fontRow = view.findViewById(R.id.textFonts);
        for (int i = 0; i < FONTS.length; i++) {
            TextView sample = new TextView(getContext());
            sample.setText(R.string.text_font_sample);
            sample.setTextSize(24);
            sample.setGravity(Gravity.CENTER);
            sample.setTypeface(TypefaceManager.createFromAsset(requireContext().getAssets(), FONTS[i]));
            // A final copy of i, since the lambda cannot capture the changing loop variable.
            int index = i;
            sample.setOnClickListener(v -> {
                font = index;
                showChoice();
            });
            fontRow.addView(sample, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // Empty words add nothing.
        view.findViewById(R.id.btnTextDone).setOnClickListener(v -> {
            // The listener gets FONTS[font], an asset name, along with the colour int, and the
            // dialog closes either way.
            String text = etText.getText().toString();
            if (!text.isEmpty())
                textEditor.onDone(text, FONTS[font], color);
            dismiss();
        });

        // Paints the field in the starting colour and font before the dialog first shows.
        showChoice();
        return view;
    }

    /**
     * The text field shows the picked colour and font.
     */
    private void showChoice() {
        etText.setTextColor(color);
        etText.setTypeface(TypefaceManager.createFromAsset(requireContext().getAssets(), FONTS[font]));
    }
}
