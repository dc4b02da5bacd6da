/*
 * Forwards each static call unchanged to a same-named static method on another class and returns
 * that result, adding no logic of its own.
 */
package e7;

import java.util.Iterator;
import java.util.List;

import x6.l_2;
import x6.p_2;

public final class e_2 extends j_2 {

    public static b_2 b(p_2 request) {
        return f_2.b(request);
    }

    public static b_2 c(Iterator requestIterator) {
        return h_2.c(requestIterator);
    }

    public static b_2 e(b_2 chain, l_2 factory) {
        return j_2.e(chain, factory);
    }

    public static List g(b_2 chain) {
        return j_2.g(chain);
    }

}
