package balloongame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.engine.activities.AllInOneActivity;
import com.engine.activities.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import kids.doodledraw.best.photo.apps.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics draw real pixels, which frame() and isBalloon read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameControllerTest {
    @Test
    public void touchesPopTheRisingBalloonsThenTheGameGivesWayToDrawing() {
        AllInOneActivity activity = AppDriver.start();
        AppDriver.openBlankPaint(activity);
        View game = activity.findViewById(R.id.gameView);
        assertEquals(View.VISIBLE, game.getVisibility());
        // The balloons start below the bottom edge and rise into view.
        step(1500);
        Point balloon = balloon(game);
        assertNotNull(balloon);

        // The ten markers are taken by touches away from the balloons, so one more touch takes
        // none and pops nothing until they expire about 200 ms later.
        for (int i = 0; i < 10; i++)
            tap(game, 5, 5);
        // 150 ms after the ten taps, the tap at 170 ms still finds no free marker, so the balloon
        // survives.
        step(150);
        balloon = balloon(game);
        tap(game, balloon.x, balloon.y);
        step(20);
        assertTrue(isBalloon(frame(game), balloon.x, balloon.y));
        // 150 + 20 + 80 = 250 ms, past the expiry of about 200 ms, so the markers are free again
        // and the next tap pops.
        step(80);
        balloon = balloon(game);
        tap(game, balloon.x, balloon.y);
        step(20);
        assertFalse(isBalloon(frame(game), balloon.x, balloon.y));

        // Pops the highest balloon each round until the game hides itself.
        while (game.getVisibility() == View.VISIBLE) {
            balloon = balloon(game);
            tap(game, balloon.x, balloon.y);
            step(20);
        }
        assertEquals(View.GONE, game.getVisibility());
        Bitmap before = AppDriver.render(activity);
        int[] at = new int[2];
        game.getLocationInWindow(at);
        // The stroke starts inside the area the game covered, to show that drawing there works
        // now.
        AppDriver.stroke(activity.getWindow().getDecorView(), at[0] + 60, at[1] + 150, at[0] + 250, at[1] + 200);
        assertFalse(before.sameAs(AppDriver.render(activity)));
    }

    @Test
    public void expiredMarkersGoBackToThePoolUnderTheTouchLock() throws InterruptedException {
        AllInOneActivity activity = AppDriver.start();
        AppDriver.openBlankPaint(activity);
        tap(activity.findViewById(R.id.gameView), 5, 5);
        // While a touch holds the lock, the game thread waits to hand the expired marker back.
        synchronized (activity) {
            // 300 ms is past the marker's expiry, so the game thread tries to return it.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            boolean waits = false;
            // Polls for up to 100 x 20 ms = 2 s for the "GameEngine" thread to block on the lock.
            for (int i = 0; i < 100 && !waits; i++) {
                Thread.sleep(20);
                waits = Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                        t.getName().equals("GameEngine") && t.getState() == Thread.State.BLOCKED);
            }
            assertTrue(waits);
        }
    }

    /**
     * Lets ms pass, runs what is due on every looper (the game's frames too), then lets the app
     * settle.
     */
    private static void step(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of threads that have ended are skipped.
            if (looper.getThread().isAlive())
                shadowOf(looper).idle();
        }
        AppDriver.idle();
    }

    private static void tap(View view, int x, int y) {
        AppDriver.stroke(view, x, y, x, y);
    }

    /**
     * A point a little inside the top of the highest balloon drawn, or null.
     */
    private static Point balloon(View game) {
        Bitmap frame = frame(game);
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (isBalloon(frame, x, y))
                    return new Point(x, y + 10);
            }
        }
        return null;
    }

    private static Bitmap frame(View game) {
        Bitmap bitmap = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        game.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean isBalloon(Bitmap frame, int x, int y) {
        int pixel = frame.getPixel(x, y);
        // Opaque, strongly red and low in green: the test's balloon colour.
        return Color.alpha(pixel) > 200 && Color.red(pixel) > 150 && Color.green(pixel) < 100;
    }
}
