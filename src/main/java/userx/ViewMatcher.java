package userx;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import pro.userx.Bounds;

/**
 * Finds the app's window root views and views within them.
 */
public class ViewMatcher {

    /**
     * The visible window root views, from WindowManagerGlobal; the activity's decor view when
     * they can't be read.
     */
    public static List<ViewNode> findNodes(Activity activity) {
        List<View> roots = new ArrayList<>();
        try {
            // Reflection into the system window list. Any failure is logged, and the decor view is
            // used instead.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Object views = ReflectionUtils.getField("mViews", global);
            if (views instanceof List) {
                // Copies the list before walking it, so windows added or removed meanwhile cannot
                // break the loop.
                for (Object view : new ArrayList<>((List<?>) views)) {
                    if (view instanceof View && ((View) view).getVisibility() == View.VISIBLE) {
                        roots.add((View) view);
                    }
                }
            }
        } catch (Exception e) {
            UserXLog.logWarning("ViewMatcher", "Unable to read window views! Msg: " + e.getMessage());
        }
        // The decor view is also used when every window root is hidden.
        if (roots.isEmpty()) {
            roots.add(activity.getWindow().getDecorView());
        }
        List<ViewNode> nodes = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            // The index is the root's place among the visible roots. A root that is not clickable
            // gets the flag true. Path and title are empty.
            nodes.add(new ViewNode(root, new NativeViewInfo("", root.getClass().getName(), "", !root.isClickable(), false,
                    boundsOf(root), i)));
        }
        return nodes;
    }

    /**
     * The view's rectangle on the screen.
     */
    static Bounds boundsOf(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom are position plus size. A 100×50 view at (10, 20) gives (10, 20, 110,
        // 70).
        return new Bounds(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * True for the root view of a PopupWindow.
     */
    public static boolean isPopupMenu(View view) {
        // True for any view whose class is declared inside PopupWindow.
        return view.getClass().getEnclosingClass() == PopupWindow.class;
    }

    /**
     * The first view of the type, depth first, or null.
     */
    public static View findViewOfType(View view, Class<?> type) {
        // The view itself is tested before its children, and children in index order, so the
        // shallowest first match wins.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
