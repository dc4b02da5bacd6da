/*
 * Decides once per process whether the app seems to run inside a cloning or multi-account
 * environment by checking data directory paths, sibling processes under the same uid and the
 * Android user serial number. detect() runs the three checks, ORs their results into a bit mask
 * and fills a shared ordered info map with diagnostic values along the way. getCloneType triggers
 * detection and caches the outcome. getFlags and getInfo read that static state and throw until
 * detection has run.
 */
package app.clone;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.tracking.CrashLogger;
import util.AppUtils;

public class CloneDetector {
    private static final String TAG = "CloneDetector";

    /**
     * Set only at the end of detect(); while false, getFlags and getInfo throw and getCloneType
     * runs detection.
     */
    private static boolean detected = false;
    private static long flags = 0;
    private static int cloneType = 0;
    /**
     * Diagnostic values keyed by name in insertion order; cleared at the start of each detect()
     * and handed to callers directly by getInfo.
     */
    private static final LinkedHashMap<String, String> info = new LinkedHashMap<>();

    public static void init(Application app) {
    }

    /**
     * Returns 2 when any of the path, process or multi-user bits is set, 1 for any other nonzero
     * flags and 0 when nothing was detected. After the first call the cached value is returned and
     * the app argument is not used.
     */
    public static int getCloneType(Application app) {
        if (detected) {
            return cloneType;
        }
        detect(app);
        if ((flags & (DETECTION_FLAG_PATHS | DETECTION_FLAG_PROCESSES | DETECTION_FLAG_MULTIUSER)) > 0) {
            cloneType = 2;
        } else if (flags > 0) {
            cloneType = 1;
        } else {
            cloneType = 0;
        }
        return cloneType;
    }

    /**
     * Bits ORed into flags by detect(); a mask of 0x05, for example, means the path and multi-user
     * checks both fired.
     */
    private static final long DETECTION_FLAG_PATHS = 0x01;
    private static final long DETECTION_FLAG_PROCESSES = 0x02;
    private static final long DETECTION_FLAG_MULTIUSER = 0x04;

    public static long getFlags() {
        if (!detected) {
            throw new IllegalStateException("detect() must be called first.");
        }
        return flags;
    }

    public static LinkedHashMap<String, String> getInfo() {
        if (!detected) {
            throw new IllegalStateException("detect() must be called first.");
        }
        return info;
    }

    private static void detect(Application app) {
        // Clearing first keeps entries from an earlier run from mixing with this one.
        info.clear();
        flags = 0;
        // checkDataPaths must run before findCloneAppName, because it stores the FilesDir entry
        // that the name lookup reads.
        if (checkDataPaths(app)) {
            flags |= DETECTION_FLAG_PATHS;
        }
        if (checkProcesses(app)) {
            flags |= DETECTION_FLAG_PROCESSES;
        }
        if (checkMultiUser(app)) {
            flags |= DETECTION_FLAG_MULTIUSER;
        }
        info.put("PluginFlags", Long.toString(flags));
        // The clone id is loaded on every run, flagged or not, and may be null when external
        // storage is unavailable or an error occurs.
        final String cloneIdentifier = loadCloneId(app);
        info.put("CloneId", cloneIdentifier);

        // Only a positive result is sent to CrashLogger as a custom key.
        if (flags > 0) {
            CrashLogger.setCustomKey( "PluginFlags", Long.toString(flags));
            if ((flags & DETECTION_FLAG_PATHS) > 0) {
                final String cloneAppName = findCloneAppName();
                info.put("CloneApp", cloneAppName);
            }
        }
        // Set last so that getFlags and getInfo stay unavailable until every check and info entry
        // is in place.
        detected = true;
    }

