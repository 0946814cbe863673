/*
 * Runs SessionUploadTask and IconUploadTask against an UploadServer on a free loopback port and
 * checks what lands in the received folder. The server writes each body as name-index inside a
 * folder named after the StreamName header. session builds a folder named by its start time,
 * holding a one-line activity event and one .jpg. tearDown puts back the API key and the server's
 * canUploadVideo answer, which uploadRules change.
 */
package userx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pro.userx.DisplayScale;
import sample.SampleApp;
import stub.UploadServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class UploadTest {
    private UploadServer server;
    private File received;

    @Before
    public void setUp() throws Exception {
        received = Files.createTempDirectory("uploads").toFile();
        // Port 0 makes the server take a free port, which start returns and the server URL is
        // built from.
        server = new UploadServer(0, received);
        DisplayScale.serverUrl = "http://127.0.0.1:" + server.start() + "/";
        // Every test starts with uploads allowed; uploadRules turns them off once.
        UploadGate.setUploadAllowed(true);
    }

    @After
    public void tearDown() {
        server.stop();
        ServiceLocator.apiKey = "sample-api-key";
        UploadServer.canUploadVideo = true;
    }

    private static File session(long start) throws Exception {
        File folder = new File(ServiceLocator.getContext().getFilesDir(), "userx/" + start);
        folder.mkdirs();
        Files.write(new File(folder, "events").toPath(), ("{\"type\":\"activity\",\"time\":" + start + "}\n").getBytes());
        // The image is named start + 10 ms, so a session started at 5000 holds 5010.jpg.
        Files.write(new File(folder, start + 10 + ".jpg").toPath(), new byte[]{1, 2, 3});
        return folder;
    }

    private void upload(File last) {
        new SessionUploadTask(ServiceLocator.getContext()).uploadPendingData(last.getPath(), false);
    }

    @Test
    public void uploadsSessions() throws Exception {
        long now = System.currentTimeMillis();
        File first = session(now - 2000);
        File second = session(now - 1000);
        upload(second);
        // Both sessions go out under one StreamName joining the folder names with a comma, for
        // example "1000,2000". The stored names are one session body, index 0, then two video
        // uploads, indexes 1 and 2.
        File stored = new File(received, first.getName() + "," + second.getName());
        String[] names = stored.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"uploadSessionV2-0", "uploadVideo-1", "uploadVideo-2"}, names);
        // The one session body carries both activity events, and both folders must be empty after
        // the upload.
        assertEquals(TestHost.count(new String(Files.readAllBytes(new File(stored, "uploadSessionV2-0").toPath())), "\"activity\""), 2);
        assertEquals(0, first.list().length + second.list().length);
    }

    @Test
    public void uploadsIcon() throws Exception {
        Context context = ServiceLocator.getContext();
        // Gives the package a solid blue icon so uploadIcon has a drawable to encode.
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), new ColorDrawable(Color.BLUE));
        new IconUploadTask(context).uploadIcon();
        byte[] icon = Files.readAllBytes(new File(received, "icon.png").toPath());
        // The first four bytes of any PNG file: 0x89 followed by "PNG".
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
    }

    @Test
    public void uploadRules() throws Exception {
        File stale = session(1000L);
        File current = session(System.currentTimeMillis());
        // With an empty key, the server answers ERR INVALID_API_KEY and stores nothing. The
        // current session keeps its two files, yet the folder named 1000 is still removed.
        ServiceLocator.apiKey = "";
        upload(current);
        assertFalse(stale.exists());
        assertEquals("an ERR answer keeps the files", 2, current.list().length);
        assertEquals(0, received.list().length);

        ServiceLocator.apiKey = "sample-api-key";
        // With uploads disallowed, nothing reaches the server. Allowing them again uploads current
        // under its own name.
        UploadGate.setUploadAllowed(false);
        upload(current);
        assertEquals(0, received.list().length);
        UploadGate.setUploadAllowed(true);
        upload(current);
        assertTrue(new File(received, current.getName()).exists());

        // Here the server answers canUploadVideo false, and refused starts 1000 ms after now. The
        // run covering current and refused must store only its session body.
        UploadServer.canUploadVideo = false;
        File refused = session(System.currentTimeMillis() + 1000);
        upload(refused);
        assertArrayEquals("a video refusal ends the run", new String[]{"uploadSessionV2-0"},
                new File(received, current.getName() + "," + refused.getName()).list());
    }
}
