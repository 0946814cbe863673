/*
 * Gathers the device, OS, screen and app values sent with API requests, reading them once in the
 * constructor and exposing them through read-only getters. The api key and both device ids come
 * from helper classes, the app version from the PackageManager, and the screen size from the
 * context's display metrics, which also give the dp sizes and the tablet flag. Root is judged by
 * looking for an "su" file in a fixed list of directories. The OS name, gaid, user id, manual mode
 * and SDK version code hold the same value in every request.
 */
package pro.userx.server.model.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;

import userx.RefreshRateProvider;
import userx.UrlUtils;

/**
 * The device and app values every API request carries, read from the device when built.
 */
public class BaseApiRequest {

    /**
     * Directories searched for an "su" binary; each one ends with "/" so the file name can be
     * appended directly.
     */
    private static final String[] SU_PATHS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};

    private final String apiKey;
    private final String appPackage;
    private final int apiVersion;
    private final boolean root;
    private final String deviceId;
    private final String deviceManufacturer;
    private final String deviceModel;
    private final String appVersion;
    private final String androidSecurityPath;
    private final String osVersion;
    private final String osName = "ANDROID";
    private final int screenWidth;
    private final int screenHeight;
    private final boolean tablet;
    private final int screenWidthDp;
    private final int screenHeightDp;
    public static final int SDK_VERSION_CODE = 220;
    private final String gaid = null;
    private final String userId = null;
    private final boolean manualMode = false;
    private final String deviceIdV2;

    public BaseApiRequest(Context context) {
        apiKey = RefreshRateProvider.getApiKey();
        appPackage = context.getPackageName();
        apiVersion = Build.VERSION.SDK_INT;
        root = isRooted();
        deviceId = UrlUtils.getDeviceId(context);
        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        String version = null;
        // If the package lookup throws NameNotFoundException, appVersion stays null and
        // construction still succeeds.
        try {
            version = context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        appVersion = version;
        androidSecurityPath = Build.VERSION.SECURITY_PATCH;
        osVersion = Build.VERSION.RELEASE;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Dp sizes divide pixels by density and truncate toward zero; for example, 1080 px at
        // density 2.75 gives 392 dp.
        screenWidthDp = (int) (metrics.widthPixels / metrics.density);
        screenHeightDp = (int) (metrics.heightPixels / metrics.density);
        // A device counts as a tablet when its shorter side is at least 600 dp, so the 392 dp wide
        // screen above does not count.
        tablet = Math.min(screenWidthDp, screenHeightDp) >= 600;
        deviceIdV2 = UrlUtils.getDeviceIdV2();
    }

    /**
     * Returns true at the first listed directory that holds an "su" file, and false when none
     * does.
     */
    private static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public boolean isRoot() {
        return root;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAndroidSecurityPath() {
        return androidSecurityPath;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsName() {
        return osName;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isTablet() {
        return tablet;
    }

    public int getScreenWidthDp() {
        return screenWidthDp;
    }

    public int getScreenHeightDp() {
        return screenHeightDp;
    }

    public int getSdkVersionCode() {
        return SDK_VERSION_CODE;
    }

    public String getGaid() {
        return gaid;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    public String getDeviceIdV2() {
        return deviceIdV2;
    }
}
