package userx;

/**
 * A rectangle to hide: its screen location, a scale, and its size.
 */
public class RectInfo {
    private final int[] location;
    private final float scale;
    private final int width;
    private final int height;

    /**
     * The array is stored as passed, not copied, so later changes to it show here.
     */
    public RectInfo(int[] location, float scale, int width, int height) {
        this.location = location;
        this.scale = scale;
        this.width = width;
        this.height = height;
    }
}
