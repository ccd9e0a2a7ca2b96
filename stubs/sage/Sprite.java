/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A drawable centred on (mX, mY), a point in the game view's pixels. A circular body has a radius
 * of half the drawable's width.
 */
public abstract class Sprite extends GameObject {
    protected double mX;
    protected double mY;
    /**
     * The drawable's size in pixels.
     */
    protected final int mWidth;
    protected final int mHeight;
    private final Drawable mDrawable;
    private final BodyType mBodyType;

    protected Sprite(GameEngine gameEngine, int drawableRes, BodyType bodyType) {
        mDrawable = gameEngine.mActivity.getDrawable(drawableRes);
        mBodyType = bodyType;
        mWidth = mDrawable.getIntrinsicWidth();
        mHeight = mDrawable.getIntrinsicHeight();
    }

    /**
     * Called by the engine for both sprites when their circular bodies overlap.
     */
    public void onCollision(GameEngine gameEngine, Sprite otherObject) {
    }

    boolean collidesWith(Sprite other) {
        if (mBodyType != BodyType.Circular || other.mBodyType != BodyType.Circular)
            return false;
        double distance = Math.hypot(mX - other.mX, mY - other.mY);
        return distance < (mWidth + other.mWidth) / 2.0;
    }

    @Override
    void onDraw(Canvas canvas) {
        int left = (int) (mX - mWidth / 2.0), top = (int) (mY - mHeight / 2.0);
        mDrawable.setBounds(left, top, left + mWidth, top + mHeight);
        mDrawable.draw(canvas);
    }
}
