/*
 * Drives one full recording and upload through the library under Robolectric. A local UploadServer
 * writes what it receives into a temp folder, and the activity is started, typed into and tapped.
 * The run then checks the session folder for a capture and for the expected events. After the
 * activity stops, the test waits for the session folder to empty, and the server's folder for that
 * session must hold at least two files.
 */
package sample;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pro.userx.DisplayScale;
import stub.UploadServer;
import userx.ServiceLocator;
import userx.TestHost;

/**
 * The sample run: an app that starts the library, one activity used as a person would use it,
 * and the upload server stand-in on a free loopback port. Run it with
 * mvn -B test -Dtest=SampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class SampleRun {

    @Test
    public void run() throws Exception {
        File received = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the server pick a free port; start returns that port, which becomes the
        // server URL before the activity is built.
        UploadServer server = new UploadServer(0, received);
        DisplayScale.serverUrl = "http://127.0.0.1:" + server.start() + "/";
        try {
            ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
            SampleActivity activity = controller.get();
            TestHost.idleFor(1000);

            activity.field.requestFocus();
            activity.field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
            activity.field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
            TestHost.tap(activity, activity.button);
            File session = TestHost.currentSession();
            // Waits up to 10000 ms until the session folder holds a capture.
            TestHost.idleUntil(() -> TestHost.captures(session).length > 0, 10000);

            controller.pause();
            System.out.println("Session folder " + session + ":");
            for (String name : session.list()) {
                System.out.println("  " + name);
            }
            String events = TestHost.events(session);
            System.out.print(events);

            // The wait ends once the session folder is empty, with a limit of 20000 ms.
            controller.stop();
            TestHost.idleUntil(() -> session.list().length == 0, 20000);
            System.out.println("Upload server received, in " + received + ":");
            for (File folder : received.listFiles()) {
                System.out.println("  " + folder.getName() + ": " + String.join(", ", folder.list()));
            }

            // The events text must hold an activity entry, a TAP gesture and a Keyboard entry.
            assertTrue(events.contains("\"activity\"") && events.contains("\"TAP\"") && events.contains("Keyboard"));
            // The server keeps a folder named after the session, and it must hold at least two
            // files.
            assertTrue(new File(received, session.getName()).list().length >= 2);
        } finally {
            // Runs even when an assertion fails, so neither the recorder nor the server outlives
            // the test.
            ServiceLocator.getInstance().getRecorder().stop();
            server.stop();
        }
    }
}
