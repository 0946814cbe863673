/*
 * Tracks one WebView through static state to find page elements that must be masked in recordings.
 * attach registers a JavaScript bridge and keeps a weak reference. syncWebView posts work to the
 * main thread that clears tracked state on a URL change and injects a script unless a started page
 * is still loading. The script's bridge callback hideViews turns element rectangles into screen
 * rects in viewRects. The calling thread waits on scriptLatch until the main thread or the bridge
 * counts it down, or 3 s pass.
 */
package userx;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import pro.userx.DisplayScale;

public class WebViewTracker {
    private static final String TAG = "WebViewTracker";
    /**
     * Grace period in ms during which getWebView still returns a WebView that is hidden or belongs
     * to another activity.
     */
    public static long cacheWindowMs = 110L;
    /**
     * Weak so the tracker does not keep the WebView or its activity alive.
     */
    private static WeakReference<WebView> webViewRef;
    private static String[] hideSelectors;
    private static String[] extraSelectors;
    /**
     * Replaced on every syncWebView call; hideViews counts down whichever latch is current when it
     * runs.
     */
    private static CountDownLatch scriptLatch;

    public static final AtomicBoolean clearTrackingEnabled = new AtomicBoolean(true);
    /**
     * 0 means the grace period has not started.
     */
    private static AtomicLong lastVisibleCheck = new AtomicLong(0L);
    /**
     * pixelRatio and webScale are recomputed by injectScript from the view height, content height
     * and zoom scale.
     */
    private static float pixelRatio = 1.0F;
    private static float webScale = 0.0F;
    private static int lastContentHeight = 0;
    private static float initialRatio = 0.0F;
    /**
     * Keyed by the RectInfo hashCode, so a rect whose hash matches an existing key replaces it.
     */
    private static Map<Integer, RectInfo> viewRects = new ConcurrentHashMap<>();
    private static Map<Integer, Object> trackedObjects = new ConcurrentHashMap<>();
    private static String lastUrl = null;
    public static final AtomicBoolean pageStarted = new AtomicBoolean(false);
    /**
     * When true, a present WebView does not block capture and page scrolls do not delay recording.
     */
    public static final AtomicBoolean passThroughEnabled = new AtomicBoolean(true);

