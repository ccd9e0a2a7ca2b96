/*
 * Checks which callback onRequestPermissionsResult runs for a given flag and array of grant
 * results.
 */
package com.engine.app_paint;

import org.junit.Test;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;

public class PermissionUtilsTest {
    @Test
    public void grantedOnlyWhenAllOfSomeAreGranted() {
        StringBuilder calls = new StringBuilder();
        Runnable granted = () -> calls.append('g');
        Runnable denied = () -> calls.append('d');
        // The four calls must add up to "gdd". A false flag runs neither callback, and two grants
        // run granted. One denial runs denied, and so does an empty result array.
        PermissionUtils.onRequestPermissionsResult(false, new int[]{PERMISSION_GRANTED}, granted, denied);
        PermissionUtils.onRequestPermissionsResult(true, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}, granted, denied);
        PermissionUtils.onRequestPermissionsResult(true, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED}, granted, denied);
        PermissionUtils.onRequestPermissionsResult(true, new int[0], granted, denied);
        assertEquals("gdd", calls.toString());
    }
}
