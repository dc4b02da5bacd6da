package za.co.callevik.mxgalaxywars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.tracking.CrashLogger;
import y3.h_2;

public class UpdateChecker {

    private final Activity activity;

    public UpdateChecker(Activity activity, int updateRequestCode) {
        this.activity = activity;
    }

    public static boolean isUpdateSupported(Context context) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Work continues in handleTaskResult once the first task calls back.
     */
    public void startUpdateCheck() {
        d5.b_2 appUpdateManager = d5.c_2.a(activity);
        appUpdateManager.b().d(task -> handleTaskResult(appUpdateManager, task));
    }

    /**
     * Only a task for which q() is true goes further. Its result is cast and passed on, and any
     * exception, including a failed cast, is recorded instead of thrown.
     */
    private void handleTaskResult(d5.b_2 appUpdateManager, h_2 task) {
        try {
            if (task.q()) {
                final d5.a_2 info = (d5.a_2) task.m();
                appUpdateManager.a(this.activity, info)
                        .d(t -> saveCheckTime(t));
            }
        } catch (Exception e) {
            CrashLogger.recordException2(e);
        }
    }

    /**
     * The task argument is never examined, so the time is saved whatever the second task's
     * outcome.
     */
    private void saveCheckTime(h_2 t) {
        Prefs.ReviewReminderPrefs.setReviewReminder(activity, System.currentTimeMillis());
    }

}