    // a hidden or foreign WebView is still returned for a short grace period
    public static WebView getWebView(Activity activity) {
        if (webViewRef != null && webViewRef.get() != null) {
            WebView webView = webViewRef.get();
            // A null activity drops the reference entirely.
            if (activity == null) {
                webViewRef = null;
                return null;
            } else if (webView.getContext() == activity && webView.getVisibility() == View.VISIBLE) {
                return webView;
            } else if (lastVisibleCheck.get() == 0L) {
                lastVisibleCheck.set(System.currentTimeMillis());
                return webView;
            } else if (System.currentTimeMillis() - lastVisibleCheck.get() < cacheWindowMs) {
                return webView;
            } else {
                lastVisibleCheck.set(0L);
                webViewRef = null;
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A null WebView gets no bridge and is stored as an empty reference, so getWebView returns
     * null.
     */
    public static void attach(WebView webView, String... hideSelectors) {
        if (webView != null) {
            webView.addJavascriptInterface(new WebViewJsBridge(), "UserX");
        }

        webViewRef = new WeakReference<>(webView);
        WebViewTracker.hideSelectors = hideSelectors;
    }

    public static void setExtraSelectors(String[] extraSelectors) {
        WebViewTracker.extraSelectors = extraSelectors;
    }

    /**
     * Expects screen pixels; the float argument is always passed as 0 here.
     */
    private static void addHiddenRect(int left, int top, int width, int height) {
        RectInfo rectInfo = new RectInfo(new int[]{left, top}, 0.0F, width, height);
        viewRects.put(rectInfo.hashCode(), rectInfo);
    }

    private static void injectScript(WebView webView) {
        // Example: view height 2000 and content height 1000 give a ratio of 2.0; with scale 1.5,
        // pixelRatio becomes 0.75.
        int newHeight = webView.getContentHeight();
        if (lastContentHeight != newHeight) {
            lastContentHeight = newHeight;
            pixelRatio = 1.0F;
            webScale = 0.0F;
        }

        float ratio = (float) webView.getHeight() / lastContentHeight;
        float scale = webView.getScale();
        pixelRatio = scale / ratio;
        webScale = scale;
        // The script hooks key-down on the focused element and the window scroll once per page. It
        // then reports the bounding rect of each element matching buildSelector to hideViews as
        // strings, and any script error reports an empty list so the waiting latch is still
        // released. No result callback is passed.
        webView.evaluateJavascript(
                "(function() { try {   if (!window.userxKeyDownListenerInstalled) {      var originalCallback = document.activeElement.onkeydown;      document.activeElement.onkeydown = function () {UserX.onKeyDown();originalCallback();};      window.userxKeyDownListenerInstalled = true;   }   if (!window.userxScrollCallbackInstalled) {      window.onscroll = function(){UserX.onDocumentScroll(window.scrollX, window.scrollY)};      window.userxScrollCallbackInstalled = true;   }   var elements = document.querySelectorAll('"
                        + buildSelector()
                        + "');   var result = [];   for (i = 0; i < elements.length; i++) {      var element = elements[i];      if (element) {         var rect = element.getBoundingClientRect();         result.push(\"{'rectLeft':\" + rect.left + \",'rectTop':\" + rect.top + \",'rectWidth':\" + rect.width + \",'rectHeight':\" + rect.height + \"}\");      }   }   UserX.hideViews(result);} catch(err){   UserX.hideViews([]);}})()",
                null
        );
    }

    public static void syncWebView(WebView webView) {
        try {
            scriptLatch = new CountDownLatch(1);
            new Handler(ServiceLocator.getContext().getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        if (webView != null) {
                            // A new URL drops tracked objects; rects are cleared only on the paths
                            // that inject a fresh script.
                            if (!UrlUtils.isSameUrl(webView.getUrl(), lastUrl)) {
                                clearTracked();
                            }

                            lastUrl = webView.getUrl();
                            if (!pageStarted.get()) {
                                clearViewRects();
                                injectScript(webView);
                                // Returns without counting down: hideViews releases the latch when
                                // the script reports back, or the 3 s wait runs out.
                                return;
                            }

                            // Progress 100 means fully loaded: report it and inject. A started
                            // page below 100 is reported as loading, keeps its previous rects and
                            // releases the latch at once.
                            if (webView.getProgress() >= 100) {
                                ServiceLocator.getInstance().onWebViewLoaded(webView);
                                clearViewRects();
                                injectScript(webView);
                                return;
                            }

                            ServiceLocator.getInstance().onWebViewLoading(webView);
                        }

                        // Reached for a null WebView or a loading page; the catch also releases
                        // the latch on any error.
                        scriptLatch.countDown();
                    } catch (Throwable e) {
                        scriptLatch.countDown();
                    }

                }
            });
            // Blocks until the main thread or the script responds, at most 3 s. Called on the main
            // thread it waits the full 3 s, because the posted runnable cannot run.
            scriptLatch.await(3000L, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            // Restores the interrupt flag so the calling thread's loop can still see it.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    private static void clearTracked() {
        trackedObjects.clear();
    }

    public static void clearViewRects() {
        viewRects.clear();
    }

    /**
     * Joins hide selectors and extra selectors with commas; with neither set it falls back to
     * inputs, text areas, buttons and the mask class. Example: hide ["#pin"] and extra [".card"]
     * give "#pin,.card".
     */
    private static String buildSelector() {
        String elementType = null;
        if (hideSelectors != null && hideSelectors.length != 0) {
            elementType = TextUtils.join(",", hideSelectors);
        }

        if (extraSelectors != null && extraSelectors.length != 0) {
            if (elementType == null) {
                elementType = TextUtils.join(",", extraSelectors);
            } else {
                elementType += "," + TextUtils.join(",", extraSelectors);
            }
        }

        if (elementType == null) {
            elementType = "input,textarea,button,.userx-mask";
        }

        return elementType;
    }

    public static boolean isPassThroughEnabled() {
        return passThroughEnabled.get();
    }

    /**
     * Clears the WebView, rects and tracked objects; selectors and ratio fields are kept.
     */
    public static void reset() {
        webViewRef = null;
        clearViewRects();
        clearTracked();
    }

    public static class WebViewJsBridge {
        /**
         * Converts page pixels to screen pixels by display density; webScale is set to 1 just
         * before use, so only density scales the rect. Example: density 2.5 and left 10 give 25.
         * initialRatio is copied from pixelRatio only while it is still 0.
         */
        public void addScaledRect(int left, int top, int width, int height) {
            float scaleFactor = DisplayScale.getDensity();
            int adjustedLeft = (int)(left * scaleFactor);
            int adjustedTop = (int)(top * scaleFactor);
            int adjustedWidth = (int)(width * scaleFactor);
            int adjustedHeight = (int)(height * scaleFactor);
            if (initialRatio == 0.0F) {
                initialRatio = pixelRatio;
            }

            webScale = 1.0F;
            WebViewTracker.addHiddenRect((int)(adjustedLeft * webScale), (int)(adjustedTop * webScale), (int)(adjustedWidth * webScale), (int)(adjustedHeight * webScale));
        }

        /**
         * Runs on a WebView background thread. Rects with zero or negative width or height are
         * skipped, and coordinates are truncated to int before scaling. The latch is released both
         * on success and on a parse error.
         */
        @JavascriptInterface
        public void hideViews(String[] jsonRects) {
            try {
                if (jsonRects != null && jsonRects.length != 0) {
                    for(String jsonItem : jsonRects) {
                        JSONObject rectJson = new JSONObject(jsonItem);
                        int width = (int)rectJson.optDouble("rectWidth", 0.0);
                        int height = (int)rectJson.optDouble("rectHeight", 0.0);
                        if (width > 0 && height > 0) {
                            int left = (int)rectJson.optDouble("rectLeft", 0.0);
                            int top = (int)rectJson.optDouble("rectTop", 0.0);
                            this.addScaledRect(left, top, width, height);
                        }
                    }
                }

                WebViewTracker.scriptLatch.countDown();
            } catch (Throwable e) {
                WebViewTracker.scriptLatch.countDown();
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void onDocumentScroll(float x, float y) {
            // With pass-through off, each page scroll delays scheduled captures until 350 ms after
            // the latest scroll.
            if (!WebViewTracker.passThroughEnabled.get()) {
                long currentTime = TimeUtils.now();
                ServiceLocator.getInstance().getRecorder().setNextRecordTime(currentTime + 350L);
            }

        }

        @JavascriptInterface
        public void onKeyDown() {
            UserXLog.logDebug(WebViewTracker.TAG, "onKeyDown in WebView detected!");
            // Forwards key presses from page fields to KeyboardTextWatcher.
            KeyboardTextWatcher.sendInputKeyEvent();
        }
    }
}
