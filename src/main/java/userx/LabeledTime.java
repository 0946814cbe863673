/*
 * Immutable pair of a text label and a long timestamp, set only by the constructor and read
 * through two getters.
 */
package userx;

public class LabeledTime {
    private final String label;
    private final long timestamp;

    public LabeledTime(String label, boolean isStart, long timestamp) {
        this.label = label;
        this.timestamp = timestamp;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
