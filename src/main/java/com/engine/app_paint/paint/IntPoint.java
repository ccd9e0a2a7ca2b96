package com.engine.app_paint.paint;

import android.graphics.drawable.Drawable;

/**
 * Where one pattern shape is stamped, at which size type, and the shape to stamp.
 */
public class IntPoint {
    private final int x;
    private final int y;
    private final int sizeType;
    /**
     * The shape can be swapped after construction; position and size type cannot.
     */
    public Drawable shape;

    public IntPoint(int x, int y, int sizeType, Drawable shape) {
        this.x = x;
        this.y = y;
        this.sizeType = sizeType;
        this.shape = shape;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Returns the size type given to the constructor; nothing is drawn at random here.
     */
    public int getRandomSizeType() {
        return sizeType;
    }
}
