/*
 * Hosts the app's screens as fragments stacked in one container, draws short-lived touch sprites
 * through a game engine over them, and runs Unity Ads interstitials and banners. onCreate creates
 * the sound manager, posts engine creation until the game view is laid out, adds the home fragment
 * and starts ad initialization. Ad readiness is kept as a boolean per placement id in
 * SettingsHelper: the load listener sets it, and showing or a failed show clears it and reloads.
 * The first onPaintReady starts the game, after which each touch borrows a sprite from a fixed
 * pool that the engine hands back about 200 ms later. Permission results are routed to whichever
 * fragment is in the container.
 */
package com.engine.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import balloongame.BalloonsSoundManager;
import balloongame.GameController;

import com.engine.app_paint.PermissionUtils;
import com.engine.core.SettingsHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBannerSize;
import com.unity3d.services.banners.UnityBanners;

import java.util.ArrayList;
import java.util.List;

import kids.doodledraw.best.photo.apps.R;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;
import sage.StandardGameView;
import sage.sound.SoundManager;

public class AllInOneActivity extends AppCompatActivity implements OnReplaceFragment, View.OnTouchListener, IUnityAdsInitializationListener {
    /**
     * True only between onResume and onPause; static, so it can be read without an instance.
     */
    public static boolean active = false;
    /**
     * Caps how many touch sprites can be on screen at once, because onTouch only draws while the
     * pool is not empty.
     */
    private static final int DUMMY_OBJECT_POOL_SIZE = 10;
    /**
     * Set by the UnityBanners listener to the first banner it delivers, and cleared when that
     * banner unloads.
     */
    private View bannerView;

    /**
     * Request codes that onRequestPermissionsResult compares against to pick which paint action to
     * run again once the permission is granted.
     */
    public static int REQUEST_SAVE = 10, REQUEST_SHARE = 20, REQUEST_DIALOG_SAVE = 30;
    private SoundManager mSoundManager;
    public GameEngine mGameEngine;
    private GameController gameController;
    private StandardGameView gameView;
    /**
     * Filled once in prepareAndStartGame, drained by onTouch and refilled by
     * DummyObject.onRemovedFromGameEngine; both sides lock this activity.
     */
    private List<DummyObject> mDummyObjectPool = new ArrayList<>();


    /**
     * Makes onPaintReady start the game and request the coloring interstitial only once per
     * activity instance.
     */
    private boolean gameStarted = false;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Set on the UI thread when the game controller reports that the game has stopped.
     */
    private boolean stopped = false;
    public static final int REQUEST_BUY_SUB = 1100;


    /**
     * Protected factory, so a subclass can supply another manager; the result is handed to the
     * engine once it exists.
     */
    protected SoundManager createSoundManager() {
        return new BalloonsSoundManager(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_allinone);

        // Committed before UnityAds.initialize below, so the privacy mode is already set when the
        // SDK starts.
        final MetaData gdprMetaData = new MetaData(this);
        gdprMetaData.set("privacy.mode", "app");
        gdprMetaData.commit();

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mSoundManager = createSoundManager();
        gameView = findViewById(R.id.gameView);
        // Runs after the view is attached and measured; until then mGameEngine is null.
        gameView.post(new Runnable() {
            @Override
            public void run() {
                mGameEngine = new GameEngine(AllInOneActivity.this, gameView, 4);
                mGameEngine.setSoundManager(mSoundManager);
            }
        });
        initImageLoader(getApplicationContext());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without a back stack entry, so home stays as the base screen beneath every screen
        // onReplace pushes.
        transaction.add(R.id.fragment_container, new HomeActivity(), "home");
        transaction.commit();
        // The banner listener is registered before initialization, so it is in place for any
        // banner the SDK delivers.
        UnityBanners.setBannerListener(new AllInOneActivity.UnityBannerListener());
        // The last argument makes this activity receive onInitializationComplete or
        // onInitializationFailed.
        UnityAds.initialize(this, getString(R.string.AdUnityGameId), getResources().getBoolean(R.bool.test_unity_ads), this);

    }


    public Activity self() {
        return this;
    }

