package com.burhanrashid52.imageeditor.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.burhanrashid52.imageeditor.TextEditorDialogFragment;
import com.engine.activities.PaintActivity;
import com.engine.core.TypefaceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import kids.doodledraw.best.photo.apps.R;

/**
 * Places texts, emoji and stickers over the drawing of a PhotoEditorView. Each item takes the next
 * value of the priority counter it shares with the strokes (PaintActivity.priority), so undo,
 * redo and playback can interleave both layers.
 */
public class PhotoEditor {
    /**
     * Both are called on the thread that called saveToFile, before it returns.
     */
    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView view;
        /**
         * Off unless set; even when on, only texts scale with two fingers.
         */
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

    /**
     * A placed view, its kind, its place in the shared order and, for texts and emoji, its font.
     */
    private static class Item {
        final View view;
        final ViewType type;
        final long priority;
        /**
         * Not final, since editText replaces it; null for images.
         */
        String font;

        Item(View view, ViewType type, long priority, String font) {
            this.view = view;
            this.type = type;
            this.priority = priority;
            this.font = font;
        }
    }

    private static final String EMOJI_FONT = "emojione-android.ttf";

    private final Context context;
    private final PhotoEditorView parentView;
    private final boolean pinchTextScalable;
    /** Shown items, oldest first. */
    private final ArrayList<Item> items = new ArrayList<>();
    /** Undone items; the last one is redone first. */
    private final ArrayList<Item> redoItems = new ArrayList<>();
    /** The item showing the selection frame, or null. */
    private Item selected;
    /**
     * Must be set before any item is added, removed or touched, as every path calls it without a
     * null check.
     */
    private OnPhotoEditorListener listener;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        parentView = builder.view;
        pinchTextScalable = builder.pinchTextScalable;
    }

    /**
     * The emoji offered in the emoji grid.
     */
    public static ArrayList<String> getEmojis(Context context) {
        // A new list, so callers may change it freely.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.photo_editor_emoji)));
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
        this.listener = listener;
    }

    public void addText(String text, String font, int color) {
        TextView textView = newTextView(text, font, 40);
        textView.setTextColor(color);
        // The click below reads item.font at click time, so a font set later by editText is what
        // the dialog receives.
        Item item = addItem(textView, ViewType.TEXT, font);
        // A click hands the dialog the colour as "#AARRGGBB" and the font as its place in the
        // dialog's font list.
        textView.setOnClickListener(v -> listener.onEditTextChangeListener(v, textView.getText().toString(),
                String.format("#%08X", textView.getCurrentTextColor()),
                Arrays.asList(TextEditorDialogFragment.FONTS).indexOf(item.font)));
    }

    public void addEmoji(String emoji) {
        // Emoji are TextViews drawn in the emoji font, larger than texts (56 sp against 40 sp).
        addItem(newTextView(emoji, EMOJI_FONT, 56), ViewType.EMOJI, EMOJI_FONT);
    }

    public void addImage(Bitmap bitmap) {
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setPadding(8, 8, 8, 8);
        addItem(imageView, ViewType.IMAGE, null);
    }

    /**
     * Gives a placed text new words, font and colour.
     */
    public void editText(View view, Typeface typeface, String font, String text, int color) {
        TextView textView = (TextView) view;
        textView.setTypeface(typeface);
        textView.setText(text);
        textView.setTextColor(color);
        // view must be a shown item; for an undone or unknown view find returns null and this line
        // throws.
        find(view).font = font;
    }

    /**
     * Drops the selection frame of the newest item.
     */
    public void clearSelectionLast() {
        if (selected != null) {
            selected.view.setBackground(null);
            selected = null;
        }
    }

    /**
     * Takes the newest item away for good.
     */
    public void removeLast() {
        if (items.isEmpty())
            return;
        // Unlike undo, the item is not kept for redo, and the listener hears the new count.
        Item item = items.remove(items.size() - 1);
        if (item == selected)
            selected = null;
        parentView.removeView(item.view);
        listener.onRemoveViewListener(items.size());
    }

    /**
     * The only place besides clearAllViews that empties redo; adding an item leaves redo items in
     * place.
     */
    public void clearRedoViews() {
        redoItems.clear();
    }

    public void clearAllViews() {
        for (Item item : items)
            parentView.removeView(item.view);
        // Redo is emptied as well, so nothing cleared here can come back.
        items.clear();
        redoItems.clear();
        selected = null;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Takes the newest shown item off the drawing and keeps it for redo.
     */
    public void undo() {
        if (items.isEmpty())
            return;
        // Unlike removeLast, the listener is not told and the selection is left as it is.
        Item item = items.remove(items.size() - 1);
        parentView.removeView(item.view);
        redoItems.add(item);
    }

    /**
     * Puts the last undone item back.
     */
    public void redo() {
        if (redoItems.isEmpty())
            return;
        Item item = redoItems.remove(redoItems.size() - 1);
        // addView(View) reuses the LayoutParams the view kept from its first add, so it comes back
        // centred with its translation.
        parentView.addView(item.view);
        items.add(item);
    }

    public boolean isUndoActive() {
        return !items.isEmpty();
    }

    public boolean isRedoActive() {
        return !redoItems.isEmpty();
    }

    /**
     * The highest priority shown, or -1 when nothing is shown.
     */
    public long getMaxPriorityUndo() {
        long res = -1;
        // Scans every item rather than taking the last: undo, add, redo leaves an older priority
        // after a newer one.
        for (Item item : items)
            res = Math.max(res, item.priority);
        return res;
    }

    /**
     * The lowest priority that can be redone, or Long.MAX_VALUE when there is none.
     */
    public long getMinPriorityRedo() {
        long res = Long.MAX_VALUE;
        // Scans every item, since redo items need not be in priority order.
        for (Item item : redoItems)
            res = Math.min(res, item.priority);
        return res;
    }

    public void hideViews() {
        for (Item item : items)
            item.view.setVisibility(View.INVISIBLE);
    }

    public void showViews() {
        showViewsWithPriority(Long.MAX_VALUE);
    }

    /**
     * Shows the items made up to the given priority, as playback reaches it.
     */
    public void showViewsWithPriority(long priority) {
        // Items above the priority are never hidden here; hideViews must have run first for
        // playback.
        for (Item item : items)
            if (item.priority <= priority)
                item.view.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the drawing with its items as a PNG file, without the selection frame.
     */
    public void saveToFile(File file, OnSaveListener listener) {
        // createBitmap throws when the view has not been laid out, because its width or height is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
        // The frame is taken off and put back, so saving leaves the selection as it was.
        Drawable frame = selected != null ? selected.view.getBackground() : null;
        if (frame != null)
            selected.view.setBackground(null);
        parentView.draw(new Canvas(bitmap));
        if (frame != null)
            selected.view.setBackground(frame);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Also covers failure to open the file, as FileNotFoundException is an IOException.
            listener.onFailure(e);
            return;
        }
        // Reached only after try-with-resources has closed the stream.
        listener.onSuccess(file.getPath());
    }

    private TextView newTextView(String text, String font, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTypeface(TypefaceManager.createFromAsset(context.getAssets(), font));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setPadding(8, 8, 8, 8);
        return textView;
    }

    /**
     * Puts the view in the middle of the drawing, framed as the newest item, and makes it movable.
     */
    private Item addItem(View view, ViewType type, String font) {
        // Pre-increment: the item takes the next value of the shared counter, one above the last
        // stroke or item.
        Item item = new Item(view, type, ++PaintActivity.priority, font);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(3, Color.parseColor("#FF2196F3"));
        view.setBackground(frame);
        view.setOnTouchListener(new MoveListener(item));
        // New items start centred; moving later changes only the translation.
        parentView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        items.add(item);
        // selected now points at this item; the previously selected view keeps its frame
        // background.
        selected = item;
        // The count includes the item just added.
        listener.onAddViewListener(type, items.size());
        return item;
    }

    private Item find(View view) {
        for (Item item : items)
            if (item.view == view)
                return item;
        return null;
    }

    /**
     * One finger moves the item; two fingers scale a text when pinch scaling is on. A touch that
     * does not move is a click.
     */
    private class MoveListener implements View.OnTouchListener {
        private final Item item;
        private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private float downX, downY, startTranslationX, startTranslationY, startDistance, startScale;
        private boolean moved, scaling;

        MoveListener(Item item) {
            this.item = item;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates, because view coordinates shift as the view is
                    // translated under the finger.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startTranslationX = v.getTranslationX();
                    startTranslationY = v.getTranslationY();
                    moved = false;
                    scaling = false;
                    listener.onStartViewChangeListener(item.type);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the second finger starts a pinch; a third one is ignored.
                    if (pinchTextScalable && item.type == ViewType.TEXT && event.getPointerCount() == 2) {
                        scaling = true;
                        // Marked as moved so that lifting after a pinch is not taken as a click.
                        moved = true;
                        startDistance = distance(v, event);
                        startScale = v.getScaleX();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once scaling has started, a single remaining finger neither scales nor moves
                    // the view.
                    if (scaling && event.getPointerCount() >= 2) {
                        // E.g. fingers 100 px apart at the start and 150 px now turn scale 1.0
                        // into 1.5.
                        float scale = startScale * distance(v, event) / startDistance;
                        v.setScaleX(scale);
                        v.setScaleY(scale);
                    } else if (!scaling) {
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // Slop is checked on each axis separately; after that every move counts.
                        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
                            moved = true;
                        if (moved) {
                            // Offsets are measured from the down position, so small rounding
                            // errors do not build up.
                            v.setTranslationX(startTranslationX + dx);
                            v.setTranslationY(startTranslationY + dy);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onStopViewChangeListener(item.type);
                    // Fires the OnClickListener that addText sets, which opens the text dialog.
                    if (!moved)
                        v.performClick();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    listener.onStopViewChangeListener(item.type);
                    break;
            }
            // Consuming every event keeps the view's own onTouchEvent from running, so clicks come
            // only from performClick above.
            return true;
        }

        /**
         * The distance between the first two fingers on screen: touch points come in the view's
         * own unscaled coordinates, so they are multiplied by its scale.
         */
        private float distance(View v, MotionEvent event) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return (float) Math.hypot(dx, dy) * v.getScaleX();
        }
    }
}
