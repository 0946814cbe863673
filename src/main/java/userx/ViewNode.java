/*
 * Pairs a window root view with the NativeViewInfo built for it by ViewMatcher.findNodes; both are
 * fixed at construction.
 */
package userx;

import android.view.View;

/**
 * A window's root view and its description.
 */
public class ViewNode {
    private final View view;
    private final NativeViewInfo info;

    public ViewNode(View view, NativeViewInfo info) {
        this.view = view;
        this.info = info;
    }

    public View getView() {
        return view;
    }

    public NativeViewInfo getInfo() {
        return info;
    }
}
