package balloongame;

import com.engine.activities.AllInOneActivity;

import java.util.Random;

import kids.doodledraw.best.photo.apps.R;

import sage.BodyType;
import sage.GameEngine;
import sage.GameObject;
import sage.Sprite;

/**
 * The balloon game: on its first update with the game view laid out, a few balloons rise from
 * below its bottom edge at random x. A touch marker pops a balloon, and a balloon past the top
 * flies away; when none is left, OnStopGame hears it once.
 */
public class GameController extends GameObject {
    /**
     * Balloons released per game; mBalloonsLeft counts down from this number.
     */
    private static final int BALLOONS = 5;
    private static final int BALLOON_LAYER = 1;
    /**
     * Rising speed in pixels per millisecond.
     */
    private static final double SPEED = 0.1;

    public interface OnStopGame {
        void onStop();
    }

    private final Balloon[] mBalloons = new Balloon[BALLOONS];
    private final Random mRandom = new Random();
    private OnStopGame mOnStopGame;
    private boolean mReleased;
    /**
     * Set to BALLOONS on release and lowered once per removed balloon; stop fires at zero.
     */
    private int mBalloonsLeft;

    public GameController(GameEngine gameEngine) {
        for (int i = 0; i < BALLOONS; i++)
            mBalloons[i] = new Balloon(gameEngine);
    }

    public void setOnStopGame(OnStopGame onStopGame) {
        mOnStopGame = onStopGame;
    }

    @Override
    public void onUpdate(long elapsedMillis, GameEngine gameEngine) {
        // The game view is laid out only after it is shown, which is after the game starts.
        if (mReleased || gameEngine.getHeight() == 0)
            return;
        mReleased = true;
        mBalloonsLeft = BALLOONS;
        for (Balloon balloon : mBalloons)
            balloon.release(gameEngine);
    }

    private void onBalloonGone() {
        mBalloonsLeft--;
        // setOnStopGame must have been called before the last balloon goes, as mOnStopGame is used
        // without a null check.
        if (mBalloonsLeft == 0)
            mOnStopGame.onStop();
    }

    private class Balloon extends Sprite {
        Balloon(GameEngine gameEngine) {
            super(gameEngine, R.drawable.balloon, BodyType.Circular);
        }

        /**
         * Places the balloon just below the bottom edge, fully inside the width.
         */
        void release(GameEngine gameEngine) {
            // The centre x lies between mWidth/2 and width - mWidth/2, so the whole balloon fits;
            // e.g. a 1080 px view and a 200 px balloon give 100 to 980.
            mX = mWidth / 2.0 + mRandom.nextDouble() * (gameEngine.getWidth() - mWidth);
            // The centre sits half a height below the bottom edge, so the balloon starts just out
            // of view.
            mY = gameEngine.getHeight() + mHeight / 2.0;
            addToGameEngine(gameEngine, BALLOON_LAYER);
        }

        @Override
        public void onUpdate(long elapsedMillis, GameEngine gameEngine) {
            // At 0.1 px/ms a 16 ms frame lifts it 1.6 px, so crossing a 1920 px view takes about
            // 19 s.
            mY -= SPEED * elapsedMillis;
            // Removed only once its bottom edge has passed the top edge.
            if (mY < -mHeight / 2.0)
                gameEngine.removeGameObject(this);
        }

        @Override
        public void onCollision(GameEngine gameEngine, Sprite otherObject) {
            // Only the touch marker pops a balloon; balloons touching each other are ignored.
            if (otherObject instanceof AllInOneActivity.DummyObject)
                gameEngine.removeGameObject(this);
        }

        @Override
        public void onRemovedFromGameEngine() {
            // Both popping and flying away end here, so each way counts the balloon as gone.
            onBalloonGone();
        }
    }
}
