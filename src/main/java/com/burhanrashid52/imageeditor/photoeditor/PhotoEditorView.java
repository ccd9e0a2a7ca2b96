/*
 * A FrameLayout whose first child is a PaintView filling it, so views added to this layout later
 * stack above the drawing. getPaintView exposes that drawing surface.
 */
package com.burhanrashid52.imageeditor.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.engine.app_paint.paint.PaintView;

public class PhotoEditorView extends FrameLayout {
    private final PaintView paintView;

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintView = new PaintView(context);
        addView(paintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PaintView getPaintView() {
        return paintView;
    }
}
