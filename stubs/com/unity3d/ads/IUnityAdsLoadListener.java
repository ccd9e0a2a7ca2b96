/*
 * Stand-in for the Unity Ads SDK, which no registry serves: only the members the app calls,
 * answering as a working SDK would with every ad filled, on the main looper.
 */
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
