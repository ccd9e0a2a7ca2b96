package com.burhanrashid52.imageeditor;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

public class TextEditorDialogFragment extends DialogFragment {
    public interface TextEditor {
        void onDone(String inputText, String fontName, int colorCode);
    }

    public static TextEditorDialogFragment show(Activity activity) {
        return show(activity, "", "", 0);
    }

    public static TextEditorDialogFragment show(Activity activity, String text, String colorCode, int style) {
        return new TextEditorDialogFragment();
    }

    public void setOnTextEditorListener(TextEditor textEditor) {
    }
}
