/*
 * Wraps SharedPreferences with one static nested class per stored value, each pairing a getter
 * that supplies a default with a setter. Every accessor except the ringtone lookup goes through
 * getPrefs and the private file galaxywars.prefs; the ringtone is read from the default
 * preferences. Writes use apply, which updates the in-memory values at once and saves to disk in
 * the background, so a later read in the same process sees the new value.
 */
package za.co.callevik.mxgalaxywars;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public class Prefs {

    /**
     * There are three outcomes. No stored value gives the system default notification sound, an
     * empty string gives Uri.EMPTY, and anything else is parsed as a URI. This keeps an empty
     * choice distinct from no choice.
     */
    public static Uri getRingtoneUri(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uriString = prefs.getString("notification_pref_ringtone", null);
        Uri uri;
        if (uriString == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (uriString.isEmpty()) {
            uri = Uri.EMPTY;
        } else {
            uri = Uri.parse(uriString);
        }
        return uri;
    }

    /**
     * A null context falls back to the application context, which is only set after the
     * application's onCreate has run; before that, both are null and the call throws.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (context == null) {
            context = GalaxyWarsApplication.getAppContext();
        }
        return context.getSharedPreferences("galaxywars.prefs", Context.MODE_PRIVATE);
    }

    public static class ServerIdPrefs {
        public static int getServerId(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // 0 is returned when no server id is stored.
            return prefs.getInt("PREF_SERVER_ID", 0);
        }

        public static void setServerId(Context context, int serverId) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_SERVER_ID", serverId);
            editor.apply();
        }
    }

    public static class AccessTokenPrefs {

        public static boolean hasAccessToken(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // Tests only whether the key is present, so a stored empty string still counts as a
            // token.
            return prefs.contains("PREF_ACCESS_TOKEN");
        }

        public static String getAccessToken(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // A missing token reads as an empty string.
            return prefs.getString("PREF_ACCESS_TOKEN", "");
        }

        public static void setAccessToken(Context context, String token) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Null removes the key, so hasAccessToken becomes false instead of a null value being
            // stored.
            if (token == null) {
                editor.remove("PREF_ACCESS_TOKEN");
            } else {
                editor.putString("PREF_ACCESS_TOKEN", token);
            }
            editor.apply();
        }
    }

    public static class UserIdPrefs {
        public static int getUserId(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // 0 means no id is stored; GalaxyWarsApplication reports only ids above 0.
            return prefs.getInt("PREF_USER_ID", 0);
        }

        public static void setUserId(Context context, int userId) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_USER_ID", userId);
            editor.apply();
        }
    }

    /**
     * savePushToken stores the token, the time in epoch milliseconds and a set flag of false,
     * while setPushTokenSet changes only the flag. The flag reads true when never written, so
     * isPushTokenSet is false only between a save and a later setPushTokenSet(true).
     */
    public static class PushTokenPrefs {

        /**
         * Removing all three keys returns the flag to its default of true and the update time to
         * 0.
         */
        public static void clearPushToken(Context context) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("PREF_PUSHTOKEN");
            editor.remove("PREF_PUSHTOKEN_UPDATED_AT");
            editor.remove("PREF_PUSHTOKEN_SET");
            editor.apply();
        }

        public static String getPushToken(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // An empty string is returned when no token is saved.
            return prefs.getString("PREF_PUSHTOKEN", "");
        }

        public static boolean isPushTokenSet(Context context) {
            SharedPreferences prefs = getPrefs(context);
            return prefs.getBoolean("PREF_PUSHTOKEN_SET", true);
        }

        public static long getPushTokenUpdatedAt(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // 0 is returned when no token has been saved, or after clearPushToken.
            return prefs.getLong("PREF_PUSHTOKEN_UPDATED_AT", 0);
        }

        public static void savePushToken(Context context, String pushToken) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_PUSHTOKEN", pushToken);
            editor.putLong("PREF_PUSHTOKEN_UPDATED_AT", System.currentTimeMillis());
            editor.putBoolean("PREF_PUSHTOKEN_SET", false);
            editor.apply();
        }

        public static void setPushTokenSet(Context context, boolean set) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PREF_PUSHTOKEN_SET", set);
            editor.apply();
        }
    }

    public static class DeviceInfoPrefs {

        public static boolean isDeviceInfoSet(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // Defaults to true when never written. ReferrerTracker writes true after storing a
            // non-empty referrer.
            return prefs.getBoolean("PREF_DEVICEINFO_SET", true);
        }

        public static void setDeviceInfoSet(Context context, boolean set) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PREF_DEVICEINFO_SET", set);
            editor.apply();
        }
    }

    public static class ReferrerPrefs {
        public static String getReferrer(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // The null default separates a referrer that was never fetched from the empty string
            // stored when none exists. ReferrerTracker.ensureReferrer requests one only while this
            // returns null.
            return prefs.getString("PREF_REFERER", null);
        }

        public static void setReferrer(Context context, String referrer) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_REFERER", referrer);
            editor.apply();
        }
    }

    public static class ReviewReminderPrefs {
        public static long getReviewReminder(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // 0 when never set; UpdateChecker writes the current time in epoch milliseconds.
            return prefs.getLong("PREF_REVIEWAPP_REMINDER", 0);
        }

        public static void setReviewReminder(Context context, long timestamp) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("PREF_REVIEWAPP_REMINDER", timestamp);
            editor.apply();
        }
    }

    public static class UpdateReminderPrefs {
        public static long getUpdateReminder(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // 0 when never set; UpdateListener writes the current time in epoch milliseconds after
            // some update checks and after a cancelled update.
            return prefs.getLong("PREF_UPDATEAPP_REMINDER", 0);
        }

        public static void setUpdateReminder(Context context, long timestamp) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("PREF_UPDATEAPP_REMINDER", timestamp);
            editor.apply();
        }
    }

    public static class PrivacyConsentPrefs {
        public static boolean isPrivacyConsentGiven(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // Defaults to false, so consent counts as not given until it is set.
            return prefs.getBoolean("PREF_PRIVACY_CONSENT", false);
        }

        public static void setPrivacyConsentGiven(Context context, boolean isGiven) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PREF_PRIVACY_CONSENT", isGiven);
            editor.apply();
        }
    }

    public static class LinkAccountReminderPrefs {
        public static long getLinkAccountReminder(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // 0 when no reminder time has been stored.
            return prefs.getLong("PREF_LINKACCOUNT_REMINDER", 0);
        }

        public static void setLinkAccountReminder(Context context, long timestamp) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("PREF_LINKACCOUNT_REMINDER", timestamp);
            editor.apply();
        }
    }

    public static class NotifyPermissionPrefs {
        public static void clearPermissionCount(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // Writes only when a nonzero count is stored. A removed key reads back as 0.
            if (prefs.getInt("PREF_NOTIFY_PERMISSION_COUNT", 0) != 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("PREF_NOTIFY_PERMISSION_COUNT");
                editor.apply();
            }
        }

        public static int getPermissionCount(Context context) {
            SharedPreferences prefs = getPrefs(context);
            return prefs.getInt("PREF_NOTIFY_PERMISSION_COUNT", 0);
        }

        public static void incrementPermissionCount(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // A missing key counts as 0, so the first call stores 1.
            int count = prefs.getInt("PREF_NOTIFY_PERMISSION_COUNT", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_NOTIFY_PERMISSION_COUNT", count + 1);
            editor.apply();
        }
    }
}
