/*
 * Starts the app process and holds the server list, settings and filter flags in static fields
 * that other code reads and replaces through static accessors. onCreate captures the application
 * context and initializes Firebase. When the stored user id is positive, it tags crash and
 * analytics reports with that id. It then installs the default EventBus and initializes
 * CloneDetector. Server lookups walk gameList in list order and check each candidate with
 * isAllowed, which combines ServerInfo flags with the exclusions set by setFilterModes. getFlag
 * reads boolean settings stored as a Boolean, String or Integer.
 */
package za.co.callevik.mxgalaxywars;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

import de.greenrobot.event.EventBus;

import app.clone.CloneDetector;
import model.ServerInfo;
import app.tracking.Analytics;
import app.tracking.CrashLogger;
import util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds process-wide static state that callers share: the server list, the settings map, the
 * linked account and the emulator and clone filters.
 */
public class GalaxyWarsApplication extends MultiDexApplication {

    private static final String TAG = GalaxyWarsApplication.class.getSimpleName();
    public static boolean emulatorExcluded;
    public static boolean cloneExcluded;
    /**
     * Null until onCreate runs, so getAppContext and Prefs.getPrefs(null) depend on onCreate
     * having run first.
     */
    private static Context appContext;
    private static ArrayList<ServerInfo> gameList = new ArrayList<>();
    private static Map<String, Object> settings = new HashMap<>();
    private static String linkedAccount = null;

    public static boolean isOverlayEnabled() {
        return getFlag("overlay", true);
    }

    public static boolean isJsEnabled() {
        return getFlag("js", false);
    }

    /**
     * Returns fallback when the key is missing or the value is not recognized. For example, "TRUE"
     * or "1" gives true and Integer 0 gives false, while "yes", Integer 2 or a Long keeps the
     * fallback.
     */
    public static boolean getFlag(String name, boolean fallback) {
        boolean flag = fallback;
        Object obj = settings.get(name);
        if (obj != null) {
            if (obj instanceof Boolean) {
                flag = (Boolean) obj;
            } else if (obj instanceof String) {
                String strVal = (String) obj;
                if (strVal.equalsIgnoreCase("true") || strVal.equals("1")) {
                    flag = true;
                } else if (strVal.equalsIgnoreCase("false") || strVal.equals("0")) {
                    flag = false;
                }
            } else if (obj instanceof Integer) {
                int intVal = (Integer) obj;
                if (intVal == 1) {
                    flag = true;
                } else if (intVal == 0) {
                    flag = false;
                }
            }
        }
        return flag;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getLinkedAccount() {
        return linkedAccount;
    }

    /**
     * Returns the first available, allowed server that comes after the one with id after, and
     * otherwise wraps to the start of the list. Example: ids 1, 2, 3 with after=2 and server 3
     * unavailable; the first loop finds nothing, so the second returns server 1 if it passes. If
     * no id matches after, found stays false and only the second loop can return a server. The
     * second loop can also return the server with id after itself.
     */
    public static ServerInfo findNextAvailable(int after) {
        if (gameList == null) {
            return null;
        }
        boolean found = false;
        for (ServerInfo info : gameList) {
            if (info.getId() == after) {
                found = true;
            } else if (found && info.isAvailable() && isAllowed(info)) {
                return info;
            }
        }
        for (ServerInfo info : gameList) {
            if (info.isAvailable() && isAllowed(info)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Only the first server with a matching id is examined, and availability is not checked. A
     * match that fails isAllowed returns null without searching further.
     */
    public static ServerInfo findAvailable(int serverId) {
        if (gameList == null) {
            return null;
        }
        for (ServerInfo info : gameList) {
            if (info.getId() == serverId) {
                if (isAllowed(info)) {
                    return info;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public static ArrayList<ServerInfo> getGameList() {
        return gameList;
    }

    private static boolean isAllowed(ServerInfo info) {
        // A server is rejected if it refuses emulators (flag 2) while emulators are excluded, or
        // refuses clones (flag 1) while clones are excluded.
        return (! (emulatorExcluded  && info.hasFlag(2))) && (! (cloneExcluded && info.hasFlag(1)));
    }

    public static boolean hasLinkedAccount() {
        return !AppUtils.isNullOrEmpty(linkedAccount);
    }

    public static boolean isCloneExcluded() {
        return cloneExcluded;
    }

    public static boolean isEmulatorExcluded() {
        return emulatorExcluded;
    }

    /**
     * Only mode 2 excludes; any other value, such as 0 or 1, turns that filter off.
     */
    public static void setFilterModes(int emulatorMode, int cloneMode) {
        emulatorExcluded = emulatorMode == 2;
        cloneExcluded = cloneMode == 2;
    }

    public static void setLinkedAccount(String account) {
        linkedAccount = account;
    }

    /**
     * Keeps the caller's map itself. The map must not be null, because getFlag calls get on it.
     */
    public static void setSettings(Map<String, Object> settings) {
        GalaxyWarsApplication.settings = settings;
    }

    /**
     * A null list makes findNextAvailable and findAvailable return null.
     */
    public static void setGameList(ArrayList<ServerInfo> list) {
        gameList = list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Firebase is initialized before the user ids are set on Crashlytics and Analytics, which
        // both use the default app.
        FirebaseApp.initializeApp(this);
        // 0 is the stored default, so only a positive stored id is reported.
        int userId = Prefs.UserIdPrefs.getUserId(appContext);
        if (userId > 0) {
            CrashLogger.setUserId(userId);
            Analytics.setUserId(this, userId);
        }

        // Subscriber exceptions are logged and posted as events instead of being thrown. Events
        // with no subscriber are dropped without a log line or event.
        EventBus.builder().logSubscriberExceptions(true).sendSubscriberExceptionEvent(true)
                .logNoSubscriberMessages(false).sendNoSubscriberEvent(false).throwSubscriberException(false)
                .installDefaultEventBus();

        CloneDetector.init(this);

        Log.d(TAG, "Application started");
    }
}
