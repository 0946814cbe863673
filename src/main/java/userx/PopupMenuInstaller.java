/*
 * Wraps the touch interceptor of a PopupWindow so that each finger lift is recorded as a tap. The
 * popup is reached through the view's "this$0" field, and its existing interceptor is read by
 * reflection and still called.
 */
package userx;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Records taps on a shown PopupWindow through its touch interceptor.
 */
public class PopupMenuInstaller {

    /**
     * Installs once per popup; the popup's own interceptor, if any, still gets every event.
     */
    public static void install(View view, final NativeViewInfo info) {
        // If the field is missing or does not hold a PopupWindow, nothing is installed.
        Object popup = ReflectionUtils.getField("this$0", view);
        if (!(popup instanceof PopupWindow)) {
            return;
        }
        final Object previous = ReflectionUtils.getField("mTouchInterceptor", popup);
        // The marker interface identifies a wrapper that is already installed, so repeated calls
        // do not stack wrappers.
        if (previous instanceof TapInterceptor) {
            return;
        }
        ((PopupWindow) popup).setTouchInterceptor(new TapInterceptor() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The tap is a single point at the raw screen coordinates of the lift.
                    Gesture gesture = new Gesture(0, new TimedPoint((int) event.getRawX(), (int) event.getRawY(), TimeUtils.currentTimeMillis()));
                    ServiceLocator.getInstance().sendEvent(gesture, info, GestureType.TAP);
                }
                // The result comes from the earlier interceptor. When there is none, it returns
                // false and the popup handles the event as usual.
                return previous instanceof View.OnTouchListener && ((View.OnTouchListener) previous).onTouch(v, event);
            }
        });
    }

    /**
     * Exists only so an installed wrapper can be recognized.
     */
    private interface TapInterceptor extends View.OnTouchListener {
    }
}
