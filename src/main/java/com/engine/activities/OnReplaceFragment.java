package com.engine.activities;

import java.util.List;

/**
 * What the screens (home, gallery, paint) ask of the activity that hosts them.
 */
public interface OnReplaceFragment {
    void onResumeMusic();

    void onPauseMusic();

    void onBack();

    /**
     * Shows the screen named by tag ("home", "gallery", "paint" or "recreate_paint") for path;
     * pictures is the list the paint screen's arrows step through.
     */
    void onReplace(String tag, String path, List<String> pictures, boolean isExternalPicture);

    /**
     * placementId names the interstitial spot, such as "back" from the home screen.
     */
    void onNeedShowInterstitial(String placementId);

    /**
     * Called by the paint screen once its view is built.
     */
    void onPaintReady();
}
