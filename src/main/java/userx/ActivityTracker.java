package userx;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The current (resumed) activity, held weakly.
 */
public class ActivityTracker {

    /**
     * Volatile so a reference set on one thread is seen by readers on others; weak so a destroyed
     * activity is not kept alive.
     */
    private static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Clears the current activity only when it is the given one.
     */
    public static void removeActivity(Activity activity) {
        // This is an identity check, so removing an earlier activity does not clear a later one
        // that has already resumed.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    public static String getActivityName() {
        Activity activity = getCurrentActivity();
        return activity == null ? null : activity.getClass().getName();
    }

    /**
     * True when no other activity is current.
     */
    public static boolean isLastActivity(Context context) {
        Activity activity = getCurrentActivity();
        return activity == null || activity == context;
    }

    /**
     * Called when a session restarts. The tracker keeps no history beyond the current activity,
     * which stays.
     */
    public static void reset() {
    }
}
