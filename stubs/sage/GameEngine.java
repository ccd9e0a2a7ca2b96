/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import sage.sound.SoundManager;

/**
 * Runs the game objects on a background thread at about 50 frames a second: each frame updates
 * them with the elapsed time, checks collisions between sprites and asks the view to redraw.
 * Objects are added and removed between frames, so any thread may call addGameObject and
 * removeGameObject.
 */
public class GameEngine {
    private static final long FRAME_MILLIS = 20;

    final Activity mActivity;
    private final StandardGameView mGameView;
    private final List<List<GameObject>> mLayers = new ArrayList<>();
    private final List<GameObject> mObjectsToAdd = new ArrayList<>();
    private final List<GameObject> mObjectsToRemove = new ArrayList<>();
    private SoundManager mSoundManager;
    private HandlerThread mUpdateThread;
    private Handler mUpdateHandler;
    private long mLastMillis;
    /**
     * One frame: an update with the time since the last frame, then the next frame.
     */
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            update(now - mLastMillis);
            mLastMillis = now;
            mUpdateHandler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public GameEngine(Activity activity, StandardGameView gameView, int layers) {
        mActivity = activity;
        mGameView = gameView;
        for (int i = 0; i < layers; i++)
            mLayers.add(new ArrayList<GameObject>());
        gameView.setGameObjects(mLayers);
    }

    /**
     * Kept for the game's sounds; the balloon game has only the background music, which the
     * activity plays.
     */
    public void setSoundManager(SoundManager soundManager) {
        mSoundManager = soundManager;
    }

    /**
     * The game view's size in pixels; 0 until it is laid out.
     */
    public int getWidth() {
        return mGameView.getWidth();
    }

    public int getHeight() {
        return mGameView.getHeight();
    }

    /**
     * Starts every object added so far, then the update thread.
     */
    public void startGame() {
        applyChanges();
        for (List<GameObject> layer : mLayers) {
            for (GameObject gameObject : layer)
                gameObject.startGame(this);
        }
        mUpdateThread = new HandlerThread("GameEngine");
        mUpdateThread.setDaemon(true);
        mUpdateThread.start();
        mUpdateHandler = new Handler(mUpdateThread.getLooper());
        mLastMillis = SystemClock.uptimeMillis();
        mUpdateHandler.postDelayed(mFrame, FRAME_MILLIS);
    }

    /**
     * Ends the update thread after its current step; safe to call from a step.
     */
    public void stopGame() {
        if (mUpdateThread != null) {
            mUpdateThread.quit();
            mUpdateThread = null;
        }
    }

    public void addGameObject(GameObject gameObject, int layer) {
        synchronized (mObjectsToAdd) {
            gameObject.mLayer = layer;
            mObjectsToAdd.add(gameObject);
        }
    }

    public void removeGameObject(GameObject gameObject) {
        synchronized (mObjectsToAdd) {
            mObjectsToRemove.add(gameObject);
        }
    }

    /**
     * One step of the game: the objects' updates, then their collisions, then a redraw.
     */
    private void update(long elapsedMillis) {
        applyChanges();
        List<Sprite> sprites = new ArrayList<>();
        for (List<GameObject> layer : mLayers) {
            for (GameObject gameObject : layer) {
                gameObject.onUpdate(elapsedMillis, this);
                if (gameObject instanceof Sprite)
                    sprites.add((Sprite) gameObject);
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            for (int j = i + 1; j < sprites.size(); j++) {
                Sprite a = sprites.get(i), b = sprites.get(j);
                if (a.collidesWith(b)) {
                    a.onCollision(this, b);
                    b.onCollision(this, a);
                }
            }
        }
        applyChanges();
        mGameView.postInvalidate();
    }

    /**
     * Puts in the objects added and takes out those removed since the last call; only an object
     * that actually leaves hears onRemovedFromGameEngine, after the lists are updated.
     */
    private void applyChanges() {
        List<GameObject> toAdd, toRemove;
        synchronized (mObjectsToAdd) {
            toAdd = new ArrayList<>(mObjectsToAdd);
            toRemove = new ArrayList<>(mObjectsToRemove);
            mObjectsToAdd.clear();
            mObjectsToRemove.clear();
        }
        List<GameObject> removed = new ArrayList<>();
        synchronized (mLayers) {
            for (GameObject gameObject : toAdd)
                mLayers.get(gameObject.mLayer).add(gameObject);
            for (GameObject gameObject : toRemove) {
                if (mLayers.get(gameObject.mLayer).remove(gameObject))
                    removed.add(gameObject);
            }
        }
        for (GameObject gameObject : removed)
            gameObject.onRemovedFromGameEngine();
    }
}
