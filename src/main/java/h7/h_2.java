/*
 * Static methods that each pass their arguments unchanged to a method of j_2 or i_2 and return its
 * result; a and c take typed parameters, while b and d take raw types plus defaults and marker
 * values forwarded as they are.
 */
package h7;

public final class h_2 {
    public static final s1_2 a(k0_2 scope, p6.g_2 context, m0_2 start,
            x6.p_2<? super k0_2, ? super p6.d_2<? super n6.p_2>, ? extends Object> block) {
        return j_2.a(scope, context, start, block);
    }

    public static s1_2 b(k0_2 scope, p6.g_2 context, m0_2 start, x6.p_2 block, int defaults, Object marker) {
        return j_2.b(scope, context, start, block, defaults, marker);
    }

    public static final <T> T c(p6.g_2 context, x6.p_2<? super k0_2, ? super p6.d_2<? super T>, ? extends Object> block)
            throws InterruptedException {
        return i_2.a(context, block);
    }

    public static Object d(p6.g_2 context, x6.p_2 block, int defaults, Object marker) throws InterruptedException {
        return i_2.b(context, block, defaults, marker);
    }

    public static final <T> Object e(p6.g_2 context, x6.p_2<? super k0_2, ? super p6.d_2<? super T>, ? extends Object> block,
            p6.d_2<? super T> continuation) {
        // The continuation goes through as a third argument alongside the context and block.
        return j_2.c(context, block, continuation);
    }
}
