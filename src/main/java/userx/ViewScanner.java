/*
 * Walks an activity's view tree from the decor view and adds one shared keyboard text watcher to
 * each text field it finds; finishScan then asks the recorder to redraw. Fields are remembered in
 * a weak set, so each field gets the watcher once.
 */
package userx;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Attaches the keyboard watcher to the activity's text fields.
 */
public class ViewScanner {

    private static final KeyboardTextWatcher textWatcher = new KeyboardTextWatcher();
    /**
     * Weak keys let fields from finished screens be collected.
     */
    private static final Set<EditText> watched = Collections.newSetFromMap(new WeakHashMap<EditText, Boolean>());

    public static void scan(Activity activity) {
        scanView(activity.getWindow().getDecorView());
    }

    private static void scanView(View view) {
        if (view instanceof EditText) {
            // add returns false for a field already seen, so a rescan never attaches the watcher
            // twice.
            if (watched.add((EditText) view)) {
                ((EditText) view).addTextChangedListener(textWatcher);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scanView(group.getChildAt(i));
            }
        }
    }

    /**
     * Asks the recorder for a redraw of the scanned screen.
     */
    public static void finishScan() {
        ServiceLocator.getInstance().getRecorder().requestRedraw();
    }
}
