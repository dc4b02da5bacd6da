/*
 * Decides whether write access to external storage still has to be requested, and requests it. The
 * two methods share the request code through a static field, so shouldRequestPermission must run
 * before requestPermission; otherwise the request goes out with code 0.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The permission MainActivity asks for on a fresh start: CloneDetector keeps its id on shared
 * storage, which needs write access before Android 10.
 */
public class PermissionUtils {

    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Set only by shouldRequestPermission and read by requestPermission, so it is shared by every
     * caller.
     */
    private static int requestCode;

    /**
     * Remembers the request code for requestPermission.
     */
    public static boolean shouldRequestPermission(Activity activity, int code) {
        requestCode = code;
        // From Android 10 (Q) on this is always false, whatever the grant state; below that it is
        // true only while the permission is not granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, PERMISSION) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, requestCode);
    }
}
