/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

import android.graphics.Canvas;

public abstract class GameObject {
    /**
     * The layer given to addGameObject; lower layers are drawn first.
     */
    int mLayer;

    public void addToGameEngine(GameEngine gameEngine, int layer) {
        gameEngine.addGameObject(this, layer);
    }

    /**
     * Called by GameEngine.startGame for the objects added before it.
     */
    public void startGame(GameEngine gameEngine) {
    }

    public abstract void onUpdate(long elapsedMillis, GameEngine gameEngine);

    /**
     * Called once the engine has taken the object out.
     */
    public void onRemovedFromGameEngine() {
    }

    /**
     * Draws the object on the game view; only sprites have something to draw.
     */
    void onDraw(Canvas canvas) {
    }
}
