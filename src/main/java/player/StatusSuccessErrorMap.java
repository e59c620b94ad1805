/*
 * Maps each Status ordinal to a switch case number: SUCCESS to 1, ERROR to 2 and any other status
 * to 0.
 */
package player;

import br.cdn.tv.br.stbnative.utils.Status;

public abstract class StatusSuccessErrorMap {
    public static final int[] STATUS_CASES;

    static {
        int[] ordinals = new int[Status.values().length];
        // Each store is guarded against NoSuchFieldError, so a Status without that constant leaves
        // its slot at 0.
        try {
            ordinals[Status.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[Status.ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        STATUS_CASES = ordinals;
    }
}
