package userx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

    @Before
    public void setUp() {
        DisplayScale.serverUrl = TestHost.NO_SERVER;
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void recordsActivityAndBackground() throws Exception {
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
        File session = TestHost.currentSession();
        controller.pause();
        assertTrue(TestHost.events(session).contains("\"activity\",\"time\":"));
        assertTrue(TestHost.events(session).contains(SampleActivity.class.getName()));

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
        controller.pause().resume();
        assertEquals(first, TestHost.currentSession());
        assertFalse(UploadGate.getShouldContinue().get());

        controller.pause();
        TestHost.idleFor(2200);
        TestHost.idleFor(1000);
        assertEquals(1, TestHost.count(TestHost.events(first), "\"background\""));
        controller.resume();
        assertFalse(UploadGate.getShouldContinue().get());
        assertNotEquals(first, TestHost.currentSession());
    }
}
