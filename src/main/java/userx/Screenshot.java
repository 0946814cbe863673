package userx;

import android.net.Uri;

/**
 * A screenshot found in MediaStore: its content uri and display name.
 */
public class Screenshot {
    private final Uri uri;
    private final String name;

    /**
     * The uri is a MediaStore content uri, not a file path.
     */
    public Screenshot(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }
}
