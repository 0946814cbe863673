package userx;

import java.util.List;

/**
 * Keeps the stored sessions within the storage limit and drops stale ones.
 */
public class StorageCleaner {

    /**
     * Deletes the oldest sessions but the current one while usage is at or over the limit.
     */
    public static void trimStorage() {
        String current = ServiceLocator.getInstance().getCurrentStream();
        for (LabeledTime stream : StorageUtils.loadStreams()) {
            // Usage is read again on each pass, so deleting stops as soon as it falls below the
            // limit.
            if (StorageUtils.getStorageUsage() < ServiceLocator.getStorageLimit()) {
                return;
            }
            // The current session is never deleted, even when it alone is over the limit.
            if (!stream.getLabel().equals(current)) {
                StorageUtils.deleteFile(stream.getLabel());
            }
        }
    }

    public static void onStorageFull() {
        trimStorage();
    }

    public static void cleanStorage() {
        List<LabeledTime> streams = StorageUtils.loadStreams();
        for (LabeledTime stream : streams) {
            // Staleness is judged per folder, independent of the storage limit.
            if (StorageUtils.isStale(stream.getLabel())) {
                StorageUtils.deleteFile(stream.getLabel());
            }
        }
    }
}
