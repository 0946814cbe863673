/*
 * Tracks activity lifecycle callbacks to start and stop per-screen tracking. onActivityResumed
 * counts resumed activities and records the current activity. When tracking is enabled it also
 * sends an activity event, scans views, starts a screenshot watch and schedules installCallbacks,
 * which uses reflection to wrap each window's callback. onActivityPaused undoes that setup,
 * records lastPauseTime and, once no activity remains resumed, posts a delayed background check.
 * The counters, flags and wrapper list are shared by these callbacks and by Runnables posted to a
 * main-looper Handler. stopTracking sets stopped, and installCallbacks then does nothing until
 * clearStopped is called.
 */
package userx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.FrameMetrics;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "UserXActivityLifecycleCallbacks";

    /**
     * Gap in milliseconds between lastPauseTime and a resume beyond which isIdleTooLong resets the
     * session; a resume 3500 ms after the pause counts as a restart, one after 2500 ms does not.
     */
    private static final int MILLIS_BEFORE_RESTART = 3000;

    /**
     * Zero until the first pause and again after resetLastPauseTime, so the next isIdleTooLong
     * check compares the current time against zero.
     */
    private long lastPauseTime = 0;
    private ScreenshotWatch screenshotWatch;
    /**
     * Set by stopTracking and cleared only by clearStopped; while it is true installCallbacks
     * returns at once.
     */
    private boolean stopped = false;

    /**
     * Holds weak references to each wrapper installed by installCallbacks, so
     * removeWindowCallbacks can restore the original callbacks without this list keeping the
     * wrappers reachable.
     */
    private final List<WeakReference<WindowCallbackWrapper>> windowCallbacks = new ArrayList<>();

    /**
     * Set true on every resume and cleared only by stopTracking; onActivityPaused leaves it
     * unchanged.
     */
    private boolean resumed;

    /**
     * Returns the shared watch, creating it from this activity's ContentResolver on first use; its
     * listener cleans storage on each screenshot. If construction throws, this returns null, so
     * callers must check, and the next call tries again.
     */
    private ScreenshotWatch getOrCreateScreenshotWatch(Activity activity) {
        if (screenshotWatch != null) {
            return screenshotWatch;
        } else {
            try {
                screenshotWatch = new ScreenshotWatch(activity.getContentResolver(), new ScreenshotWatch.Listener() {
                    @Override
                    public void onScreenshot(Screenshot screenshot) {
                        StorageCleaner.cleanStorage();
                    }
                });
                return screenshotWatch;
            } catch (Exception e) {
                UserXLog.logDebug(TAG, "Unable to instantiate ScreenshotWatch! Msg: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Number of activities between resume and pause; the background check is armed only when a
     * pause brings it to zero.
     */
    private int resumedCount = 0;
    /**
     * Starts true, so the first resume clears it instead of cancelling a background check;
     * onAppBackground and setInBackground set it back.
     */
    private boolean inBackground = true;

    /**
     * Reposts itself every 700 ms through scheduleInstallCallbacks until ActivityTracker has a
     * current activity, then installs the callbacks.
     */
    private final Runnable installRunnable = new Runnable() {
        @Override
        public void run() {
            if (ActivityTracker.getCurrentActivity() == null) scheduleInstallCallbacks();
            else installCallbacks();
        }
    };

    /**
     * Posted 2000 ms after the resumed count drops to zero; onActivityResumed cancels it if an
     * activity resumes first.
     */
    private final Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            onAppBackground();
        }
    };

    /**
     * Built by addFrameMetricsListener and attached to the window in onActivityResumed; while it
     * is null no frame metrics are collected.
     */
    private Window.OnFrameMetricsAvailableListener frameMetricsListener = null;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Detaches any earlier listener from the current activity before replacing it. The new
     * listener is attached only on the next onActivityResumed. When captureMetrics is false the
     * listener is still attached but ignores every frame.
     */
    public void addFrameMetricsListener(final boolean captureMetrics) {
        removeFrameMetricsListener(ActivityTracker.getCurrentActivity());
        frameMetricsListener = new Window.OnFrameMetricsAvailableListener() {
            @Override
            public void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCountSinceLastInvocation) {
                if (captureMetrics) {
                    // The total frame duration is passed to the recorder as the next record time
                    // whenever captureMetrics was set.
                    long frameDuration = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION);
                    ServiceLocator.getInstance().getRecorder().setNextRecordTime(frameDuration);
                }
            }
        };
    }

    public void setInBackground(boolean b) {
        this.inBackground = b;
    }

    public void resetLastPauseTime() {
        this.lastPauseTime = 0;
    }

    public boolean isResumed() {
        return this.resumed;
    }

    public void clearStopped() {
        this.stopped = false;
    }

    /**
     * Tears down the resume setup: it releases the screenshot watch, restores wrapped window
     * callbacks, stops the sync scheduler and detaches the frame listener from the current
     * activity. Setting stopped makes later installCallbacks calls, from installRunnable or
     * scheduler ticks, return without wrapping anything.
     */
    public void stopTracking() {
        resumed = false;
        stopped = true;
        ActivityFilter.reset();
        try {
            if (screenshotWatch != null) {
                screenshotWatch.release();
                screenshotWatch = null;
            }
        } catch (Throwable e) {
            UserXLog.logGuardedError(TAG, "Unable to unregister screenshot watcher! " + e.getMessage());
        }

        removeWindowCallbacks();
        SyncScheduler.getInstance().stop();
        Activity currentActivity = ActivityTracker.getCurrentActivity();
        removeFrameMetricsListener(currentActivity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        UserXLog.logGuardedError(TAG, "onActivityCreated " + activity.getClass());
        // Only creates the watch here; onActivityResumed is where it is started.
        getOrCreateScreenshotWatch(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        UserXLog.logDebug(TAG, "onActivityDestroyed " + activity.getClass());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        UserXLog.logGuardedError(TAG, "onActivityStarted " + activity.getClass());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        UserXLog.logDebug(TAG, "onActivityStopped " + activity.getClass());
        // Storage is trimmed only when ActivityTracker reports this stopped activity as its last
        // one.
        if (ActivityTracker.isLastActivity(activity)) {
            StorageCleaner.trimStorage();
        }
    }

    /**
     * When the time since lastPauseTime exceeds MILLIS_BEFORE_RESTART, this resets the session,
     * ActivityTracker and the background flag as side effects and returns true. Otherwise it
     * changes nothing.
     */
    private boolean isIdleTooLong() {
        if (TimeUtils.currentTimeMillis() - lastPauseTime > MILLIS_BEFORE_RESTART) {
            ServiceLocator.getInstance().resetSession();
            ActivityTracker.reset();
            BackgroundEvents.resetBackgroundFlag();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pairs with the increment in onActivityResumed. Moving from one activity to another
        // usually pauses first, so the count goes 1, 0, 1: the background check is posted and then
        // cancelled on resume.
        resumedCount--;
        if (resumedCount == 0) {
            handler.postDelayed(backgroundRunnable, 2000);
        }

        UserXLog.logDebug(TAG, "onActivityPaused " + activity.getClass());
        ActivityFilter.reset();
        ActivityTracker.removeActivity(activity);
        EventSender.flush();

        try {
            if (screenshotWatch != null) {
                screenshotWatch.release();
                screenshotWatch = null;
            }
        } catch (Throwable e) {
            UserXLog.logGuardedError(TAG, "Unable to unregister screenshot watcher! " + e.getMessage());
        }

        // Read on the next resume by isIdleTooLong and by the 20000 ms restart check.
        lastPauseTime = TimeUtils.currentTimeMillis();

        // Every pause removes the wrappers, the scheduler and the frame listener; the next resume
        // rebuilds them for the activity that resumes.
        removeWindowCallbacks();
        SyncScheduler.getInstance().stop();
        removeFrameMetricsListener(activity);
    }

    /**
     * Runs 2000 ms after the count reached zero and checks it again, because an activity may have
     * resumed since. The inBackground guard means notifyBackground is called once per background
     * period.
     */
    private void onAppBackground() {
        if (resumedCount == 0) {
            UserXLog.logDebug(TAG, "looks like app in background");
            if (!inBackground) {
                inBackground = true;
                ServiceLocator.getInstance().notifyBackground(20);
            }
        }
    }

    /**
     * Does nothing if either the activity or the listener is null; a failure to detach is only
     * logged.
     */
    private void removeFrameMetricsListener(Activity activity) {
        if (activity != null && frameMetricsListener != null) {
            try {
                activity.getWindow().removeOnFrameMetricsAvailableListener(frameMetricsListener);
                UserXLog.logDebug(TAG, "onFrameMetricsAvailableListener removed");
            } catch (Exception e) {
                UserXLog.logGuardedError(TAG, "unable to removeOnFrameMetricsAvailableListener! Msg: " + e.getMessage());
            }
        }
    }

    private void scheduleInstallCallbacks() {
        handler.postDelayed(installRunnable, 700);
    }

    /**
     * Restores each live wrapper's original callback and empties the list. Entries whose wrapper
     * was already collected are dropped without being restored. An entry is removed even when
     * restore throws, because callback was assigned before the failure.
     */
    private void removeWindowCallbacks() {
        Iterator<WeakReference<WindowCallbackWrapper>> iterator = windowCallbacks.iterator();
        while (iterator.hasNext()) {
            WeakReference<WindowCallbackWrapper> callback = null;
            try {
                callback = iterator.next();
                if (callback != null && callback.get() != null) {
                    callback.get().restore();
                    callback.clear();
                }
            } catch (Exception e) {
                UserXLog.logWarning(TAG, "removeCallback err! Msg: " + e.getMessage());
            }

            if (callback != null) iterator.remove();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // On the first resume after a background period this only clears inBackground. If
        // inBackground is still false, the app never reached background, so the pending background
        // check is cancelled.
        resumedCount++;
        if (resumedCount == 1) {
            if (inBackground) {
                inBackground = false;
            } else {
                handler.removeCallbacks(backgroundRunnable);
            }
        }

        // Uploading is marked not allowed on every resume, whether or not tracking is enabled.
        UploadGate.setUploadAllowed(false);

        UserXLog.logGuardedError(TAG, "onActivityResumed " + activity.getClass());
        resumed = true;
        ActivityTracker.setCurrentActivity(activity);
        ServiceLocator serviceLocator = ServiceLocator.getInstance();

        boolean restarted = false;

        // Everything in this block runs only when tracking is enabled; if it is skipped, restarted
        // stays false and the restart check below does nothing.
        if (serviceLocator.isTrackingEnabled()) {
            serviceLocator.beginTracking();
            // True when the pause gap exceeded MILLIS_BEFORE_RESTART; that check has already reset
            // the session and ActivityTracker by the time the activity event is sent.
            restarted = isIdleTooLong();

            EventSender.sendActivityEvent(ActivityTracker.getActivityName());
            ActivityFilter.filter(activity);
            // First install happens after a 700 ms delay; scheduler ticks registered below run
            // installCallbacks again, which skips windows it has already wrapped.
            scheduleInstallCallbacks();
            ViewScanner.scan(activity);
            try {
                ScreenshotWatch screenshotWatch = getOrCreateScreenshotWatch(activity);
                if (screenshotWatch != null) {
                    screenshotWatch.start();
                }
            } catch (Throwable e) {
                UserXLog.logGuardedError(TAG, "Unable to register screenshot watcher! " + e.getMessage());
            }

            SyncScheduler.getInstance().addListener(new SyncScheduler.Listener() {
                @Override
                public void onTick() {
                    installCallbacks();
                }
            });

            if (frameMetricsListener != null) {
                try {
                    // new Handler() binds to the calling thread's looper, here the main thread, so
                    // frame metrics are delivered there.
                    activity.getWindow().addOnFrameMetricsAvailableListener(frameMetricsListener, new Handler());
                    UserXLog.logDebug(TAG, "onFrameMetricsAvailableListener installed, " + (frameMetricsListener == null ? "null" : "not null"));
                } catch (Exception e) {
                    UserXLog.logErrorWithThrowable(TAG, "unable to addOnFrameMetricsAvailableListener!", e);
                }
            }

            ViewScanner.finishScan();
        }

        // After a restart, the session is ended and a sync refresh is started only when both
        // conditions hold: elapsedMillis is more than 20000 past lastPauseTime, and no sync has
        // happened in the last 20000 ms. A last sync time of 0 counts as no sync.
        if (restarted && TimeUtils.elapsedMillis() - lastPauseTime > 20000L) {
            long lastTime = RefreshRateProvider.getLastSyncTime();
            if (lastTime == 0L || (TimeUtils.elapsedMillis() - lastTime) > 20000L) {
                ServiceLocator.getInstance().endSession();
                SyncScheduler.refresh(false);
            }
        }
    }

    // Wraps the window callbacks of the current activity's windows and popup menus
    private void installCallbacks() {
        // For each matched node, popup menus get a touch installer. Other views have their owning
        // Window read from the mWindow field, falling back to the this$0 field, and only results
        // that are Window objects are wrapped.
        if (stopped) return;
        try {
            Activity activity = ActivityTracker.getCurrentActivity();
            if (activity != null) {
                List<ViewNode> nodes = ViewMatcher.findNodes(activity);
                for (ViewNode node : nodes) {
                    final View view = node.getView();
                    if (ViewMatcher.isPopupMenu(view)) {
                        PopupMenuInstaller.install(view, node.getInfo());
                        UserXLog.logDebug(TAG, "PopupMenuTouchListener installed");
                    } else {
                        Object obj = ReflectionUtils.getField("mWindow", view);
                        if (obj == null) obj = ReflectionUtils.getField("this$0", view);
                        if (obj instanceof Window) {
                            final Window window = (Window) obj;
                            Window.Callback callback = window.getCallback();
                            final Object appNameFromWindow = ReflectionUtils.getField("mAppName", window);

                            // Skips windows whose callback is already a wrapper, so repeated ticks
                            // never wrap a window twice. Also skips windows whose mAppName does
                            // not end with the current activity's class name.
                            if (callback instanceof WindowCallbackWrapper || (appNameFromWindow != null &&
                                    !appNameFromWindow.toString().endsWith(activity.getClass().getName()))) {
                                continue;
                            }

                            final WindowCallbackWrapper wrapperCallback = new WindowCallbackWrapper(activity, callback);
                            // Recorded before setCallback so removeWindowCallbacks can restore it;
                            // the list holds only a weak reference, so the window's callback slot
                            // is what keeps the wrapper alive.
                            windowCallbacks.add(new WeakReference<>(wrapperCallback));

                            window.setCallback(wrapperCallback);
                            UserXLog.logDebug(TAG, "WindowCallback installed, originalClassName: " + callback.getClass().getName());
                        }
                    }
                }
                // A redraw is requested after every pass, even when nothing new was wrapped.
                ServiceLocator.getInstance().getRecorder().requestRedraw();
            }
        } catch (Throwable e) {
            // Any failure, including reflection errors, ends this pass and is only logged; the
            // next scheduler tick tries again.
            UserXLog.logThrowable(TAG, e);
        }
    }
}
