/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

public abstract class GameObject {
    public void addToGameEngine(GameEngine gameEngine, int layer) {
        gameEngine.addGameObject(this, layer);
    }

    public void startGame(GameEngine gameEngine) {
    }

    public abstract void onUpdate(long elapsedMillis, GameEngine gameEngine);

    public void onRemovedFromGameEngine() {
    }
}
