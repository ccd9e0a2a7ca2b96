/*
 * Stand-in for the Unity Ads SDK, which no registry serves: only the members the app calls,
 * answering as a working SDK would with every ad filled, on the main looper.
 */
package com.unity3d.services.banners;

import android.view.View;

public interface IUnityBannerListener {
    void onUnityBannerLoaded(String placementId, View view);

    void onUnityBannerUnloaded(String placementId);

    void onUnityBannerShow(String placementId);

    void onUnityBannerClick(String placementId);

    void onUnityBannerHide(String placementId);

    void onUnityBannerError(String message);
}
