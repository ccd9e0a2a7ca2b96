package com.engine.app_paint;

import android.content.pm.PackageManager;

public class PermissionUtils {
    /**
     * Does nothing unless isThisRequest; then runs onGranted when at least one permission was
     * asked and all were granted, else onDenied.
     */
    public static void onRequestPermissionsResult(boolean isThisRequest, int[] grantResults, Runnable onGranted, Runnable onDenied) {
        if (!isThisRequest)
            return;
        // An empty result, which Android gives for an interrupted request, counts as denied, as
        // does null.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted)
            onGranted.run();
        else
            onDenied.run();
    }
}
