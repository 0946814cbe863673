/*
 * Accumulates a list of names with a running total duration in ms; addName adds to the list passed
 * to the constructor.
 */
package userx;

import java.util.List;

public class ScreenTrace {

    private List<String> names;
    private long durationMs;

    public ScreenTrace(List<String> names, long durationMs) {
        this.names = names;
        this.durationMs = durationMs;
    }

    public List<String> getNames() {
        return names;
    }

    public void addDuration(long duration) {
        this.durationMs += duration;
    }

    public void addName(String name){
        names.add(name);
    }

    public long getDurationMs() {
        return durationMs;
    }
}
