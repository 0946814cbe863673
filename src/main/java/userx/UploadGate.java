package userx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether uploads may run; an upload in progress checks it between attempts.
 */
public class UploadGate {

    /**
     * Volatile, so another thread sees the instance once it is made. Later calls only set it, so a
     * holder sees every change.
     */
    private static volatile AtomicBoolean shouldContinue;

    public static synchronized void setUploadAllowed(boolean allowed) {
        if (shouldContinue == null) {
            shouldContinue = new AtomicBoolean(allowed);
        } else {
            shouldContinue.set(allowed);
        }
    }

    /**
     * Null until first set.
     */
    public static AtomicBoolean getShouldContinue() {
        return shouldContinue;
    }
}
