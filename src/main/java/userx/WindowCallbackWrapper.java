/*
 * Takes the place of a window's callback, passes every call on to the callback it replaced, and
 * returns that callback's answer. Along the way it turns touch streams into gestures. track sees
 * each touch first: a down starts a numbered gesture and finds the view under the finger; moves
 * add points once the finger leaves the touch slop; an up classes the gesture as a tap, long tap
 * or swipe, sends it with a description of the touched view, and asks for a redraw. restore gives
 * the window its callback back and stops the tracing.
 */
package userx;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

/**
 * Wraps a window's callback: hands every call to the original and records touch gestures.
 */
public class WindowCallbackWrapper implements Window.Callback {
    private static final String TAG = "WindowCallbackWrapper";
    /**
     * A gesture with no point past its first counts as a long tap once the finger has been down
     * 500 ms or more.
     */
    private static final long LONG_TAP_MILLIS = 500L;

    /**
     * When false, nothing suppresses a capture.
     */
    public static volatile boolean enabled = true;

    private final Activity activity;
    private final Window.Callback original;
    /**
     * Scaled touch slop in pixels, read once from the activity's ViewConfiguration.
     */
    private final int touchSlop;
    /**
     * Volatile, so a call to restore stops tracing from the next dispatched event.
     */
    private volatile boolean recording = true;
    /**
     * The gesture in progress; null between an up or cancel and the next down.
     */
    private Gesture gesture;
    /**
     * The view found at the down point, kept so the gesture can be described on up; may be null.
     */
    private View touchedView;
    /**
     * Pre-incremented on each down, so this wrapper's first gesture is number 1.
     */
    private int gestureCount = 0;

    public WindowCallbackWrapper(Activity activity, Window.Callback original) {
        this.activity = activity;
        this.original = original;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Puts the original back where this is still the activity window's callback, and stops
     * recording in any case.
     */
    public void restore() {
        // Set first, so tracing stops even when a newer callback has replaced this one and the
        // original is not put back.
        recording = false;
        Window window = activity.getWindow();
        // If another callback has taken this one's place, setting the original would drop that
        // newer callback, so the window is left as it is.
        if (window.getCallback() == this) {
            window.setCallback(original);
        }
    }

    private void track(MotionEvent event) {
        // Raw coordinates are screen coordinates, which match the getLocationOnScreen values that
        // findView compares against.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        long now = TimeUtils.currentTimeMillis();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new down discards any unfinished gesture and starts one that holds only its
                // first point.
                gesture = new Gesture(++gestureCount, new TimedPoint(x, y, now));
                touchedView = findView(activity.getWindow().getDecorView(), x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within the touch slop of the first point still make a tap.
                TimedPoint first = gesture == null ? null : gesture.getFirstPoint();
                // Once a gesture has a second point, every later move is added without the slop
                // check. Example with a slop of 8: a move 5 px from the first point is skipped;
                // one at hypot(6, 8) = 10 px is added.
                if (first != null && (!gesture.isSinglePoint()
                        || Math.hypot(x - first.getX(), y - first.getY()) > touchSlop)) {
                    gesture.addPoint(x, y, now);
                }
                break;
            case MotionEvent.ACTION_UP:
                // An up with no gesture, such as one after a cancel, is ignored.
                if (gesture == null) {
                    break;
                }
                GestureType type;
                if (gesture.isSinglePoint()) {
                    // Example: a down at tick 1000 and an up at 1500 gives 500, which is at least
                    // LONG_TAP_MILLIS, so it is a long tap; an up at 1499 gives a tap.
                    type = now - gesture.getFirstPoint().getTick() >= LONG_TAP_MILLIS ? GestureType.LONG_TAP : GestureType.TAP;
                } else {
                    // The up point ends a swipe's path; for taps it is not added, so a tap stays a
                    // single point.
                    gesture.addPoint(x, y, now);
                    type = GestureType.SWIPE;
                }
                gesture.setFinished(true);
                // When no view was found at the down point, an empty description is sent instead.
                ServiceLocator.getInstance().sendEvent(gesture, touchedView == null ? NativeViewInfo.createEmpty() : describe(touchedView), type);
                ServiceLocator.getInstance().getRecorder().requestRedraw();
                // Cleared so that stray moves or ups before the next down are ignored.
                gesture = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                gesture = null;
                break;
        }
        // Runs for each traced event, including skipped moves and cancels, but not when an earlier
        // step threw.
        ServiceLocator.getInstance().getRecorder().markActivity();
    }

    /**
     * The deepest shown view under the screen point, or null.
     */
    private static View findView(View view, int x, int y) {
        // A view matches only if it is shown and the point lies in its on-screen rectangle, with
        // the left and top edges inclusive and the right and bottom edges exclusive.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (!view.isShown() || x < location[0] || y < location[1]
                || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first, so where siblings overlap, the one drawn on
            // top wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findView(group.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        // No child holds the point, so this view is the deepest match.
        return view;
    }

    /**
     * Builds a slash-joined path of simple class names from the topmost view parent down to the
     * view, e.g. FrameLayout/LinearLayout/Button, and notes whether any ancestor is an
     * AdapterView.
     */
    private static NativeViewInfo describe(View view) {
        StringBuilder path = new StringBuilder(view.getClass().getSimpleName());
        boolean insideList = false;
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            path.insert(0, parent.getClass().getSimpleName() + "/");
            insideList |= parent instanceof AdapterView;
        }
        // Text views are titled by their text and other views by their content description; a null
        // title becomes an empty string.
        CharSequence title = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // The view's position among its parent's children, or 0 when the parent is not a
        // ViewGroup.
        int index = view.getParent() instanceof ViewGroup ? ((ViewGroup) view.getParent()).indexOfChild(view) : 0;
        // Same argument order that ViewMatcher.findNodes uses for window roots, with the path,
        // title and list flag filled in.
        return new NativeViewInfo(path.toString(), view.getClass().getName(), title == null ? "" : title.toString(),
                !view.isClickable(), insideList, ViewMatcher.boundsOf(view), index);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Tracing failures are logged and swallowed, so the app still receives the event.
        if (recording) {
            try {
                track(event);
            } catch (Exception e) {
                UserXLog.logErrorWithThrowable(TAG, "Unable to record touch!", e);
            }
        }
        // The original's answer is returned unchanged, so recording never changes whether the
        // touch is consumed.
        return original.dispatchTouchEvent(event);
    }

    /**
     * Every callback from here on only delegates; key, trackball and other events are not traced.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return original.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return original.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return original.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return original.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return original.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return original.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return original.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return original.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return original.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return original.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        original.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        original.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        original.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        original.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        original.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        original.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return original.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return original.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return original.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return original.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        original.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        original.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        original.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        original.onPointerCaptureChanged(hasCapture);
    }
}
