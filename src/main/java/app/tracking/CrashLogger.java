package app.tracking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import util.AppUtils;

public class CrashLogger {

    public static void logMessage(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void recordException(Throwable th) {
        FirebaseCrashlytics.getInstance().recordException(th);
    }

    public static void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setUserId(int userId) {
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(userId));
    }

    /**
     * The info message is logged first so it appears as a breadcrumb on the recorded exception. It
     * is skipped when AppUtils.isNullOrEmpty reports it as empty.
     */
    public static void recordTrimmedException(String message, String infoMessage) {
        if (!AppUtils.isNullOrEmpty(infoMessage)) {
            logMessage(infoMessage);
        }
        Throwable t = new Exception(message);
        // drop this method's own frame from the reported stack trace
        final StackTraceElement[] stackTrace = t.getStackTrace();
        // Element 0 is this method's own frame, so the report starts at the caller.
        final StackTraceElement[] trimmedStack = new StackTraceElement[stackTrace.length - 1];
        System.arraycopy(stackTrace, 1, trimmedStack, 0, trimmedStack.length);
        t.setStackTrace(trimmedStack);
        recordException(t);
    }
}
