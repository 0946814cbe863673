package pro.userx;

/**
 * A view's rectangle on the screen; the empty constructor gives all zeros.
 */
public class Bounds {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public Bounds() {
    }

    /**
     * Values are stored as given; nothing checks that right is at least left or bottom at least
     * top.
     */
    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "Bounds{" +
                "left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
