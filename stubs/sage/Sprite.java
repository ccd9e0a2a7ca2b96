/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

public abstract class Sprite extends GameObject {
    protected double mX;
    protected double mY;

    protected Sprite(GameEngine gameEngine, int drawableRes, BodyType bodyType) {
    }
}
