/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage.sound;

public class SoundManager {
    public void resumeBgMusic() {
    }

    public void pauseBgMusic() {
    }
}
