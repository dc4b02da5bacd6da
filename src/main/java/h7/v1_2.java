/*
 * Static methods that each forward their arguments unchanged to the method of w1_2 with the same
 * name, returning its result where there is one.
 */
package h7;

import java.util.concurrent.CancellationException;

public final class v1_2 {
    public static final y_2 a(s1_2 parent) {
        return w1_2.a(parent);
    }

    public static y_2 b(s1_2 parent, int defaults, Object marker) {
        return w1_2.b(parent, defaults, marker);
    }

    public static final void c(p6.g_2 context, CancellationException cause) {
        w1_2.c(context, cause);
    }

    public static final void d(s1_2 job) {
        w1_2.d(job);
    }

    public static final void e(p6.g_2 context) {
        w1_2.e(context);
    }
}
