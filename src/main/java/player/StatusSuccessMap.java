/*
 * Maps Status ordinals to switch cases: SUCCESS becomes 1 and every other status stays 0.
 */
package player;

import br.cdn.tv.br.stbnative.utils.Status;

public abstract class StatusSuccessMap {
    public static final int[] STATUS_CASES;

    static {
        int[] ordinals = new int[Status.values().length];
        try {
            ordinals[Status.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        STATUS_CASES = ordinals;
    }
}
