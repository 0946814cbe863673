/*
 * Drives touches and key presses into a Robolectric-built SampleActivity and checks the gesture
 * records written to the current session's events file. setUp points uploads at TestHost.NO_SERVER
 * before building the activity, and tearDown calls TestHost.stop. The events helper flushes
 * EventSender before reading, so each assertion sees every event queued up to that call.
 */
package userx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pro.userx.DisplayScale;
import sample.SampleActivity;
import sample.SampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class InputTest {
    private SampleActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so uploads from this test go to the loopback port
        // where nothing listens.
        DisplayScale.serverUrl = TestHost.NO_SERVER;
        activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
        // Gives the library's threads a second of both real time and looper time before any input
        // is sent.
        TestHost.idleFor(1000);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * TestHost.events returns an empty string while the session has no events file, so a missing
     * file fails the contains checks instead of throwing.
     */
    private String events() throws Exception {
        EventSender.flush();
        return TestHost.events(TestHost.currentSession());
    }

    @Test
    public void tapWritesGesture() throws Exception {
        // Touches sent by TestHost.tap go through getCallback(), so the callback must be the
        // WindowCallbackWrapper for them to be recorded.
        assertTrue(activity.getWindow().getCallback() instanceof WindowCallbackWrapper);
        TestHost.tap(activity, activity.button);
        int[] location = new int[2];
        activity.button.getLocationOnScreen(location);
        String events = events();
        assertTrue(events, events.contains("{\"type\":\"TAP\""));
        // The recorded point is the button's centre on screen, the point TestHost.touch sends. For
        // a button at (100, 200) sized 80 by 40, the event holds x 140 and y 220.
        assertTrue(events.contains("{\"x\":" + (location[0] + activity.button.getWidth() / 2) + ",\"y\":"
                + (location[1] + activity.button.getHeight() / 2) + ","));
        assertTrue(events.contains("\"viewClass\":\"android.widget.Button\",\"viewTitle\":\"Send\""));
    }

    @Test
    public void typingWritesKeyboardTap() throws Exception {
        activity.field.requestFocus();
        // Only a key down on the focused field is sent, and it must show up as an event with
        // viewClass Keyboard.
        activity.field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(events().contains("\"viewClass\":\"Keyboard\""));
    }

    @Test
    public void gestureRules() throws Exception {
        // Focus moves to the button first, so setText changes a field without focus, and no
        // Keyboard event may follow.
        activity.button.requestFocus();
        activity.field.setText("set by the app");
        assertFalse("an unfocused field's change is no keyboard input", events().contains("Keyboard"));

        WindowCallbackWrapper wrapper = (WindowCallbackWrapper) activity.getWindow().getCallback();
        // A raw down and up at (10, 300), 550 ms of real time apart and sent straight to the
        // wrapper, must give exactly one LONG_TAP.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        Thread.sleep(550);
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        assertEquals(1, TestHost.count(events(), "\"LONG_TAP\""));

        // Down, then a move 60 px and an up 90 px right of the button's centre, must record a
        // SWIPE followed by exactly three "tick" entries.
        TestHost.touch(wrapper, activity.button, MotionEvent.ACTION_DOWN, 0);
        TestHost.touch(wrapper, activity.button, MotionEvent.ACTION_MOVE, 60);
        TestHost.touch(wrapper, activity.button, MotionEvent.ACTION_UP, 90);
        String events = events();
        assertTrue(events, events.contains("\"SWIPE\""));
        assertEquals(3, TestHost.count(events.substring(events.indexOf("\"SWIPE\"")), "\"tick\""));

        // The shown PopupMenu is found among ViewMatcher.findNodes after 1200 ms of idling,
        // keeping the last node that isPopupMenu matches. If none matches, popup stays null and
        // the dispatch that follows throws.
        PopupMenu menu = new PopupMenu(activity, activity.button);
        menu.getMenu().add("One");
        menu.show();
        TestHost.idleFor(1200);
        View popup = null;
        for (ViewNode node : ViewMatcher.findNodes(activity)) {
            popup = ViewMatcher.isPopupMenu(node.getView()) ? node.getView() : popup;
        }
        // These touches go to the popup view directly, not through the activity's wrapper, yet
        // they must be the session's one TAP. LONG_TAP does not match the quoted "TAP" pattern.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1, TestHost.count(events(), "\"TAP\""));
        menu.dismiss();

        AtomicInteger clicks = new AtomicInteger();
        activity.button.setOnClickListener(v -> clicks.incrementAndGet());
        // After restore the activity is the callback again. Touches still sent to the wrapper
        // object must reach the button's listener once, while the TAP count stays at 1.
        wrapper.restore();
        assertSame(activity, activity.getWindow().getCallback());
        TestHost.touch(wrapper, activity.button, MotionEvent.ACTION_DOWN, 0);
        TestHost.touch(wrapper, activity.button, MotionEvent.ACTION_UP, 0);
        // Idles so the click that the button posts to the main looper runs before clicks is read.
        TestHost.idleFor(100);
        assertEquals(1, clicks.get());
        assertEquals(1, TestHost.count(events(), "\"TAP\""));
    }
}
