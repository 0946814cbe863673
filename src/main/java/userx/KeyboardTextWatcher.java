/*
 * Turns text edits into synthetic tap events. After each edit, if KeyboardState reports a keyboard
 * click, one shared gesture is stamped with the current time and sent with a placeholder view
 * info.
 */
package userx;

import android.text.Editable;
import android.text.TextWatcher;

import pro.userx.Bounds;

public class KeyboardTextWatcher implements TextWatcher {

    /**
     * Placeholder target with zero bounds, used for every keyboard event.
     */
    private static final NativeViewInfo keyboardPlaceholder = new NativeViewInfo("", "Keyboard",
            "", false, false, new Bounds(0, 0, 0, 0), 0);

    /**
     * A single gesture with one point at the origin, reused for every send; only the point's time
     * changes.
     */
    private static final Gesture keyboardEvent = new Gesture(0, new TimedPoint(0, 0, 0L));

    public static void sendInputKeyEvent() {
        try {
            keyboardEvent.getPoints().get(0).setTick(TimeUtils.currentTimeMillis());
            ServiceLocator.getInstance().sendEvent(keyboardEvent, keyboardPlaceholder, GestureType.TAP);
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("UserXTextWatcher", "Error in sendInputKeyEvent!", e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Only edits made while the keyboard is flagged as clicked send an event; any
            // exception is logged so the text change itself is not disturbed.
            if (KeyboardState.isKeyboardClicked()) {
                UserXLog.logDebug("UserXTextWatcher", "looks like keyboard clicked, send CLICK event");
                sendInputKeyEvent();
            }
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("UserXTextWatcher", "Error in UserXTextWatcher!", e);
        }
    }

}
