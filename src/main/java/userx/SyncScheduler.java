/*
 * Keeps a repeating one-second tick on the main looper that calls each registered listener, and
 * starts upload runs on a new thread. The tick reposts itself after every round, so it runs until
 * stop removes it. Adding a listener restarts the one-second delay.
 */
package userx;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A one-second tick on the main thread, and the background upload run.
 */
public class SyncScheduler {

    /**
     * Called on the main thread once per tick.
     */
    public interface Listener {
        void onTick();
    }

    private static final SyncScheduler instance = new SyncScheduler();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can be added, or stop can clear the list, while the tick is
     * iterating, with no ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (Listener listener : listeners) {
                listener.onTick();
            }
            // Reposting after the listeners have run keeps the loop alive and puts one second
            // between the end of one round and the start of the next.
            handler.postDelayed(this, 1000L);
        }
    };

    public static SyncScheduler getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // Removing any pending tick before posting keeps a single tick chain; without it, each
        // addListener would start another chain and listeners would run more than once a second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000L);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        listeners.clear();
    }

    /**
     * Uploads the stored sessions up to the current one on a background thread, then stamps the
     * last sync time.
     */
    public static void refresh(final boolean saveVideo) {
        // Read on the calling thread before the new thread starts, so the upload uses the session
        // that was current at the call.
        final String currentStream = ServiceLocator.getInstance().getCurrentStream();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SessionUploadTask(ServiceLocator.getContext()).uploadPendingData(currentStream, saveVideo);
                // Stamped only after uploadPendingData returns; an exception from it skips the
                // stamp.
                RefreshRateProvider.setLastSyncTime(TimeUtils.currentTimeMillis());
            }
        }).start();
    }
}
