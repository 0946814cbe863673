/*
 * Between start and release, an observer on external MediaStore images is registered. On each
 * change it queries the changed uri for its display name. If that name contains "screenshot" in
 * any letter case, it passes a Screenshot to the listener.
 */
package userx;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches MediaStore for new images whose name says they are screenshots.
 */
public class ScreenshotWatch {

    public interface Listener {
        void onScreenshot(Screenshot screenshot);
    }

    private final ContentResolver resolver;
    private final ContentObserver observer;

    public ScreenshotWatch(final ContentResolver resolver, final Listener listener) {
        this.resolver = resolver;
        // The main-looper handler makes onChange, and so the query and the listener call, run on
        // the main thread.
        this.observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Changes reported without a uri are ignored.
                if (uri == null) {
                    return;
                }
                // Try-with-resources closes the cursor. Any exception is logged as a warning and
                // never reaches the listener or the caller.
                try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        // The name is lower-cased first, so "Screenshot_1.png" matches.
                        if (name != null && name.toLowerCase().contains("screenshot")) {
                            listener.onScreenshot(new Screenshot(uri, name));
                        }
                    }
                } catch (Exception e) {
                    UserXLog.logWarning("ScreenshotWatch", "Unable to read new image! Msg: " + e.getMessage());
                }
            }
        };
    }

    public void start() {
        // Passing true also reports changes to uris below the images uri.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    /**
     * Unregisters the observer; after this the listener receives no more calls.
     */
    public void release() {
        resolver.unregisterContentObserver(observer);
    }
}
