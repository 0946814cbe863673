package userx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * The api key, the last sync time, the display refresh rate and the app's debuggable flag.
 */
public class RefreshRateProvider {

    /**
     * Volatile so the time written by the upload run is seen by readers on other threads.
     */
    private static volatile long lastSyncTime = 0L;

    public static String getApiKey() {
        return ServiceLocator.apiKey;
    }

    /**
     * 0 until the first upload run has ended.
     */
    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    static void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

    public static long getRefreshRate() {
        DisplayManager displayManager = (DisplayManager) ServiceLocator.getContext().getSystemService(Context.DISPLAY_SERVICE);
        // The cast truncates, so 59.94 Hz gives 59. Before the start, getContext returns null and
        // this throws.
        return (long) displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate();
    }

    /**
     * False before the start.
     */
    public static boolean isDebuggable() {
        Context context = ServiceLocator.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
