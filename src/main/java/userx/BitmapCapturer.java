/*
 * Renders the app's window roots into one bitmap sized to the screen times a quality factor, then
 * covers hidden views with rectangles of the mask color. For each root, captureBitmap moves the
 * canvas to the root's screen position, draws the root, and then walks its view tree with
 * paintMasks. toBitmap turns any drawable into a bitmap.
 */
package userx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Draws the window roots into one screen-sized bitmap, scaled, with hidden views masked.
 */
public class BitmapCapturer {

    public static Bitmap captureBitmap(List<ViewNode> nodes, Activity activity, List<View> hiddenViews,
                                       List<Class<?>> hiddenViewClasses, float quality, boolean maskSensitive, int maskColor) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, a 1080x2340 screen at quality 0.5 gives a 540x1170 bitmap.
        int width = (int) (metrics.widthPixels * quality);
        int height = (int) (metrics.heightPixels * quality);
        // A quality of zero or less gives an empty size, so no bitmap is made and null is
        // returned.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling once here lets every later draw and mask use full-screen coordinates.
        canvas.scale(quality, quality);
        Paint mask = new Paint();
        mask.setColor(maskColor);
        for (ViewNode node : nodes) {
            View root = node.getView();
            // Roots that have not been laid out yet have no size and are skipped.
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                continue;
            }
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            // Saving and restoring keeps the translation to this root only, so the masks drawn
            // afterward use absolute screen positions, which match getLocationOnScreen.
            canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restore();
            // Masks are painted after the root is drawn so they cover its content.
            paintMasks(canvas, root, hiddenViews, hiddenViewClasses, maskSensitive, mask);
        }
        return bitmap;
    }

    private static void paintMasks(Canvas canvas, View view, List<View> hiddenViews, List<Class<?>> hiddenViewClasses,
                                   boolean maskSensitive, Paint mask) {
        // A view that is not shown, along with its whole subtree, gets no mask.
        if (!view.isShown()) {
            return;
        }
        // Text fields using a password transformation are hidden only when maskSensitive is set.
        boolean hidden = hiddenViews.contains(view) || (maskSensitive && view instanceof TextView
                && ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod);
        for (Class<?> cls : hiddenViewClasses) {
            hidden |= cls.isInstance(view);
        }
        // A hidden view's rectangle already covers its children, so the walk stops there. Only
        // views that are not hidden have their children visited.
        if (hidden) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), mask);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                paintMasks(canvas, group.getChildAt(i), hiddenViews, hiddenViewClasses, maskSensitive, mask);
            }
        }
    }

    public static Bitmap toBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned without copying.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, so they get a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
