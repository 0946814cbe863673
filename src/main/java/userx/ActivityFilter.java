/*
 * Remembers each activity that has FLAG_SECURE set on its window when filter is called, so later
 * captures can check isExcluded and skip it.
 */
package userx;

import android.app.Activity;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Activities whose window is marked secure; they are not captured.
 */
public class ActivityFilter {

    /**
     * Weak keys let excluded activities be garbage-collected after they are gone, and the
     * synchronized wrapper allows calls from several threads.
     */
    private static final Set<Activity> excluded = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

    public static void filter(Activity activity) {
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            excluded.add(activity);
        }
    }

    public static boolean isExcluded(Activity activity) {
        return excluded.contains(activity);
    }

    public static void reset() {
        excluded.clear();
    }
}
