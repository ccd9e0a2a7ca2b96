package com.engine.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import kids.doodledraw.best.photo.apps.R;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app the way a user does: starts AllInOneActivity, taps its real views, and lets the
 * main looper run after each step.
 */
public final class AppDriver {
    private AppDriver() {
    }

    public static AllInOneActivity start() {
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        // setup() runs the activity to resumed; idling then runs work posted on the way, such as
        // fragment commits.
        idle();
        return activity;
    }

    public static void idle() {
        // Runs every task due on the main looper; posted work such as fragment transactions waits
        // until then.
        shadowOf(getMainLooper()).idle();
    }

    public static Fragment screen(AllInOneActivity activity) {
        // Null before any screen has been added to fragment_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Taps the view with this id on the screen that is up, then lets the app settle.
     */
    public static void tap(AllInOneActivity activity, int id) {
        // requireView throws if the fragment has no view; an id not on this screen gives null and
        // performClick then throws.
        View view = screen(activity).requireView().findViewById(id);
        view.performClick();
        idle();
    }

    /**
     * From home, the blank drawing button: the paint screen with no picture, drawn once as a
     * device shows it before the first touch.
     */
    public static PaintActivity openBlankPaint(AllInOneActivity activity) {
        tap(activity, R.id.btnPaint);
        render(activity);
        return (PaintActivity) screen(activity);
    }

    /**
     * From home, the gallery and its picture at index (assets/pictures in order), drawn once.
     */
    public static PaintActivity openPicture(AllInOneActivity activity, int index) {
        tap(activity, R.id.btnGallery);
        RecyclerView grid = screen(activity).requireView().findViewById(R.id.rvGallery);
        // getChildAt counts only laid-out children, so index must be within the visible rows.
        grid.getChildAt(index).performClick();
        idle();
        render(activity);
        return (PaintActivity) screen(activity);
    }

    /**
     * Draws the activity's window into a bitmap, as the screen shows it (real pixels under
     * {@code @GraphicsMode(NATIVE)}).
     */
    public static Bitmap render(AllInOneActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Throws if the window has not been laid out, since width or height would be 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A finger stroke on view from (x1, y1) to (x2, y2) in several moves.
     */
    public static void stroke(View view, float x1, float y1, float x2, float y2) {
        // All events share this down time so they form one gesture.
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, x1, y1);
        // Eight equal steps; from x 40 to 280 each move adds 30.
        for (int i = 1; i <= 8; i++)
            touch(view, t, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
        touch(view, t, MotionEvent.ACTION_UP, x2, y2);
        idle();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used after this.
        event.recycle();
    }
}
