package balloongame;

import sage.GameEngine;
import sage.GameObject;

public class GameController extends GameObject {
    public interface OnStopGame {
        void onStop();
    }

    public GameController(GameEngine gameEngine) {
    }

    public void setOnStopGame(OnStopGame onStopGame) {
    }

    @Override
    public void onUpdate(long elapsedMillis, GameEngine gameEngine) {
    }
}
