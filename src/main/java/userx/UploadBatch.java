/*
 * Holds, without copying, the lists and byte totals that StorageUtils.buildBatch gathers for one
 * upload run; each field is final and set once in the constructor.
 */
package userx;

import java.util.List;

/**
 * What one upload run sends: the events files, the captures of each stream and their sizes.
 */
public class UploadBatch {
    /**
     * One folder name per stream passed to buildBatch, in the order given.
     */
    private final List<String> streamNames;
    /**
     * Sum of the lengths of the events files listed in sessionChunks.
     */
    private final long metaBytes;
    /**
     * Sum of the lengths of all .jpg captures across every trace.
     */
    private final long imageBytes;
    private final List<String> sessionChunks;
    private final List<ScreenTrace> videoTraces;
    private final List<String> pendingPaths;

    /**
     * The lists are stored as passed, so later changes made by the caller show through the
     * getters.
     */
    public UploadBatch(List<String> streamNames, long metaBytes, long imageBytes, List<String> sessionChunks,
                       List<ScreenTrace> videoTraces, List<String> pendingPaths) {
        this.streamNames = streamNames;
        this.metaBytes = metaBytes;
        this.imageBytes = imageBytes;
        this.sessionChunks = sessionChunks;
        this.videoTraces = videoTraces;
        this.pendingPaths = pendingPaths;
    }

    public List<String> getStreamNames() {
        return streamNames;
    }

    public long getMetaBytes() {
        return metaBytes;
    }

    public long getImageBytes() {
        return imageBytes;
    }

    public List<String> getSessionChunks() {
        return sessionChunks;
    }

    public List<ScreenTrace> getVideoTraces() {
        return videoTraces;
    }

    public List<String> getPendingPaths() {
        return pendingPaths;
    }
}
