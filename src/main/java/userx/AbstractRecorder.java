/*
 * Base for screen recorders. captureScreen collects the view nodes of the current activity and
 * decides whether capture is allowed. It then asks the subclass through pollEvent whether a frame
 * is due. When requested, it measures one frame's duration on the main thread so it can skip
 * captures while rendering is slow, and finally renders and saves a masked bitmap. Subclasses
 * share the atomic timestamps held here: nextRecordTime sets the earliest next capture,
 * lastCaptureTime feeds isIntervalElapsed, and a pendingTime above 100000 makes both subclasses
 * postpone capturing by 50 ms.
 */
package userx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.RecordEvent;

public abstract class AbstractRecorder {

    /**
     * Cleared and refilled at the start of every captureScreen call, so it only holds the nodes
     * from the latest attempt.
     */
    protected final List<ViewNode> viewNodes = new ArrayList<>();
    /**
     * Holds the stamp in ms of the first frame of a measuring pair; 0 means no measurement is in
     * progress, and doFrame sets it back to 0 once a duration is taken.
     */
    protected final AtomicLong lastFrameTime = new AtomicLong(0);
    protected final AtomicLong lastCaptureTime = new AtomicLong(0);
    /**
     * Earliest time at which a capture may be due; subclasses compare the current time against it
     * before any interval check.
     */
    protected final AtomicLong nextRecordTime = new AtomicLong(0);
    /**
     * Set from outside through setPendingTime and reset to -1 when a capture starts; above 100000
     * it makes the subclasses push nextRecordTime 50 ms ahead and drop it back to -1.
     */
    protected final AtomicLong pendingTime = new AtomicLong(-1);

    /**
     * Handed back to StorageUtils.saveBitmap on each save, and kept unchanged when a save returns
     * null.
     */
    private String lastSnapshotPath = null;
    /**
     * 0 also means not read yet, so a measured usage of exactly 0 is re-read on every call.
     */
    private long cachedStorageUsage = 0L;
    private long cacheTimestamp = 0L;

    /**
     * Only updated when observesSurfaces is true; otherwise it keeps its initial false.
     */
    protected final AtomicBoolean hasSurfaceView = new AtomicBoolean(false);
    private final boolean observesSurfaces;

    public AbstractRecorder(boolean observesSurfaces) {
        this.observesSurfaces = observesSurfaces;
    }

    // the storage value is re-read at most every 10 seconds
    private boolean isUnderStorageLimit() {
        long now = System.currentTimeMillis();
        if (cachedStorageUsage == 0L || now - cacheTimestamp > 10000L) {
            cachedStorageUsage = StorageUtils.getStorageUsage();
            cacheTimestamp = now;
        }
        // The limit is read fresh on every call, even when usage comes from the cache.
        return cachedStorageUsage < ServiceLocator.getStorageLimit();
    }

    /**
     * At a rate of 2, the limit is 1000 / 2 * 1.5 = 750 ms.
     */
    private boolean isSlowRendering(long frameDuration) {
        // Example at rate 30: 1000.0 / 30 = 33.3, times 1.5 gives 50 ms, so a 51 ms frame counts
        // as slow.
        return frameDuration > (long) (1000.0 / getFrameRate() * 1.5);
    }

    public abstract void setNextRecordTime(long time);
    /**
     * Returns the event that triggers a capture at the given time, or null when no capture is due.
     */
    public abstract RecordEvent pollEvent(long time) throws InterruptedException;
    /**
     * Records user activity; ObserverRecorder uses it to pause captures on idle screens.
     */
    public abstract void markActivity();
    /**
     * Asks for a capture outside the normal schedule.
     */
    public abstract void requestRedraw();

