package pro.userx.server.model.request;

import android.content.Context;

/**
 * The common request values and the app icon as base64 PNG.
 */
public class UploadAppIconRequest extends BaseApiRequest {
    private final String iconBase64;

    /**
     * The superclass reads the device values first; the icon string is stored as passed.
     */
    public UploadAppIconRequest(Context context, String iconBase64) {
        super(context);
        this.iconBase64 = iconBase64;
    }

    public String getIconBase64() {
        return iconBase64;
    }
}
