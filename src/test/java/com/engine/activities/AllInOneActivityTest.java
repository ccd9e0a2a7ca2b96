/*
 * Checks app-wide behaviour of AllInOneActivity under Robolectric: background music that follows
 * pause and resume, when interstitial placements are shown or only loaded, builds and purchases
 * that suppress ads, and how permission results start the action that asked for them. Most tests
 * start the app and tap real views through AppDriver, then read the shown placements from the log
 * with shown(). Because shown() clears the log, each call reports only what happened since the
 * previous call, so the order of taps and checks matters.
 */
package com.engine.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.engine.core.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import kids.doodledraw.best.photo.apps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllInOneActivityTest {
    private static final String NO_AUTHORITY = "Did not get the necessary authority";
    /**
     * One permission per request, so each result array has one entry; 0 and -1 are the platform's
     * PERMISSION_GRANTED and PERMISSION_DENIED values.
     */
    private static final String[] PERMISSIONS = {"p"};
    private static final int[] GRANTED = {0}, DENIED = {-1};

    @Test
    public void musicPausesAndResumesWithTheActivity() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player the shadow creates, so the one the activity makes during setup can
        // be fetched afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The shadow player needs media info registered for a data source before it can be
        // prepared; here 1000 ms long with no preparation delay, under the URI built from the raw
        // resource id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://kids.doodledraw.best.photo.apps/" + R.raw.background_music),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() runs the lifecycle through resume, so the music should already be playing.
        ActivityController<AllInOneActivity> controller = Robolectric.buildActivity(AllInOneActivity.class).setup();
        MediaPlayer music = players.get(players.size() - 1);
        assertTrue(music.isPlaying());
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());
    }

    @Test
    public void interstitialsShowWhenLoadedAndDue() {
        AllInOneActivity activity = AppDriver.start();
        // "back" shows once after the save dialog asks for it.
        SettingsHelper.setBoolean(activity, "need_back_ads", true);
        AppDriver.tap(activity, R.id.btnGallery);
        assertEquals(List.of("back"), shown());
        // The second visit logs nothing, so the back request is used up by the first show.
        AppDriver.tap(activity, R.id.btnGalleryBack);
        AppDriver.tap(activity, R.id.btnGallery);
        assertEquals(List.of(), shown());

        // A placement not loaded yet is loaded instead of shown.
        SettingsHelper.setBoolean(activity, "coloring", false);
        RecyclerView grid = AppDriver.screen(activity).requireView().findViewById(R.id.rvGallery);
        grid.getChildAt(0).performClick();
        // Lets work queued on the main looper run before the log is read.
        AppDriver.idle();
        assertEquals(List.of("Android_Interstitial"), shown());
        assertTrue(SettingsHelper.getBoolean(activity, "coloring", false));

        // The arrows recreate the paint screen; every fourth time shows an interstitial.
        List<String> shownPerRecreate = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            AppDriver.tap(activity, R.id.btnRight);
            // Calling shown() after each tap isolates that tap's placements, joined by commas and
            // empty when there are none.
            shownPerRecreate.add(String.join(",", shown()));
        }
        assertEquals(List.of("", "", "Android_Interstitial", ""), shownPerRecreate);
    }

    @Test
    public void noAdsInFullOrAdFreeBuildsOrAfterBuyingRemoveAds() {
        assertNoAds(FullVersion.class);
        assertNoAds(AdFreeBuild.class);
        // Written to the application's settings before the third activity is built, so that
        // activity sees the purchase from its start.
        SettingsHelper.setBoolean(RuntimeEnvironment.getApplication(), "remove_ads", true);
        assertNoAds(AllInOneActivity.class);
    }

    @Test
    public void permissionResultsRunTheActionAskedForOrToast() {
        AllInOneActivity activity = AppDriver.start();
        activity.onRequestPermissionsResult(HomeActivity.REQUEST_PHOTO, PERMISSIONS, DENIED);
        assertEquals(NO_AUTHORITY, ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(HomeActivity.REQUEST_PHOTO, PERMISSIONS, GRANTED);
        // A granted photo request opens the content picker for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Save and share requests act on a drawing, so a blank paint screen is opened first.
        AppDriver.openBlankPaint(activity);
        // Clears earlier toasts so the next check sees only the save's toast.
        ShadowToast.reset();
        activity.onRequestPermissionsResult(AllInOneActivity.REQUEST_SAVE, PERMISSIONS, GRANTED);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(AllInOneActivity.REQUEST_SHARE, PERMISSIONS, GRANTED);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(AllInOneActivity.REQUEST_SHARE, PERMISSIONS, DENIED);
        assertEquals(NO_AUTHORITY, ShadowToast.getTextOfLatestToast());
        // The save dialog stored "back": after saving, home comes back.
        SettingsHelper.setBoolean(activity, "backpressed", true);
        activity.onRequestPermissionsResult(AllInOneActivity.REQUEST_DIALOG_SAVE, PERMISSIONS, GRANTED);
        AppDriver.idle();
        // The looper must run before HomeActivity is up in the container.
        assertTrue(AppDriver.screen(activity) instanceof HomeActivity);
    }

    /**
     * Builds the given activity class, asks it for the coloring interstitial, and expects an empty
     * ad container and no logged show. Idling after setup and after the request lets queued ad
     * work finish before the checks.
     */
    private static void assertNoAds(Class<? extends AllInOneActivity> build) {
        AllInOneActivity activity = Robolectric.buildActivity(build).setup().get();
        AppDriver.idle();
        activity.onNeedShowInterstitial("coloring");
        AppDriver.idle();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.unityads_root)).getChildCount());
        assertEquals(List.of(), shown());
    }

    /**
     * The placements the app has asked Unity Ads to show since the last call, as it logs them.
     */
    private static List<String> shown() {
        List<String> placements = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("unity")) {
            // The prefix is 14 characters long, so the message "UnityAds.show back" yields "back".
            if (item.msg.startsWith("UnityAds.show "))
                placements.add(item.msg.substring(14));
        }
        ShadowLog.clear();
        return placements;
    }

    /**
     * Reports another package name to the activity; the tests expect no ads for it.
     */
    public static class FullVersion extends AllInOneActivity {
        @Override
        public String getPackageName() {
            return "kids.doodledraw.full";
        }
    }

    /**
     * A build whose show_ads resource is false.
     */
    public static class AdFreeBuild extends AllInOneActivity {
        /**
         * Cached so every call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Copies assets, metrics and configuration from the real resources and changes
                // only getBoolean.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // show_ads always reads false, and the && short-circuits so the real
                        // lookup is skipped for it; every other id passes through.
                        return id != R.bool.show_ads && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }
}
