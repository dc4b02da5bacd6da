/*
 * Static helpers for connectivity, opening links and the app and device identifiers, plus fixed
 * answers that describe this build's store and device expectations. None of them keep state, and
 * the build answers are constants.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;

/**
 * Helpers shared by the screens and requests. This is the Google Play build of the app.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that is still connecting
        // all count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the URL in whatever app handles it; without one nothing happens.
     */
    public static void openUrl(Context context, String url) {
        try {
            // The intent carries no FLAG_ACTIVITY_NEW_TASK, so the context should be an Activity;
            // only ActivityNotFoundException is caught.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + url);
        }
    }

    /**
     * The versionName, or "" when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // versionName can itself be null in the package info, and it is then returned as null
            // rather than "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device's Android id, which identifies the device to the game's API.
     */
    public static String getDeviceId(Context context) {
        // Read from the system on every call. On Android 8 and later the value differs per app
        // signing key and per user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A new random id each call.
     */
    public static String getUniqueId(Context context) {
        // A caller that needs the id to stay stable must store the result, because every call
        // makes a new one.
        return UUID.randomUUID().toString();
    }

    /**
     * True when the installed build is debuggable; the release build's integrity checks are then
     * skipped.
     */
    public static boolean isDebugBuild() {
        Context context = GalaxyWarsApplication.getAppContext();
        // Reads the installed package's debuggable flag through the application context, so it
        // needs no screen or caller context.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A fresh install asks for privacy consent before anything else.
     */
    public static boolean isConsentRequired() {
        return true;
    }

    public static boolean isGoogle() {
        // Of the three store checks, only this one is true in this build.
        return true;
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isHuawei() {
        return false;
    }

    /**
     * The devices the Google build serves report a baseband version, so neither a missing nor an
     * empty one is expected.
     */
    public static boolean isNullRadioExpected() {
        return false;
    }

    public static boolean isEmptyRadioExpected() {
        return false;
    }

    /**
     * The lower-case end of the Wi-Fi name that Android's emulator shows ("AndroidWifi").
     */
    public static String getEmulatorSsidSuffix(Context context) {
        // Already in lower case, so a caller should lower-case the SSID before comparing its end
        // with this.
        return "androidwifi";
    }
}
