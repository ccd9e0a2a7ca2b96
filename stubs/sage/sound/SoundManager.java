/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage.sound;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Background music: a looping player of one raw resource.
 */
public class SoundManager {
    /**
     * Null when MediaPlayer.create cannot open the music; then nothing plays.
     */
    private final MediaPlayer mBgPlayer;

    protected SoundManager(Context context, int musicRes) {
        mBgPlayer = MediaPlayer.create(context, musicRes);
        if (mBgPlayer != null)
            mBgPlayer.setLooping(true);
    }

    public void resumeBgMusic() {
        if (mBgPlayer != null)
            mBgPlayer.start();
    }

    public void pauseBgMusic() {
        if (mBgPlayer != null)
            mBgPlayer.pause();
    }
}
