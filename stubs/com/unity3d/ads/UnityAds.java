/*
 * Stand-in for the Unity Ads SDK, which no registry serves: only the members the app calls,
 * answering as a working SDK would with every ad filled, on the main looper.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum UnityAdsInitializationError {INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED}

    public enum UnityAdsLoadError {INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT}

    public enum UnityAdsShowError {NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR}

    public enum UnityAdsShowCompletionState {SKIPPED, COMPLETED}

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        main.post(listener::onInitializationComplete);
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        main.post(() -> listener.onUnityAdsAdLoaded(placementId));
    }

    /**
     * Reports start and completion at once; Unity Ads shows the ad in between.
     */
    public static void show(Activity activity, final String placementId, UnityAdsShowOptions options, final IUnityAdsShowListener listener) {
        main.post(() -> {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
