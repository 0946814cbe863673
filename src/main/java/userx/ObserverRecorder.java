/*
 * Recorder that polls on one scheduled thread every 100 ms and captures without frame measurement
 * or masking. tryCapture guards each attempt with the capturing flag. dispatchCapture checks
 * shouldCapture unless a redraw is forced, then runs captureNow on the scheduler for gesture
 * requests or on the calling thread otherwise. pollEvent always returns the same REDRAW event, so
 * whether a frame is due is decided entirely in shouldCapture.
 */
package userx;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.EventType;
import pro.userx.RecordEvent;

public class ObserverRecorder extends AbstractRecorder {

    /**
     * Replaced in start after stop has shut it down, since a shut-down executor takes no new
     * tasks.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private final AtomicBoolean capturing = new AtomicBoolean(false);

    /**
     * Returned by every pollEvent call, so captureScreen never sees null from this recorder.
     */
    private final RecordEvent idleEvent = new RecordEvent(EventType.REDRAW, 0L);

    private boolean started = false;
    /**
     * Set by markActivity and compared with lastCaptureTime to skip captures while the screen is
     * idle.
     */
    private final AtomicLong lastActivityTime = new AtomicLong(0L);

    /**
     * Runs on the scheduler thread, so periodic captures happen there.
     */
    private final Runnable periodicTask = new Runnable() {
        public void run() {
            tryCapture(false, false);
        }
    };

    /**
     * Submitted to the scheduler so a redraw request does not capture on the caller's thread.
     */
    private final Runnable gestureTask = new Runnable() {
        public void run() {
            captureNow();
        }
    };

    public ObserverRecorder() {
        super(true);
    }


    private void tryCapture(boolean forceRedraw, boolean fromGesture) {
        // Allows only one capture at a time. The flag is released by captureNow, by
        // dispatchCapture when no capture is needed, or here when dispatching fails.
        if (capturing.compareAndSet(false, true)) {
            try {
                dispatchCapture(forceRedraw, fromGesture);
            } catch (Exception ex) {
                capturing.set(false);
                UserXLog.logThrowable("ObserverRecorder", ex);
            }
        }

    }

    private void dispatchCapture(boolean forceRedraw, boolean fromGesture) {
        // A forced redraw bypasses every shouldCapture check, including pause and nextRecordTime.
        if (forceRedraw || shouldCapture(TimeUtils.now())) {
            if (fromGesture) {
                scheduler.execute(gestureTask);
            } else {
                captureNow();
            }
        } else {
            capturing.set(false);
        }

    }

    /**
     * Checks run in order: paused, before nextRecordTime, large pendingTime (which postpones by 50
     * ms), idle screen, then the frame interval.
     */
    private boolean shouldCapture(long currentTime) {
        if(ServiceLocator.isRecordingPaused()){
            return false;
        }
        if (currentTime < nextRecordTime.get()) {
            return false;
        }
        if (pendingTime.get() > 100_000L) {
            setNextRecordTime(TimeUtils.now() + 50L);
            pendingTime.set(-1L);
            return false;
        }
        // without a SurfaceView, skip captures while there was no recent activity
        if (!hasSurfaceView.get()) {
            // Example: last capture 10000, last activity 6000, now 11000: delta 4000 and only 1000
            // since capture, so false; from 13000 on the interval check decides.
            long delta = Math.abs(lastCaptureTime.get() - lastActivityTime.get());
            if (TimeUtils.now() - lastCaptureTime.get() < 3_000L && delta > 3_000L) {
                return false;
            }
        }
        return isIntervalElapsed(currentTime);
    }

    /**
     * Passes bitmap false, so no frame wait happens here; capturing is cleared at the end on every
     * path so the next tryCapture can start.
     */
    private void captureNow() {
        try {
            Activity activity = ActivityTracker.getCurrentActivity();
            if (activity == null) {
                capturing.set(false);
            } else {
                captureScreen(activity, false, false);
            }
        } catch (Exception e) {
            UserXLog.logThrowable("ObserverRecorder", e);
        }
        capturing.set(false);
    }

    @Override
    public void setNextRecordTime(long time) {
        nextRecordTime.set(time);
    }

    @Override
    public RecordEvent pollEvent(long currentTime) {
        return idleEvent;
    }

    @Override
    public void markActivity() {
        lastActivityTime.set(TimeUtils.now());
    }

    @Override
    public void requestRedraw() {
        tryCapture(true, true);
    }

    @Override
    public void start() {
        // Keeps a second start from scheduling the periodic task twice.
        if (started) {
            return;
        }
        started = true;
        if (scheduler.isShutdown()) scheduler = Executors.newScheduledThreadPool(1);
        // First run after 50 ms, then every 100 ms; a run that finds capturing already set does
        // nothing.
        scheduler.scheduleAtFixedRate(periodicTask, 50L, 100L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // Once shut down, the executor takes no more work; start makes a new one.
        scheduler.shutdown();
        started = false;
    }
}