    /**
     * Treats any user serial number other than 0 as a detection and records it in info. Exceptions
     * are logged and count as not detected.
     */
    private static boolean checkMultiUser(Application app) {
        boolean r = false;
        try {
            final UserHandle myUserHandle = android.os.Process.myUserHandle();
            final UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                final long serial = um.getSerialNumberForUser(myUserHandle);
                if (serial != 0) {
                    r = true;
                    info.put("UserSerial", Long.toString(serial));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CheckMultiUser exception", e);
            CrashLogger.recordException(e);
        }

        return r;
    }

    /**
     * Counts running processes that share this app's uid, skipping names that start with the
     * WebView package prefix and colon-suffixed sub-processes of the expected package. More than
     * one remaining process is flagged. For example, the main process plus one other-named process
     * under the same uid gives a count of 2 and returns true.
     */
    private static boolean checkProcesses(Application app) {
        int nUserProcesses = 0;
        final ArrayList<String> userProcesses = new ArrayList<>();
        try {
            final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            final int uid = android.os.Process.myUid();
            final List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            if (procList != null) {
                for (ActivityManager.RunningAppProcessInfo proc : procList) {
                    if (proc.uid == uid) {
                        if (proc.processName.startsWith("com.google.android.webview")) {
                            continue;
                        }
                        if (proc.processName.contains(":")) {
                            // A limit of 2 splits only at the first colon, so element 0 is the
                            // part before it.
                            final String[] nameElements = proc.processName.split(":", 2);
                            if (nameElements[0].equals("example.studio.spacegame")) {
                                continue;
                            }
                        }
                        ++nUserProcesses;
                        userProcesses.add(proc.processName);
                    }
                }
            }
        } catch (Exception e) {
            // An exception keeps whatever was counted before it, so a partial list can still
            // produce a result.
            Log.e(TAG, "CheckProcessUID exception", e);
            CrashLogger.recordException(e);
        }

        final boolean r = nUserProcesses > 1;
        if (r) {
            info.put("Processes", userProcesses.toString());
        }
        return r;
    }

    /**
     * Matches the files directory recorded by checkDataPaths against known package path fragments.
     * Returns the display name of the first match in table order, or an empty string when none
     * match.
     */
    private static String findCloneAppName() {
        final String[][] cloneAppNames = {
                {"/com.app.hider.master.dual", "Dual App"},
                {"/com.cloneapp.parallelspace.dualspace", "Clone App"},
                {"/com.dgm.ms18", "Parallel Apps"},
                {"/com.directworks.dualappspro", "Dual Apps"},
                {"/com.droidbox.space64", "Droid Space Lite"},
                {"/com.dual.space.parallel.apps.multiaccounts.thinktech", "Dual Space App: Get Multispace"},
                {"/com.dualspace.cloneapp.parallelspace.lite", "Dual Clone Lite"},
                {"/com.dualspace.cloneapp.parallelspace.privacy", "Dual Clone"},
                {"/com.dualspace.multiple.account.tool", "Dual Space - Multiple Space - App Cloner"},
                {"/com.dualspace.multispace.android", "Multi Space"},
                {"/com.excean.parallelspace", "Parallel App"},
                {"/com.excelliance.multiaccounts", "Multiple Accounts"},
                {"/com.excelliance.multiaccount", "2Accounts - Dual Space"},
                {"/com.gspace.android", "GSpace"},
                {"/com.in.parallel.accounts", "Parallel Accounts"},
                {"/com.jihai.parallel.whatsapp.account", "Parallel Account"},
                {"/com.jumobile.multiapp", "Multi"},
                {"/com.jumobile.smartapp", "Clone App"},
                {"/com.lbe.parallel", "Parallel Space"},
                {"/com.ludashi.superboost", "Dual Space Lite"},
                {"/com.ludashi.dualspace", "Dual Space"},
                {"/com.mtech.mydual", "Dual Apps"},
                {"/com.multi.accounts.parallel.space.dual.clon.assist.app", "MultiSpace Pro"},
                {"/com.ninetyplus.dualapp", "Dual Apps - Parallel Dual Space"},
                {"/com.parallel.multi.accounts.spaces.multiple.lite.clone", "Parallel Account Lite"},
                {"/com.parallel.space.lite", "Parallel Space Lite"},
                {"/com.parallel.space.pro", "Parallel Space Pro"},
                {"/com.parallel.spaces.multi.accounts.app", "Parallel Space Multi-Account Cloning"},
                {"/com.pengyou.cloneapp", "Clone App"},
                {"/com.polestar.super.clone", "Super Clone"},
                {"/com.towspace.dualsmart", "Multi Space & Parallel App"},
                {"/com.trendmicro.tmas", "Dr. Clone"},
                {"/com.youlong.multiaccount", "Multi Accounts Pro"},
                {"/do.multiple.cloner", "DO Multiple Accountz"},
                {"/dual.multi.clone.apps.accounts.lnstagram.whatsapp", "Multi Apps"},
                {"/mochat.multiple.parallel.whatsclone", "Whats Clone"},
                {"/multi.parallel.dualspace", "Multi Parallel"},
                {"/virtual.app.clone.app", "Multi App : Multiple Accounts"},
        };
        final String dataDir = info.get("FilesDir");
        // Each fragment starts with a slash so it matches only at the start of a path element;
        // where one fragment is a prefix of another, the longer is listed first so it is matched
        // first.
        for (String[] possible : cloneAppNames) {
            if (dataDir.contains(possible[0])) {
                return possible[1];
            }
        }

        return "";
    }

    /**
     * Reads an id from a hidden settings file on external storage. When the file cannot be read
     * and storage is writable, it creates the file with a fresh AppUtils id. Because the file is
     * outside the app's private directory, any copy of this code using the same storage reads the
     * same id. Returns null when storage is unavailable or an error occurs.
     */
    private static String loadCloneId(Context ctx) {
        try {
            final String mediaState = Environment.getExternalStorageState();
            if (mediaState.equals(Environment.MEDIA_MOUNTED) || mediaState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                final File sdcard = Environment.getExternalStorageDirectory();
                final File settingsFile = new File(sdcard.getAbsolutePath() + "/.gw", "settings.uuid");
                // The buffer is sized from the file length, which is 0 for a missing file; opening
                // it then throws FileNotFoundException, which is ignored so the create path below
                // runs.
                final byte[] data = new byte[(int) settingsFile.length()];
                try {
                    FileInputStream fin = new FileInputStream(settingsFile);
                    int n = fin.read(data);
                    fin.close();
                    // Only a complete read is accepted; a short read falls through and overwrites
                    // the file with a new id.
                    if (n == settingsFile.length()) {
                        return new String(data);
                    }
                } catch (FileNotFoundException ignored) {
                }
            }

            // Writing needs read-write media, so a read-only mount with no readable file ends with
            // null.
            if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
                final File sdcard = Environment.getExternalStorageDirectory();
                final File settingsDir = new File(sdcard.getAbsolutePath() + "/.gw");
                // The mkdir result is ignored; if the directory cannot be created, opening the
                // file throws FileNotFoundException, which is logged but not sent to CrashLogger.
                settingsDir.mkdir();
                final File settingsFile = new File(settingsDir, "settings.uuid");
                try (FileOutputStream fout = new FileOutputStream(settingsFile)) {
                    final String cloneId = AppUtils.getUniqueId(ctx);
                    fout.write(cloneId.getBytes());
                    return cloneId;
                }
            }
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "GetCloneIdentifier FileNotFoundException exception", fnfe);
        } catch (Exception e) {
            Log.e(TAG, "GetCloneIdentifier exception", e);
            CrashLogger.recordException(e);
        }

