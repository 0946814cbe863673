package userx;

import android.content.Context;

import java.net.HttpURLConnection;

import pro.userx.DisplayScale;

/**
 * What the session and the icon uploads share.
 */
public abstract class BaseUploadTask {

    protected final Context context;
    /**
     * True when the server URL is https.
     */
    protected final boolean secure;

    public BaseUploadTask(Context context) {
        this.context = context;
        this.secure = DisplayScale.getUploadServerUrl(RefreshRateProvider.getApiKey()).startsWith("https");
    }

    protected void configureConnection(HttpURLConnection conn, boolean secure) {
        conn.setUseCaches(false);
    }
}
