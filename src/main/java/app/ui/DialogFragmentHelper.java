/*
 * Shows a dialog fragment tagged with its simple class name. It logs a crash breadcrumb first, and
 * records an IllegalStateException from the show instead of rethrowing it.
 */
package app.ui;

import androidx.fragment.app.DialogFragment;

import app.tracking.CrashLogger;

public class DialogFragmentHelper {

    public static void showDialogFragment(androidx.fragment.app.FragmentActivity manager, DialogFragment dialogFragment, String what) {

        try {

            CrashLogger.logMessage("DialogFragment : " + what);
            dialogFragment.show(manager.getSupportFragmentManager(), dialogFragment.getClass().getSimpleName());

        } catch (IllegalStateException e) {

            CrashLogger.recordException(e);
        }
    }

}
