package userx;

import android.app.Activity;
import android.widget.EditText;

public class KeyboardState {

    /**
     * True when the current activity's focused view is an EditText.
     */
    public static boolean isKeyboardClicked() {
        Activity activity = ActivityTracker.getCurrentActivity();
        // False when there is no current activity or no focused view.
        return activity != null && activity.getWindow().getDecorView().findFocus() instanceof EditText;
    }
}
