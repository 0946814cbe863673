/*
 * Follows a session through the activity lifecycle: activity and background events, reuse or
 * replacement of the session folder on resume, and deletion of session folders when a screenshot
 * is seen or storage is over its limit. MediaProvider answers every query with one row holding the
 * URI's last path segment, so a query on a changed image URI returns that file's name. setUp and
 * tearDown set and reset the static server URL and storage limit.
 */
package userx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pro.userx.DisplayScale;
import sample.SampleActivity;
import sample.SampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class SessionTest {

    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // For .../media/Screenshot_1.png the single row is "Screenshot_1.png", so the
            // projection must have exactly one column.
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Uploads go to the loopback port where nothing listens.
        DisplayScale.serverUrl = TestHost.NO_SERVER;
    }

    @After
    public void tearDown() {
        TestHost.stop();
        ServiceLocator.storageLimit = 50L * 1024 * 1024;
    }

    @Test
    public void recordsActivityAndBackground() throws Exception {
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
        File session = TestHost.currentSession();
        // Once the activity is paused, the events file must already hold an activity event naming
        // SampleActivity.
        controller.pause();
        assertTrue(TestHost.events(session).contains("\"activity\",\"time\":"));
        assertTrue(TestHost.events(session).contains(SampleActivity.class.getName()));

        // The time is taken before stop, and the poll waits until RefreshRateProvider's last sync
        // time reaches it. Then exactly one background event must be in the file and
        // shouldContinue must be true.
        long stopped = System.currentTimeMillis();
        controller.stop();
        assertTrue(TestHost.idleUntil(() -> RefreshRateProvider.getLastSyncTime() >= stopped, 10000));
        assertEquals(1, TestHost.count(TestHost.events(session), "\"background\""));
        assertTrue(UploadGate.getShouldContinue().get());
    }

    @Test
    public void sessionRules() throws Exception {
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
        File first = TestHost.currentSession();
        // A pause followed at once by a resume keeps the same session folder and leaves
        // shouldContinue false.
        controller.pause().resume();
        assertEquals(first, TestHost.currentSession());
        assertFalse(UploadGate.getShouldContinue().get());

        controller.pause();
        // After about 3.2 s paused (2200 ms plus 1000 ms), one background event is written and the
        // following resume opens a new session folder.
        TestHost.idleFor(2200);
        TestHost.idleFor(1000);
        assertEquals(1, TestHost.count(TestHost.events(first), "\"background\""));
        controller.resume();
        assertFalse(UploadGate.getShouldContinue().get());
        assertNotEquals(first, TestHost.currentSession());
    }

    @Test
    public void storageCleanedOnScreenshotAndLastStop() throws Exception {
        // Registers MediaProvider under the MediaStore authority so queries on image URIs reach
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // A folder named after a start time of 1000, far older than the session this test starts.
        File stale = new File(ServiceLocator.getContext().getFilesDir(), "userx/1000");
        stale.mkdirs();
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
        ContentResolver resolver = ServiceLocator.getContext().getContentResolver();
        // A changed image named photo.png leaves the old folder in place; one named
        // Screenshot_1.png must delete it within 100 ms.
        resolver.notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.png"), null);
        TestHost.idleFor(100);
        assertTrue(stale.exists());
        resolver.notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Screenshot_1.png"), null);
        TestHost.idleFor(100);
        assertFalse(stale.exists());

        // A session one second old with a 10-byte events file, under a 1-byte limit. Stopping the
        // only activity must delete it and keep the current session folder.
        File old = new File(ServiceLocator.getContext().getFilesDir(), "userx/" + (System.currentTimeMillis() - 1000));
        old.mkdirs();
        Files.write(new File(old, "events").toPath(), new byte[10]);
        ServiceLocator.storageLimit = 1;
        controller.pause().stop();
        assertFalse(old.exists());
        assertTrue(TestHost.currentSession().exists());
    }
}
