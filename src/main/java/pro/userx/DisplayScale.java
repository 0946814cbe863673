package pro.userx;

import android.content.res.Resources;

/**
 * The server base URL and the display density.
 */
public class DisplayScale {

    /**
     * Base URL of the API and upload server; ends with "/".
     */
    public static String serverUrl = "http://localhost:8080/";

    /**
     * Both getters return serverUrl whatever the key, so changing serverUrl moves the API and
     * upload servers together.
     */
    public static String getApiServerUrl(String apiKey) {
        return serverUrl;
    }

    public static String getUploadServerUrl(String apiKey) {
        return serverUrl;
    }

    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