    /**
     * Runs one capture attempt; bitmap selects frame measurement first, maskSensitive is passed on
     * to BitmapCapturer. Called on the main thread with bitmap true, the posted frame callback
     * cannot run until the wait ends, so the attempt is skipped after 3 s.
     */
    protected void captureScreen(Activity activity, boolean bitmap, boolean maskSensitive) throws InterruptedException {
        viewNodes.clear();

        try {
            viewNodes.addAll(ViewMatcher.findNodes(activity));
        } catch (Exception e) {
            // A failure is only logged, and the attempt goes on with an empty node list.
            UserXLog.logErrorWithThrowable("AbstractRecorder", "Unable to observe screens!", e);
        }

        if (observesSurfaces) {
            // Reset before scanning so a screen without a SurfaceView clears the flag; the loop
            // stops at the first match.
            hasSurfaceView.set(false);
            for (ViewNode node : viewNodes) {
                if (ViewMatcher.findViewOfType(node.getView(), SurfaceView.class) != null) {
                    hasSurfaceView.set(true);
                    break;
                }
            }
        }

        boolean skipCapture;
        // With the wrapper enabled, capture is skipped when it is not allowed or a tracked WebView
        // is present while pass-through is off; with the wrapper disabled neither check is made.
        if (WindowCallbackWrapper.isEnabled()) {
            skipCapture = !ServiceLocator.isScreenCaptureAllowed();
            if (!WebViewTracker.isPassThroughEnabled() && WebViewTracker.getWebView(activity) != null) {
                skipCapture = true;
            }
        } else {
            skipCapture = false;
        }

        if (!skipCapture) {
            long now = TimeUtils.now();
            // A null result ends the attempt without touching any timestamp.
            RecordEvent nextEvent = pollEvent(now);
            if (nextEvent != null) {
                // Storage is only checked once a frame is due, so idle polls never refresh the
                // usage cache.
                if (!isUnderStorageLimit()) {
                    UserXLog.logDebug("AbstractRecorder", "Not enough free space to record session!");
                    StorageCleaner.onStorageFull();
                    return;
                }

                CountDownLatch latch = new CountDownLatch(1);
                // Starts at Integer.MAX_VALUE so a timed-out measurement shows as that value in
                // the skip log.
                AtomicInteger frameDuration = new AtomicInteger(Integer.MAX_VALUE);
                boolean gotFrame = false;

                if (bitmap) {
                    // measure the duration of the next frame on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                                public void doFrame(long frameTimeNanos) {
                                    long frameTimeMillis = TimeUnit.MILLISECONDS.convert(frameTimeNanos, TimeUnit.NANOSECONDS);
                                    // The first frame is stamped and the duration is taken at the
                                    // frame after it, so a gap between captures is not counted.
                                    if (lastFrameTime.get() == 0L) {
                                        lastFrameTime.set(frameTimeMillis);
                                        Choreographer.getInstance().postFrameCallback(this);
                                    } else {
                                        // Example: stamps 1000 and 1016 ms give a duration of 16
                                        // ms.
                                        long delta = frameTimeMillis - lastFrameTime.get();
                                        lastFrameTime.set(0L);
                                        frameDuration.set((int) delta);
                                        latch.countDown();
                                    }
                                }
                            });
                        }
                    });
                    // False when no second frame arrives within 3 s, which makes the capture skip
                    // below.
                    gotFrame = latch.await(3000L, TimeUnit.MILLISECONDS);
                } else {
                    frameDuration.set(0);
                }

                // Example at rate 2: a 700 ms frame passes, an 800 ms frame exceeds 750 ms and the
                // capture is skipped.
                boolean shouldSkip = bitmap && (!gotFrame || isSlowRendering(frameDuration.get()));
                if (shouldSkip) {
                    UserXLog.logDebug("AbstractRecorder", "Skip screen capture! Slow rendering, frame dur: " + frameDuration.get());
                    return;
                }

                // For excluded activities no timestamp moves, so the interval check keeps counting
                // from the previous capture.
                if (!ActivityFilter.isExcluded(activity)) {
                    pendingTime.set(-1L);
                    // Stamped before the bitmap is made, so isIntervalElapsed counts from the
                    // start of this capture.
                    lastCaptureTime.set(now);

                    Bitmap capturedBitmap = BitmapCapturer.captureBitmap(viewNodes, activity, ServiceLocator.getHiddenViews(),
                            ServiceLocator.getHiddenViewClasses(), ServiceLocator.getImageQuality(), maskSensitive, ServiceLocator.getMaskColor());
                    if (capturedBitmap != null) {
                        Snapshot snapshot = StorageUtils.saveBitmap(capturedBitmap, lastSnapshotPath);
                        lastSnapshotPath = snapshot == null ? lastSnapshotPath : snapshot.getPath();
                        // Erased to transparent after the save attempt, whether or not a snapshot
                        // came back.
                        capturedBitmap.eraseColor(0);
                    }
                }
            }
        }
    }

    /**
     * Uses the configured fps, or the display refresh rate when that is zero or negative; below
     * API 26 the result is capped at 2.
     */
    protected long getFrameRate() {
        long rate = ServiceLocator.getFps();
        if (rate <= 0L) {
            rate = RefreshRateProvider.getRefreshRate();
        }
        if (Build.VERSION.SDK_INT < 26 && rate > 2L) {
            rate = 2L;
        }
        return rate;
    }

    public void setPendingTime(long time) {
        pendingTime.set(time);
    }

    public abstract void start();

    public abstract void stop();

    protected boolean isIntervalElapsed(long currentTime) {
        long frameRate = getFrameRate();
        // Integer division: rate 2 needs more than 500 ms, rate 3 more than 333 ms since the last
        // capture.
        return currentTime - lastCaptureTime.get() > 1000 / frameRate;
    }
}
