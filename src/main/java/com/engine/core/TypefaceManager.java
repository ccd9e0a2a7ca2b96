package com.engine.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each asset font once and hands out the same Typeface after that.
 */
public class TypefaceManager {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * synchronized because the cache is a plain HashMap; callers get the same Typeface object each
     * time, which the text editor test checks with assertSame.
     */
    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            cache.put(path, typeface);
        }
        return typeface;
    }
}