    /**
     * Uses NORM_PRIORITY - 2 (5 - 2 = 3) for loader threads and MD5-hashed disk cache file names,
     * and runs the most recently queued load first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .writeDebugLogs()
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onResumeMusic() {
        if (mSoundManager != null)
            mSoundManager.resumeBgMusic();
    }

    @Override
    public void onPauseMusic() {
        if (mSoundManager != null)
            mSoundManager.pauseBgMusic();
    }

    @Override
    public void onBack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stacks the new screen with add rather than replace, so earlier fragments stay underneath,
     * and each call pushes one back stack entry, even for an unknown tag that adds nothing. For
     * "recreate_paint" the pop is queued before this commit, so with a stack of [paint], the old
     * paint is removed first and a new one is added with the recreate flag set to true.
     */
    @Override
    public void onReplace(final String tag, final String path, List<String> stickersPaths, boolean magicWand) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The listener of the previous call is replaced, so a back stack change refreshes the
        // gallery once, only if it is visible and this call's path is not null.
        if (backStackListener != null)
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        fragmentManager.addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The cast relies on the "gallery" tag only ever being given to a GalleryActivity,
                // as in the branch below.
                GalleryActivity galleryActivity = (GalleryActivity) fragmentManager.findFragmentByTag("gallery");
                if (galleryActivity != null && galleryActivity.isVisible()) {
                    if (path != null) {
                        galleryActivity.updateGallery(path);
                    }
                }
            }
        });
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (tag.equals("home")) {
            transaction.add(R.id.fragment_container, new HomeActivity(), "home");
        } else if (tag.equals("gallery")) {
            transaction.add(R.id.fragment_container, GalleryActivity.newInstance(path), "gallery");
        } else if (tag.equals("paint")) {
            // The same path is passed as both of the first two arguments.
            transaction.add(R.id.fragment_container, PaintActivity.newInstance(path, path, stickersPaths, false, magicWand), "paint");
        } else if (tag.equals("recreate_paint")) {
            fragmentManager.popBackStack();
            transaction.add(R.id.fragment_container, PaintActivity.newInstance(path, path, stickersPaths, true, magicWand), "paint");
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onNeedShowInterstitial(String placementId) {
        Log.d("unity", "onNeedShowInterstitial");
        if (!isAdsHidden()) {
            Log.d("unity", "displayInterstitialAd");
            displayInterstitialAd(placementId);
        } else {
            Log.d("unity", "AdsHidden!");
        }
        if (placementId.equals("back")) {
            SettingsHelper.setBoolean(self(), "need_back_ads", false);
        }
    }

    /**
     * Ads are hidden when the show_ads resource is false, when the package name contains "full",
     * or when the "remove_ads" purchase flag is stored. The resource is checked first.
     */
    public boolean isAdsHidden() {

        Log.d("unity", "show_ads = " + getResources().getBoolean(R.bool.show_ads) + " isFullVersion == " + isFullVersion() + " isItemPurchased == " + isItemPurchased(this, "remove_ads"));

        if (!getResources().getBoolean(R.bool.show_ads))
            return true;
        if (isFullVersion() || isItemPurchased(this, "remove_ads"))
            return true;
        return false;
    }

    @Override
    public void onPaintReady() {
        if (!gameStarted) {
            onNeedShowInterstitial("coloring");
            gameStarted = true;
            prepareAndStartGame();
        }
    }

    @Override
    public void onResume() {
        active = true;
        // mSoundManager is created in onCreate, which always runs before onResume, so no null
        // check is needed here, unlike in onResumeMusic.
        mSoundManager.resumeBgMusic();
        super.onResume();
    }

    /**
     * A successful load stores true under the placement id, and displayInterstitialAd reads that
     * flag to choose between showing and loading. A failed load leaves the flag as it was.
     */
    IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            SettingsHelper.setBoolean(self(), placementId, true);
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        }
    };

    /**
     * Whether showing fails or completes, the placement flag is cleared and a new load is started,
     * so the next request only shows once a fresh ad has arrived.
     */
    IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            Log.d("unity", "onUnityAdsShowFailure " + placementId + " " + message);

            SettingsHelper.setBoolean(self(), placementId, false);
            UnityAds.load(placementId, loadListener);
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            SettingsHelper.setBoolean(self(), placementId, false);
            UnityAds.load(placementId, loadListener);
        }
    };

    /**
     * Creates a 320x50 banner for the "banner" placement and starts loading it. It then clears the
     * ads root, including any view added by UnityBannerListener, so that only this banner sits
     * centered in it.
     */
    public void loadBannerAd() {
        final BannerView bottomBanner = new BannerView(this, "banner", new UnityBannerSize(320, 50));
        bottomBanner.setListener(bannerListener);
        ViewGroup adsRoot = findViewById(R.id.unityads_root);

        bottomBanner.load();
        adsRoot.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        adsRoot.addView(bottomBanner, layoutParams);


    }

    @Override
    public void onPause() {
        active = false;
        mSoundManager.pauseBgMusic();
        super.onPause();
    }

    /**
     * Builds the controller on the existing engine and starts the game. The pool is filled and the
     * touch listener attached last, so no touch can reach an empty pool before the game is
     * running.
     */
    private void prepareAndStartGame() {
        gameController = new GameController(mGameEngine);
        gameController.addToGameEngine(mGameEngine, 2);
        gameController.setOnStopGame(new GameController.OnStopGame() {
            @Override
            public void onStop() {
                // The stop callback may come from the engine's thread, but view visibility has to
                // be changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopped = true;
                        mGameEngine.stopGame();
                        gameView.setVisibility(View.GONE);
                    }
                });
            }
        });
        mGameEngine.startGame();
        gameView.setVisibility(View.VISIBLE);
        gameView.postInvalidate();
        for (int i = 0; i < DUMMY_OBJECT_POOL_SIZE; i++) {
            mDummyObjectPool.add(new DummyObject(mGameEngine));
        }
        findViewById(R.id.gameView).setOnTouchListener(this);
    }

    private BannerView.IListener bannerListener = new BannerView.IListener() {
        @Override
        public void onBannerLoaded(BannerView bannerView) {
        }

        @Override
        public void onBannerClick(BannerView bannerView) {
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
        }
    };

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (!mDummyObjectPool.isEmpty()) {
                DummyObject dummyObject = mDummyObjectPool.remove(0);
                dummyObject.init(event);
                dummyObject.addToGameEngine(mGameEngine, 0);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onInitializationComplete() {

        if (!isAdsHidden()) {
            loadBannerAd();
        }
        SettingsHelper.setBoolean(self(), "Android_Interstitial", false);
        SettingsHelper.setBoolean(self(), "coloring", false);
        SettingsHelper.setBoolean(self(), "back", false);
        UnityAds.load("Android_Interstitial", loadListener);
        UnityAds.load("coloring", loadListener);
        UnityAds.load("back", loadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
    }

    /**
     * Checks that ads are not hidden and, for "back", that need_back_ads is true, and then shows
     * if the placement flag says an ad is loaded, or loads one otherwise. For example, "coloring"
     * with its flag false starts a load, onUnityAdsAdLoaded sets the flag to true, and the next
     * call shows the ad.
     */
    public void displayInterstitialAd(String id) {
        if (isAdsHidden())
            return;
        if (id.equals("back") && !SettingsHelper.getBoolean(self(), "need_back_ads", false))
            return;
        if (SettingsHelper.getBoolean(self(), id, false)) {
            Log.d("unity", "UnityAds.show " + id);
            UnityAds.show(this, id, new UnityAdsShowOptions(), showListener);
        } else {
            Log.d("unity", "UnityAds.load " + id);
            UnityAds.load(id, loadListener);
        }
    }


    /**
     * Keeps only the first banner delivered; later ones are ignored until onUnityBannerUnloaded
     * clears bannerView. The view is detached from any previous parent, by clearing that parent's
     * children, before it is added to the ads root.
     */
    private class UnityBannerListener implements IUnityBannerListener {
        @Override
        public void onUnityBannerLoaded(String placementId, View view) {
            if (bannerView == null) {
                bannerView = view;
                if (bannerView.getParent() != null)
                    ((ViewGroup) bannerView.getParent()).removeAllViews();
                ViewGroup adsRoot = findViewById(R.id.unityads_root);
                adsRoot.addView(view);
            }
        }

        @Override
        public void onUnityBannerUnloaded(String placementId) {
            bannerView = null;
        }

        @Override
        public void onUnityBannerShow(String placementId) {
        }

        @Override
        public void onUnityBannerClick(String placementId) {
        }

        @Override
        public void onUnityBannerHide(String placementId) {
        }

        @Override
        public void onUnityBannerError(String message) {
        }
    }

    public class DummyObject extends Sprite {
        /**
         * Time accumulated since init, which decides when the sprite removes itself.
         */
        private long mTotalMilis;

        public DummyObject(GameEngine gameEngine) {
            super(gameEngine, R.drawable.touch_visual, BodyType.Circular);
        }

        @Override
        public void startGame(GameEngine gameEngine) {
        }

        @Override
        public void onRemovedFromGameEngine() {
            super.onRemovedFromGameEngine();
            // Returning the sprite here keeps the pool size fixed at DUMMY_OBJECT_POOL_SIZE; a
            // sprite taken in onTouch comes back only once the engine removes it, under the lock
            // that onTouch takes, since the engine runs this on its own thread.
            synchronized (AllInOneActivity.this) {
                mDummyObjectPool.add(this);
            }
        }

        @Override
        public void onUpdate(long elapsedMills, GameEngine gameEngine) {
            mTotalMilis += elapsedMills;
            // With 16 ms frames, the total is 208 after 13 updates, which is over 200, so the
            // sprite is removed on the 13th update.
            if (mTotalMilis > 200) {
                gameEngine.removeGameObject(this);
            }
        }

        public void init(MotionEvent event) {
            // getActionIndex selects the pointer that just went down, so for ACTION_POINTER_DOWN
            // the new finger's position is used, not the first finger's.
            mX = event.getX(event.getActionIndex());
            mY = event.getY(event.getActionIndex());
            // A reused sprite starts its 200 ms again from zero.
            mTotalMilis = 0;
        }
    }


    @Override
    protected void onDestroy() {
        // The engine may still be null if the activity is destroyed before the posted runnable has
        // run.
        if (mGameEngine != null)
            mGameEngine.stopGame();
        super.onDestroy();
    }

    /**
     * A plain substring test on the package name.
     */
    private boolean isFullVersion() {
        String packageName = getPackageName();
        if (packageName.contains("full"))
            return true;
        else return false;
    }


    /**
     * Purchase state is the stored boolean for the key, and false when it was never set.
     */
    public static boolean isItemPurchased(Context context, String key) {
        return SettingsHelper.getBoolean(context, key, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_SAVE, grantResults, new Runnable() {
            @Override
            public void run() {
                Fragment paintActivity = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (paintActivity instanceof PaintActivity) {
                    ((PaintActivity) paintActivity).saveClick(null);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
            }
        });
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_DIALOG_SAVE, grantResults, new Runnable() {
            @Override
            public void run() {
                Fragment paintActivity = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (paintActivity instanceof PaintActivity) {
                    ((PaintActivity) paintActivity).saveClickDialog();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
            }
        });
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_SHARE, grantResults, new Runnable() {
            @Override
            public void run() {
                Fragment paintActivity = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (paintActivity instanceof PaintActivity) {
                    ((PaintActivity) paintActivity).shareClick();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
            }
        });
        // The photo selection request from the home screen.
        PermissionUtils.onRequestPermissionsResult(requestCode == HomeActivity.REQUEST_PHOTO, grantResults, new Runnable() {
            @Override
            public void run() {
                Fragment homeActivity = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (homeActivity instanceof HomeActivity) {
                    ((HomeActivity) homeActivity).selectPhoto();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
            }
        });


    }

    static {
        // Catching Error lets the class load even when the library is missing; the native methods
        // below would then throw UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("processing");
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * The native methods are implemented in the library loaded above and take the context as their
     * first argument.
     */
    public static native float[] processing3(Context context, int a, int r, float g, float b, int corners_type, int border);

    public static native byte[] processing2(Context context, int[] a, long r, long g);

    public static native int[] processing1(Context context, int[] pixelsIn, long size, long coef);
}
