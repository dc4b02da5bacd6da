/*
 * One static helper that sets a view's alpha for a blink cycle.
 */
package app.util;

import android.view.View;

public class ViewUtils {

    /**
     * State 1 dims the view and 0 shows it plainly, so toggling them makes it blink.
     */
    public static void setBlinkState(View view, int state) {
        // Any state other than 1, not just 0, restores full opacity.
        view.setAlpha(state == 1 ? 0.4f : 1f);
    }
}
