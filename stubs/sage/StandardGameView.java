/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Draws the engine's objects, layer by layer; the engine changes the layers only while holding
 * their lock.
 */
public class StandardGameView extends View {
    private List<List<GameObject>> mLayers;

    public StandardGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setGameObjects(List<List<GameObject>> layers) {
        mLayers = layers;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (mLayers) {
            for (List<GameObject> layer : mLayers) {
                for (GameObject gameObject : layer)
                    gameObject.onDraw(canvas);
            }
        }
    }
}
