/*
 * Stand-in for the Unity Ads SDK, which no registry serves: only the members the app calls,
 * answering as a working SDK would with every ad filled, on the main looper.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The banner shows a plain strip that says it is an ad.
 */
public class BannerView extends TextView {
    public interface IListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerClick(BannerView bannerView);

        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.getWidth() * density));
        setMinimumHeight((int) (size.getHeight() * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x42, 0x42, 0x42));
        setTextColor(Color.WHITE);
        setText("Ad");
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports loaded; the Unity Ads banner can also report a failed load.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onBannerLoaded(this);
        });
    }
}
