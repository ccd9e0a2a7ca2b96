package balloongame;

import android.content.Context;

import sage.sound.SoundManager;

public class BalloonsSoundManager extends SoundManager {
    public BalloonsSoundManager(Context context) {
    }
}
