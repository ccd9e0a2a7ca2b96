/*
 * Ties SoundManager to the background_music raw resource; all other behaviour comes from the base
 * class.
 */
package balloongame;

import android.content.Context;

import kids.doodledraw.best.photo.apps.R;

import sage.sound.SoundManager;

/**
 * The app's background music.
 */
public class BalloonsSoundManager extends SoundManager {
    public BalloonsSoundManager(Context context) {
        super(context, R.raw.background_music);
    }
}
