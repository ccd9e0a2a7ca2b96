package com.burhanrashid52.imageeditor.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoEditor {
    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView view;
        private boolean pinchTextScalable;

        public Builder(Context context, PhotoEditorView view) {
            this.context = context;
            this.view = view;
        }

        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            this.pinchTextScalable = pinchTextScalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }

    private final PhotoEditorView parentView;

    private PhotoEditor(Builder builder) {
        parentView = builder.view;
    }

    public static ArrayList<String> getEmojis(Context context) {
        return new ArrayList<>();
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
    }

    public void addText(String text, String font, int color) {
    }

    public void addEmoji(String emoji) {
    }

    public void addImage(Bitmap bitmap) {
    }

    public void editText(View view, Typeface typeface, String font, String text, int color) {
    }

    public void clearSelectionLast() {
    }

    public void removeLast() {
    }

    public void clearRedoViews() {
    }

    public void clearAllViews() {
    }

    public boolean isEmpty() {
        return true;
    }

    public void undo() {
    }

    public void redo() {
    }

    public boolean isUndoActive() {
        return false;
    }

    public boolean isRedoActive() {
        return false;
    }

    public long getMaxPriorityUndo() {
        return -1;
    }

    public long getMinPriorityRedo() {
        return Long.MAX_VALUE;
    }

    public void hideViews() {
    }

    public void showViews() {
    }

    public void showViewsWithPriority(long priority) {
    }

    /**
     * Writes the drawing with its items as a PNG file.
     */
    public void saveToFile(File file, OnSaveListener listener) {
        Bitmap bitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
        parentView.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            listener.onFailure(e);
            return;
        }
        listener.onSuccess(file.getPath());
    }
}