        return null;
    }

    /**
     * Returns false (not a clone) when the files directory matches one of the expected private
     * data layouts for the hard-coded package name, and true otherwise. It also records both
     * directories in info for later lookups.
     */
    private static boolean checkDataPaths(Application app) {
        final String filesDir = app.getFilesDir().getAbsolutePath();
        final String cacheDir = app.getCacheDir().getAbsolutePath();
        info.put("FilesDir", filesDir);
        info.put("CacheDir", cacheDir);

        final String validDataPath = "/data/data/example.studio.spacegame";
        final String validUserDataPath = "/data/user/";
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String encryptedStoragePath = "/mnt/expand/";
            // Adoptable storage, e.g. /mnt/expand/<volume>/user/0/example.studio.spacegame/files,
            // splits into "", mnt, expand, <volume>, user, 0, then the package, so index 6 holds
            // the package name.
            if (filesDir.startsWith(encryptedStoragePath)) {
                final String[] pathElements = filesDir.split("/");
                if (pathElements.length >= 7 && pathElements[6].equals("example.studio.spacegame")) {
                    return false;
                }
            }
        }

        // Legacy layout: both the files and the cache directory must start with the expected
        // /data/data path.
        if (filesDir.startsWith(validDataPath) && cacheDir.startsWith(validDataPath)) {
            return false;
        }
        // Per-user layout, e.g. /data/user/0/example.studio.spacegame/files, splits into "", data,
        // user, 0, then the package, so index 4 holds the package name. Any user id is accepted
        // here.
        if (filesDir.startsWith(validUserDataPath)) {
            final String[] pathElements = filesDir.split("/");
            if (pathElements.length >= 5 && pathElements[4].equals("example.studio.spacegame")) {
                return false;
            }
        }

        return true;
    }
}
