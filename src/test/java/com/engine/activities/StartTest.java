/*
 * Starts the app through AppDriver and checks that it opens on the home screen with a single ad
 * banner placed in the ads container.
 */
package com.engine.activities;

import android.view.ViewGroup;

import com.unity3d.services.banners.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kids.doodledraw.best.photo.apps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomeAndBanner() {
        AllInOneActivity activity = AppDriver.start();
        assertTrue(AppDriver.screen(activity) instanceof HomeActivity);
        ViewGroup adsRoot = activity.findViewById(R.id.unityads_root);
        // Exactly one child is expected, so no banner, or a banner added twice, fails here.
        assertEquals(1, adsRoot.getChildCount());
        assertTrue(adsRoot.getChildAt(0) instanceof BannerView);
    }
}
