/*
 * Holds one gesture as an integer key, an ordered list of timed points and a finished flag.
 * Equality and hashCode use only the key, so two gestures with the same key match in sets and maps
 * whatever their points.
 */
package userx;

import java.util.ArrayList;
import java.util.List;

public class Gesture {

    private int key;
    private List<TimedPoint> points;
    private boolean finished = false;

    /**
     * Leaves points null, so getFirstPoint and addPoint fail until setPoints gives a list;
     * hasPoints and isSinglePoint accept null.
     */
    public Gesture() {
    }

    public Gesture(int gestureId) {
        this.key = gestureId;
        this.points = new ArrayList<>();
    }

    public Gesture(int gestureId, TimedPoint point) {
        this.key = gestureId;
        this.points = new ArrayList<>();
        this.points.add(point);
    }

    /**
     * Throws when the list is empty.
     */
    public TimedPoint getFirstPoint() {
        return this.points.get(0);
    }

    public void addPoint(int x, int y, long tick) {
        this.points.add(new TimedPoint(x, y, tick));
    }

    public void setPoints(List<TimedPoint> points) {
        this.points = points;
    }

    public void setIgnored(boolean ignored) {
    }

    public List<TimedPoint> getPoints() {
        return this.points;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean hasPoints() {
        return null != this.points && !this.points.isEmpty();
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Also true for a null list, so it is not the inverse of hasPoints: an empty list gives false
     * for both.
     */
    public boolean isSinglePoint() {
        return null == this.points || this.points.size() == 1;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (null != other && Gesture.class == other.getClass()) {
            Gesture gesture = (Gesture) other;
            return this.key == gesture.key;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.key;
    }
}
