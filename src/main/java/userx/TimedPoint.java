/*
 * Screen point with integer x and y and a long tick, which toJson writes under the keys x, y and
 * tick.
 */
package userx;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedPoint {

    private int pointX;
    private int pointY;
    private long tick;

    public TimedPoint() {
    }

    /**
     * Leaves tick at 0.
     */
    public TimedPoint(int pointX, int pointY) {
        this.pointX = pointX;
        this.pointY = pointY;
    }

    public TimedPoint(int pointX, int pointY, long tick) {
        this.pointX = pointX;
        this.pointY = pointY;
        this.tick = tick;
    }

    public long getTick() {
        return this.tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public int getX() {
        return this.pointX;
    }

    public int getY() {
        return this.pointY;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", this.pointX);
        json.put("y", this.pointY);
        json.put("tick", this.tick);
        return json;
    }
}
