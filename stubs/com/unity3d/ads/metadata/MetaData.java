/*
 * Stand-in for the Unity Ads SDK, which no registry serves: only the members the app calls,
 * answering as a working SDK would with every ad filled, on the main looper.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    /**
     * Unlike Unity Ads, commit here stores nothing.
     */
    public void commit() {
    }
}
