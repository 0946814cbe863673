/*
 * Static wrappers over android.util.Log. Most methods write only when the app was reported
 * debuggable at class load, and they add a fixed prefix to the tag. logInfoAlways, logError,
 * logErrorAlways and logUnguardedError always write: the first two under a fixed tag, the other
 * two under the caller's tag unchanged.
 */
package userx;

import android.util.Log;

public class UserXLog {

    /**
     * Read once when the class loads, so later changes in debuggability do not affect logging.
     */
    private static final boolean debugEnabled = RefreshRateProvider.isDebuggable();

    public static void logInfo(String tag, String message) {
        if (debugEnabled) {
            Log.i("UserX:" + tag, message);
        }
    }

    public static void logInfoAlways(String message) {
        Log.i("UserX", message);
    }

    public static void logError(String message) {
        Log.e("UserX", message);
    }

    public static void logErrorAlways(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Writes at info level rather than debug level, with the same prefix and guard as logInfo.
     */
    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            Log.i("UserX:" + tag, message);
        }
    }

    public static void logUnguardedError(String tag, String message, Throwable err) {
        Log.e(tag, message, err);
    }

    public static void logGuardedError(String tag, String message) {
        if (debugEnabled) {
            Log.e("UserX:" + tag, message);
        }
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable err) {
        if (debugEnabled) {
            Log.e("UserX:" + tag, message, err);
        }
    }

    public static void logThrowable(String tag, Throwable err) {
        if (debugEnabled) {
            // Logs an empty message together with the throwable, so the stack trace carries all
            // the information.
            Log.e("UserX:" + tag, "", err);
        }
    }

    public static void logWarning(String tag, String message) {
        if (debugEnabled) {
            Log.w("UserX:" + tag, message);
        }
    }

}
