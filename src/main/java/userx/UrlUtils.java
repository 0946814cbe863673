/*
 * Gives the device identifiers used in requests, and compares URLs while ignoring any fragment.
 */
package userx;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class UrlUtils {

    /**
     * Reads the platform's ANDROID_ID secure setting; nothing is stored.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random id made once and kept in the app's preferences.
     */
    public static synchronized String getDeviceIdV2() {
        SharedPreferences preferences = ServiceLocator.getContext().getSharedPreferences("userx", Context.MODE_PRIVATE);
        String id = preferences.getString("deviceIdV2", null);
        // synchronized keeps two first calls from each making and storing a different id. apply
        // updates the in-memory preferences at once, so later calls read the same id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("deviceIdV2", id).apply();
        }
        return id;
    }

    /**
     * Equal but for a "#fragment".
     */
    public static boolean isSameUrl(String a, String b) {
        // Two nulls are equal; a null never matches a non-null URL.
        if (a == null || b == null) {
            return a == b;
        }
        return withoutFragment(a).equals(withoutFragment(b));
    }

    private static String withoutFragment(String url) {
        // Cuts at the first '#', so "a/b#x" and "a/b#y" both become "a/b".
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }
}
