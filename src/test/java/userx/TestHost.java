package userx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * What the tests need of the Robolectric host: idling the main looper while the library's
 * threads run, touches on a view, and the stored sessions.
 */
public class TestHost {

    /**
     * Idles the main looper in 20 ms steps, in real time as well, until done or timed out.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // The timeout runs on the wall clock, because idling the looper only moves Robolectric's
        // clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Looper time runs main-thread work, and the real sleep lets the library's own threads
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return true;
    }

    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The timeout is one second past the target, so the call returns at the target and not by
        // timing out.
        idleUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    /**
     * Points the uploads at a loopback port where nothing listens.
     */
    public static final String NO_SERVER = "http://127.0.0.1:1/";

    /**
     * Ends what a test started that would outlive it in the shared sandbox.
     */
    public static void stop() {
        // The recorder is stopped and the activity dropped before the flush, so the flush writes
        // everything pending.
        ServiceLocator.getInstance().getRecorder().stop();
        ActivityTracker.removeActivity(ActivityTracker.getCurrentActivity());
        EventSender.flush();
    }

    /**
     * Sends one touch event at the view's centre (plus dx) through the given window callback.
     */
    public static boolean touch(Window.Callback callback, View view, int action, int dx) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                location[0] + view.getWidth() / 2f + dx, location[1] + view.getHeight() / 2f, 0);
        boolean handled = callback.dispatchTouchEvent(event);
        // The event is not kept after dispatch, so it goes back to the pool.
        event.recycle();
        return handled;
    }

    public static void tap(Activity activity, View view) {
        touch(activity.getWindow().getCallback(), view, MotionEvent.ACTION_DOWN, 0);
        touch(activity.getWindow().getCallback(), view, MotionEvent.ACTION_UP, 0);
    }

    /**
     * The session folders, oldest first.
     */
    public static File[] sessions() {
        File[] folders = new File(ServiceLocator.getContext().getFilesDir(), "userx").listFiles();
        if (folders == null) {
            return new File[0];
        }
        // Names sort as strings, so same-length millisecond names sort by time, and "1000" comes
        // before any current one.
        Arrays.sort(folders);
        return folders;
    }

    public static File currentSession() {
        return new File(ServiceLocator.getInstance().getCurrentStream());
    }

    public static String events(File session) throws IOException {
        File file = new File(EventSender.getFilePath(session.getPath()));
        // A missing file gives "", so any count on it is 0.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    public static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces. count("a,b,", ",") is 2; without it the last match
        // would be lost and the result would be 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    public static File[] captures(File session) {
        // listFiles gives null for a missing folder, so the result is an empty array instead.
        File[] files = session.listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }
}
