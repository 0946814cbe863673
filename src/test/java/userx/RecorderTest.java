/*
 * Checks the screen recorder that ServiceLocator hands out: which AbstractRecorder kind is chosen,
 * when .jpg captures appear in the current session folder, and how hidden views, storage limits
 * and secure windows change or stop them. ObserverApp sets ServiceLocator.observeSurfaces only
 * around init, and the test run with it expects an ObserverRecorder. tearDown stops the recorder
 * and resets the hidden-view list, storage limit, image quality and mask colour, since these
 * static values outlive a test.
 */
package userx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.FrameMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.FrameMetricsBuilder;

import pro.userx.DisplayScale;
import sample.SampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class RecorderTest {

    public static class ObserverApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The flag is set only for the init call and cleared right after. Tests using
            // SampleApp therefore still expect a ThreadedRecorder.
            ServiceLocator.observeSurfaces = true;
            ServiceLocator.init(this, "sample-api-key");
            ServiceLocator.observeSurfaces = false;
        }
    }

    public static class TextActivity extends Activity {
        TextView text;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            text = new TextView(this);
            text.setText("Hello");
            setContentView(text);
        }
    }

    public static class SecureActivity extends TextActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // FLAG_SECURE is added after setContentView. captureRules expects a session of this
            // activity to hold no captures at all.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @After
    public void tearDown() {
        TestHost.stop();
        ServiceLocator.getHiddenViews().clear();
        // 50 MB, the limit captureRules and SessionTest put back after dropping it to 1 byte.
        ServiceLocator.storageLimit = 50L * 1024 * 1024;
        ServiceLocator.imageQuality = 0.5F;
        ServiceLocator.maskColor = Color.BLACK;
    }

    @Test
    public void threadedRecorderCaptures() throws Exception {
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        AbstractRecorder recorder = ServiceLocator.getInstance().getRecorder();
        assertTrue(recorder instanceof ThreadedRecorder);
        File session = TestHost.currentSession();
        // Polls for up to 10 s of real time for the first capture, idling the main looper in 20 ms
        // steps meanwhile.
        assertTrue(TestHost.idleUntil(() -> TestHost.captures(session).length > 0, 10000));

        // After a further second the count is taken again, and the loop below waits only for
        // captures beyond it.
        TestHost.idleFor(1000);
        int written = TestHost.captures(session).length;
        // Main-thread frames 600 ms apart, over the 500 ms slow-frame limit at 3 fps: a still
        // screen first, then a change.
        for (int step = 0; step < 250 && TestHost.captures(session).length == written; step++) {
            // Step 50 comes after 30 s of looper time (50 × 600 ms). The colour change gives the
            // recorder a different frame to write.
            if (step == 50) {
                activity.text.setBackgroundColor(Color.BLUE);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(20);
        }
        assertTrue("the gap between captures is not a slow frame", TestHost.captures(session).length > written);

        // The frame reports a DRAW_DURATION of 20,000,000 ns. nextRecordTime must then equal the
        // TOTAL_DURATION read back from the same metrics.
        FrameMetrics metrics = new FrameMetricsBuilder()
                .setMetric(FrameMetrics.ANIMATION_DURATION, 1_000L).setMetric(FrameMetrics.DRAW_DURATION, 20_000_000L).build();
        shadowOf(activity.getWindow()).reportOnFrameMetricsAvailable(metrics);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(metrics.getMetric(FrameMetrics.TOTAL_DURATION), recorder.nextRecordTime.get());
    }

    @Test
    @Config(application = ObserverApp.class)
    public void observerRecorderCaptures() throws Exception {
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        AbstractRecorder recorder = ServiceLocator.getInstance().getRecorder();
        assertTrue(recorder instanceof ObserverRecorder);
        File session = TestHost.currentSession();
        assertTrue(TestHost.idleUntil(() -> TestHost.captures(session).length > 0, 10000));

        // The recorder is stopped, asked to redraw while stopped, then started again. After the
        // colour change, a second capture must appear.
        recorder.stop();
        recorder.requestRedraw();
        recorder.start();
        activity.text.setBackgroundColor(Color.GREEN);
        recorder.requestRedraw();
        assertTrue("a restarted recorder captures", TestHost.idleUntil(() -> TestHost.captures(session).length > 1, 5000));
    }

    @Test
    public void captureRules() throws Exception {
        // Full quality and a red mask let isMasked find the masked area by its red channel.
        ServiceLocator.imageQuality = 1F;
        ServiceLocator.maskColor = Color.RED;
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        // The view is hidden after the activity is built. The poll then checks every capture for a
        // red pixel at the text view's left edge, half its height down.
        ServiceLocator.getHiddenViews().add(activity.text);
        File session = TestHost.currentSession();
        int[] location = new int[2];
        activity.text.getLocationOnScreen(location);
        assertTrue(TestHost.idleUntil(() -> {
            for (File capture : TestHost.captures(session)) {
                if (isMasked(capture, location[0], location[1] + activity.text.getHeight() / 2)) {
                    return true;
                }
            }
            return false;
        }, 10000));
        int written = TestHost.captures(session).length;
        TestHost.idleFor(1500);
        assertEquals("an identical frame is not written again", written, TestHost.captures(session).length);
        TestHost.stop();

        // An old folder named 1000 holds 100 bytes, and the limit drops to 1 byte before a new
        // activity starts a new session.
        File old = new File(session.getParentFile(), "1000");
        old.mkdirs();
        Files.write(new File(old, "events").toPath(), new byte[100]);
        ServiceLocator.storageLimit = 1;
        Robolectric.buildActivity(TextActivity.class).setup();
        File full = TestHost.currentSession();
        Files.write(new File(full, "events").toPath(), new byte[10]);
        // The old folder must be deleted within 10 s. The new session, whose events file alone is
        // 10 bytes against the 1-byte limit, must get no captures.
        assertTrue(TestHost.idleUntil(() -> !old.exists(), 10000));
        TestHost.idleFor(1000);
        assertEquals(0, TestHost.captures(full).length);
        TestHost.stop();

        ServiceLocator.storageLimit = 50L * 1024 * 1024;
        // The limit is back at 50 MB, so FLAG_SECURE alone accounts for a session with no captures
        // after 2 s.
        Robolectric.buildActivity(SecureActivity.class).setup();
        File secure = TestHost.currentSession();
        TestHost.idleFor(2000);
        assertEquals(0, TestHost.captures(secure).length);
    }

    /**
     * Robolectric's legacy canvas draws a rectangle as its outline, so the mask is read on its edge.
     */
    private static boolean isMasked(File capture, int x, int y) {
        try {
            // A capture that can't be read, or is smaller than (x, y), throws and counts as
            // unmasked, so the poll keeps waiting.
            int rgb = ImageIO.read(capture).getRGB(x, y);
            int red = (rgb >> 16) & 0xff;
            // Red must exceed both green and blue by more than 80. For 0xFF2010, red is 255, green
            // 32 and blue 16, so it passes, while any grey fails.
            return red - ((rgb >> 8) & 0xff) > 80 && red - (rgb & 0xff) > 80;
        } catch (Exception e) {
            return false;
        }
    }
}
