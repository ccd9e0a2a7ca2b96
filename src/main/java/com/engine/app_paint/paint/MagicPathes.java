package com.engine.app_paint.paint;

import android.graphics.Paint;
import android.graphics.Path;

import com.engine.activities.PaintActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One undo step of the drawing: the strokes drawn with one set of paints.
 */
public class MagicPathes {
    public List<Path> pathes = new ArrayList<Path>();
    public List<Paint> paint = new ArrayList<Paint>();
    public int brushNumber = 0;
    /**
     * Place of this step in the order shared with the editor items (PaintActivity.priority).
     */
    public long priority = 0;

    /**
     * A new empty step drawing with copies of these paints and the same brush.
     */
    public MagicPathes createPaintCopy() {
        MagicPathes copy = new MagicPathes();
        // The paints are copied so edits to one step's paints leave the other's alone; the new
        // step starts with no paths and priority 0.
        for (Paint p : paint)
            copy.paint.add(new Paint(p));
        copy.brushNumber = brushNumber;
        return copy;
    }

    /**
     * Takes the next value of the shared counter, so this step orders after everything made so far.
     */
    public void updatePriority() {
        // Pre-increment leaves the counter and this step with the same value, so the next caller
        // gets a larger one.
        priority = ++PaintActivity.priority;
    }
}
