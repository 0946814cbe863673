/*
 * Recorder that runs a dedicated worker thread looping captureScreen with frame measurement, plus
 * a bounded queue of redraw requests. pollEvent serves queued requests first, then falls back to
 * the time-based schedule. requestRedraw enqueues a REDRAW event while more than 100 slots remain
 * free. start creates the queue and a new worker when none is alive; stop interrupts the worker
 * and drops the queue, so pollEvent needs start to have run first.
 */
package userx;

import android.app.Activity;

import java.util.concurrent.ArrayBlockingQueue;

import pro.userx.EventType;
import pro.userx.RecordEvent;

public class ThreadedRecorder extends AbstractRecorder {

    /**
     * Capacity 1000; created on the first start and set to null by stop.
     */
    private ArrayBlockingQueue<RecordEvent> frameQueue;
    private Thread worker;
    private SaveImageTask recordTask;

    public ThreadedRecorder() {
        super(false);
    }

    @Override
    public void setNextRecordTime(long time) {
        // Before start or after stop there is no task, and the call has no effect.
        if (this.recordTask != null) {
            this.recordTask.setNextRecordTime(time);
        }

    }

    @Override
    public RecordEvent pollEvent(long currentTime) throws InterruptedException {
        if(ServiceLocator.isRecordingPaused()){
            return null;
        }
        // Queued requests are served one per call, regardless of nextRecordTime.
        if (frameQueue.size() > 0) {
            return frameQueue.take();
        }
        if (currentTime >= nextRecordTime.get()) {
            // Same postponement as ObserverRecorder: nextRecordTime moves 50 ms ahead and this
            // poll yields nothing.
            if (pendingTime.get() > 100_000L) {
                setNextRecordTime(TimeUtils.now() + 50L);
                pendingTime.set(-1L);
                return null;
            }
            if (isIntervalElapsed(currentTime)) {
                // The event is stamped with a fresh time, not with the currentTime argument.
                return new RecordEvent(EventType.REDRAW, TimeUtils.now());
            }
        }
        return null;
    }


    @Override
    public void markActivity() {

    }

    @Override
    public void requestRedraw() {
        try {
            if (this.frameQueue != null) {
                // Enqueues only while more than 100 of the 1000 slots are free, so with one caller
                // at a time at most 900 requests queue up and put does not block.
                if (this.frameQueue.remainingCapacity() > 100) {
                    this.frameQueue.put(new RecordEvent(EventType.REDRAW,TimeUtils.now()));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void start() {
        if (this.frameQueue == null) {
            this.frameQueue = new ArrayBlockingQueue<>(1000);
        }

        // A new worker starts when none exists, it is flagged interrupted or it has ended; each
        // worker gets a fresh SaveImageTask.
        if (this.worker == null || this.worker.isInterrupted() || !this.worker.isAlive()) {
            this.recordTask = new SaveImageTask();
            this.worker = new Thread(this.recordTask);
            this.worker.start();
        }

    }

    @Override
    public void stop() {
        // Clearing and nulling the queue makes later requestRedraw calls no-ops until start runs
        // again.
        if (this.worker != null) {
            this.worker.interrupt();
            this.recordTask = null;
            this.worker = null;
            if (this.frameQueue != null) {
                this.frameQueue.clear();
                this.frameQueue = null;
            }
        }

    }

    /**
     * Worker loop: while not interrupted, capture the current activity with frame measurement and
     * sleep 40 ms, or sleep 50 ms when there is no activity. An interrupt during capture or sleep
     * ends the loop; other errors in a capture are logged and the loop goes on.
     */
    private class SaveImageTask implements Runnable {
        public SaveImageTask() {
            UserXLog.logDebug("SaveImageTask", "SaveImageTask initialized");
        }

        public void setNextRecordTime(long time) {
            ThreadedRecorder.this.nextRecordTime.set(time);
        }

        @Override
        public void run() {
            UserXLog.logDebug("SaveImageTask", "SaveImageTask started");

            try {
                while(!Thread.currentThread().isInterrupted()) {
                    Activity topActivity = ActivityTracker.getCurrentActivity();
                    if (topActivity != null) {
                        try {
                            // Frame measurement blocks this worker, not the main thread, for up to
                            // 3 s.
                            ThreadedRecorder.this.captureScreen(topActivity, true, false);
                            Thread.sleep(40L);
                        } catch (InterruptedException ex) {
                            UserXLog.logDebug("SaveImageTask", "SaveImageTask interrupted");
                            break;
                        } catch (Throwable ex) {
                            UserXLog.logThrowable("SaveImageTask", ex);
                        }
                    } else {
                        Thread.sleep(50L);
                    }
                }
            } catch (InterruptedException ex) {
                UserXLog.logDebug("SaveImageTask", "SaveImageTask interrupted");
            } catch (Throwable ex) {
                UserXLog.logThrowable("SaveImageTask", ex);
            }

            UserXLog.logDebug("SaveImageTask", "SaveImageTask finished");
        }
    }
}
