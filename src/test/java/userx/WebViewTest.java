/*
 * Exercises WebViewTracker on a WebView that fills a plain activity: attaching it with a selector,
 * the script and JavaScript bridge a sync goes through, scroll and key calls made from the page,
 * and how long a hidden WebView is still returned. tearDown turns passThroughEnabled back on and
 * calls reset, since both are static and shared by the tests.
 */
package userx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pro.userx.DisplayScale;
import sample.SampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class WebViewTest {

    public static class WebActivity extends Activity {
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            setContentView(webView);
        }
    }

    @After
    public void tearDown() {
        TestHost.stop();
        WebViewTracker.passThroughEnabled.set(true);
        WebViewTracker.reset();
    }

    @Test
    public void tracksWebView() throws Exception {
        DisplayScale.serverUrl = TestHost.NO_SERVER;
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = activity.webView;
        WebViewTracker.attach(webView, "input");
        // The bridge is the object attach registered under the name UserX. The test calls its
        // methods the way the page script would.
        WebViewTracker.WebViewJsBridge bridge = (WebViewTracker.WebViewJsBridge) shadowOf(webView).getJavascriptInterface("UserX");
        assertSame(webView, WebViewTracker.getWebView(activity));

        // syncWebView blocks, so it runs on its own thread while the main looper is idled. It must
        // evaluate a script that queries the 'input' selector, then stay alive until hideViews
        // answers with one rect.
        Thread sync = new Thread(() -> WebViewTracker.syncWebView(webView));
        sync.start();
        assertTrue(TestHost.idleUntil(() -> shadowOf(webView).getLastEvaluatedJavascript() != null, 5000));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("document.querySelectorAll('input')"));
        assertTrue(sync.isAlive());
        bridge.hideViews(new String[]{"{'rectLeft':1,'rectTop':2,'rectWidth':30,'rectHeight':40}"});
        sync.join(2000);
        assertFalse(sync.isAlive());
        // A second sync whose script never calls hideViews must still end within 10 s.
        Thread unanswered = new Thread(() -> WebViewTracker.syncWebView(webView));
        unanswered.start();
        assertTrue("a script that never calls back does not block the sync",
                TestHost.idleUntil(() -> !unanswered.isAlive(), 10000));

        // With passThroughEnabled off, a page scroll must set nextRecordTime 350 ms after the
        // call, checked between before + 350 and now + 350.
        WebViewTracker.passThroughEnabled.set(false);
        long before = TimeUtils.now();
        bridge.onDocumentScroll(0, 100);
        long next = ServiceLocator.getInstance().getRecorder().nextRecordTime.get();
        assertTrue(next >= before + 350 && next <= TimeUtils.now() + 350);

        // A key down from the page must record a Keyboard view class, as typing in a native field
        // does in InputTest.
        bridge.onKeyDown();
        EventSender.flush();
        assertTrue(TestHost.events(TestHost.currentSession()).contains("\"viewClass\":\"Keyboard\""));
    }

    @Test
    public void hiddenWebViewKeptForGraceWindow() throws Exception {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebViewTracker.attach(activity.webView);
        // The view is made GONE right after attach. It must still be returned twice within
        // cacheWindowMs, then come back null once that window has passed, and stay null after it
        // is made visible again.
        activity.webView.setVisibility(View.GONE);
        assertSame(activity.webView, WebViewTracker.getWebView(activity));
        assertSame(activity.webView, WebViewTracker.getWebView(activity));
        Thread.sleep(WebViewTracker.cacheWindowMs + 50);
        assertNull(WebViewTracker.getWebView(activity));
        activity.webView.setVisibility(View.VISIBLE);
        assertNull("the view is dropped once the window ends", WebViewTracker.getWebView(activity));
    }
}
