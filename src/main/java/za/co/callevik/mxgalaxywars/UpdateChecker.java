/*
 * Runs the Play in-app review flow for an activity. startReviewFlow requests review info, and when
 * that task succeeds the review is launched. Once the launch task completes, the current time is
 * stored as the review reminder.
 */
package za.co.callevik.mxgalaxywars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.tracking.CrashLogger;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class UpdateChecker {

    private final Activity activity;

    public UpdateChecker(Activity activity, int requestCode) {
        this.activity = activity;
    }

    public static boolean isReviewSupported(Context context) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void startReviewFlow() {
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        // The listener runs when the request completes, whether it succeeded or failed;
        // handleTaskResult checks which.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> handleTaskResult(reviewManager, task));
    }

    /**
     * Only a task for which isSuccessful() is true goes further. Its result is passed on, and any
     * exception is recorded instead of thrown.
     */
    private void handleTaskResult(ReviewManager reviewManager, Task<ReviewInfo> task) {
        try {
            if (task.isSuccessful()) {
                final ReviewInfo info = task.getResult();
                // saveCheckTime ignores its task, so the reminder time is stored whenever the
                // launch task completes, successful or not.
                reviewManager.launchReviewFlow(this.activity, info)
                        .addOnCompleteListener(t -> saveCheckTime(t));
            }
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    private void saveCheckTime(Task<Void> t) {
        // Stores epoch milliseconds, which callers can compare against the current time.
        Prefs.ReviewReminderPrefs.setReviewReminder(activity, System.currentTimeMillis());
    }

}
