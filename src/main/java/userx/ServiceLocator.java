package userx;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.ClientParamsRequest;

/**
 * The library's hub: the start, the settings, the recorder and the current session.
 */
public class ServiceLocator {
    private static final String TAG = "ServiceLocator";

    /**
     * Set before the start to record with ObserverRecorder instead of ThreadedRecorder.
     */
    public static boolean observeSurfaces = false;
    public static int fps = 3;
    /**
     * Scale of the captured image against the screen.
     */
    public static float imageQuality = 0.5F;
    public static int maskColor = Color.BLACK;
    /**
     * Bytes the stored sessions may use.
     */
    public static long storageLimit = 50L * 1024 * 1024;

    /**
     * Copy-on-write lets the app add entries while a capture iterates over them.
     */
    private static final List<View> hiddenViews = new CopyOnWriteArrayList<>();
    private static final List<Class<?>> hiddenViewClasses = new CopyOnWriteArrayList<>();

    /**
     * Null before init, so getInstance returns null until the start.
     */
    private static ServiceLocator instance;
    private static Context context;
    static String apiKey;

    private final AbstractRecorder recorder;
    private boolean trackingEnabled = false;
    private String currentStream;

    private ServiceLocator(AbstractRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * The start: called once from the app's Application.onCreate.
     */
    public static void init(Application application, String apiKey) {
        // The application context, so this static field holds no activity.
        context = application.getApplicationContext();
        ServiceLocator.apiKey = apiKey;
        // The recorder is chosen here; changing observeSurfaces after init has no effect.
        instance = new ServiceLocator(observeSurfaces ? new ObserverRecorder() : new ThreadedRecorder());
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
        tracker.addFrameMetricsListener(true);
        application.registerActivityLifecycleCallbacks(tracker);
        // Set only after the lifecycle callbacks are registered.
        instance.trackingEnabled = true;
        UserXLog.logInfoAlways("Started");
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static int getFps() {
        return fps;
    }

    public static float getImageQuality() {
        return imageQuality;
    }

    public static int getMaskColor() {
        return maskColor;
    }

    public static long getStorageLimit() {
        return storageLimit;
    }

    /**
     * Views the app adds here are masked in every capture.
     */
    public static List<View> getHiddenViews() {
        return hiddenViews;
    }

    /**
     * Views of the classes the app adds here are masked in every capture.
     */
    public static List<Class<?>> getHiddenViewClasses() {
        return hiddenViewClasses;
    }

    public static boolean isScreenCaptureAllowed() {
        return true;
    }

    public static boolean isRecordingPaused() {
        return false;
    }

    public AbstractRecorder getRecorder() {
        return recorder;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void beginTracking() {
        recorder.start();
    }

    /**
     * The folder of the current session; the first call opens one.
     */
    synchronized String getCurrentStream() {
        // Created on first use and kept until resetSession replaces it.
        if (currentStream == null) {
            currentStream = StorageUtils.createStream();
        }
        return currentStream;
    }

    /**
     * Flushes the ended session's events and opens a new session folder.
     */
    public void resetSession() {
        // Flushing before the switch sends the ended session's events to its own folder.
        EventSender.flush();
        // Takes the same lock as getCurrentStream, so a reader never opens a second folder during
        // the switch.
        synchronized (this) {
            currentStream = StorageUtils.createStream();
        }
    }

    public void endSession() {
        EventSender.flush();
    }

    public void notifyBackground(int code) {
        BackgroundEvents.writeBackgroundEvent(new ClientParamsRequest("background", code));
    }

    public void sendEvent(Gesture gesture, NativeViewInfo info, GestureType type) {
        try {
            JSONArray points = new JSONArray();
            // Each point becomes one JSON element, in gesture order.
            for (TimedPoint point : gesture.getPoints()) {
                points.put(point.toJson());
            }
            JSONObject value = new JSONObject();
            value.put("points", points);
            value.put("viewClass", info.getViewClassName());
            value.put("viewTitle", info.getViewTitle());
            EventSender.writeEvent(type.name(), value);
        } catch (JSONException e) {
            UserXLog.logErrorWithThrowable(TAG, "Unable to write gesture event!", e);
        }
    }

    /**
     * A loading page defers the next capture.
     */
    public void onWebViewLoading(WebView webView) {
        // Only the time is recorded; the WebView argument is not read.
        recorder.setPendingTime(TimeUtils.now());
    }

    public void onWebViewLoaded(WebView webView) {
        recorder.requestRedraw();
    }
}
