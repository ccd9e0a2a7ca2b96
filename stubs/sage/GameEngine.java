/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

import android.app.Activity;

import sage.sound.SoundManager;

public class GameEngine {
    public GameEngine(Activity activity, StandardGameView gameView, int layers) {
    }

    public void setSoundManager(SoundManager soundManager) {
    }

    public void startGame() {
    }

    public void stopGame() {
    }

    public void addGameObject(GameObject gameObject, int layer) {
    }

    public void removeGameObject(GameObject gameObject) {
    }
}
