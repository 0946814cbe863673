package userx;

/**
 * All three read the wall clock, since callers subtract one from another.
 */
public class TimeUtils {

    /**
     * Names capture files and stamps snapshots in saveBitmap.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long elapsedMillis() {
        return System.currentTimeMillis();
    }
}
