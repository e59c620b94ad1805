/*
 * Lookup from Status ordinal to case number, in which only SUCCESS maps to 1 and the rest keep the
 * default 0.
 */
package player;

import br.cdn.tv.br.stbnative.utils.Status;

public abstract class StatusSuccessOnlyMap {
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
