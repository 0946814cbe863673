/*
 * Immutable record of a saved snapshot's timestamp and path, as returned by
 * StorageUtils.saveBitmap.
 */
package userx;

public class Snapshot {
    private final long timestamp;
    private final String path;

    public Snapshot(long timestamp, String path, long size, String path2) {
        this.timestamp = timestamp;
        this.path = path2;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }
}
