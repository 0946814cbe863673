package userx;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Session folders under filesDir/userx, one a session, named by its start time in milliseconds.
 * Each holds the events file and the .jpg captures.
 */
public class StorageUtils {
    private static final String TAG = "StorageUtils";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long STALE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static File getRoot() {
        return new File(ServiceLocator.getContext().getFilesDir(), "userx");
    }

    /**
     * Opens a new session folder and gives its path.
     */
    static String createStream() {
        // The folder name must stay a plain number, because loadStreams and isStale read it back
        // with Long.parseLong. Two calls in the same millisecond get the same folder.
        File stream = new File(getRoot(), String.valueOf(TimeUtils.currentTimeMillis()));
        // Also creates filesDir/userx when it is absent. An existing folder is reused as it is.
        stream.mkdirs();
        return stream.getPath();
    }

    public static long getStorageUsage() {
        return sizeOf(getRoot());
    }

    /**
     * Sums file lengths recursively. listFiles gives null for a plain file, so that file counts
     * its own length. A missing root counts 0.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0L;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Saves a JPEG into the current session. When it has the same bytes as the file at lastPath,
     * nothing is written and lastPath is given back. Null on failure.
     */
    public static Snapshot saveBitmap(Bitmap bitmap, String lastPath) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            byte[] bytes = out.toByteArray();
            long now = TimeUtils.now();
            if (lastPath != null) {
                File last = new File(lastPath);
                // The length check comes first, so a capture of a different size never reads the
                // old file. A read error falls to the catch and gives null.
                if (last.length() == bytes.length && Arrays.equals(Files.readAllBytes(last.toPath()), bytes)) {
                    // A repeated capture gets the new time but keeps the old path, so no second
                    // file is written.
                    return new Snapshot(now, lastPath, bytes.length, lastPath);
                }
            }
            // The file is named by its save time, so two saves in the same millisecond write to
            // one file.
            File file = new File(ServiceLocator.getInstance().getCurrentStream(), now + ".jpg");
            try (OutputStream fileOut = new FileOutputStream(file)) {
                fileOut.write(bytes);
            }
            return new Snapshot(now, file.getPath(), bytes.length, file.getPath());
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable(TAG, "Unable to save capture!", e);
            return null;
        }
    }

    /**
     * The session folders, oldest first.
     */
    public static List<LabeledTime> loadStreams() {
        List<LabeledTime> streams = new ArrayList<>();
        File[] folders = getRoot().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                try {
                    // The label is the folder path. A name that is not a number is logged and
                    // skipped, so other folders under the root are never listed.
                    streams.add(new LabeledTime(folder.getPath(), true, Long.parseLong(folder.getName())));
                } catch (NumberFormatException e) {
                    UserXLog.logWarning(TAG, "Not a session folder: " + folder);
                }
            }
        }
        // listFiles gives no set order, so the list is sorted by the parsed start time, not by the
        // text. As text, "999" would sort after "1000".
        Collections.sort(streams, (a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
        return streams;
    }

    /**
     * True when the session started more than 7 days ago.
     */
    public static boolean isStale(String path) {
        // Throws NumberFormatException for a folder name that is not a number. Example: a session
        // started 8 days ago is 691,200,000 ms old, more than 604,800,000, so it is stale.
        return TimeUtils.currentTimeMillis() - Long.parseLong(new File(path).getName()) > STALE_MILLIS;
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(String path) {
        delete(new File(path));
    }

    /**
     * Children are removed before their folder, because File.delete fails on a folder that is not
     * empty. A failed delete is not reported.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void writeChunk(String path, OutputStream out) throws IOException {
        // Copies the file's bytes into out and leaves out open for the caller.
        Files.copy(new File(path).toPath(), out);
    }

    /**
     * One batch for the given streams: their events files, and one trace of captures a stream.
     * Null when the streams hold no file.
     */
    public static UploadBatch buildBatch(List<LabeledTime> streams) {
        List<String> streamNames = new ArrayList<>();
        List<String> sessionChunks = new ArrayList<>();
        List<ScreenTrace> videoTraces = new ArrayList<>();
        List<String> pendingPaths = new ArrayList<>();
        long metaBytes = 0L;
        long imageBytes = 0L;
        for (LabeledTime stream : streams) {
            // The label is the folder path, as loadStreams sets it.
            File folder = new File(stream.getLabel());
            File events = new File(EventSender.getFilePath(stream.getLabel()));
            if (events.isFile()) {
                sessionChunks.add(events.getPath());
                metaBytes += events.length();
            }
            List<String> captures = new ArrayList<>();
            File[] files = folder.listFiles();
            if (files != null) {
                // Files sort by path. Capture names are millisecond times, so this is time order
                // while the names have the same number of digits.
                Arrays.sort(files);
                for (File file : files) {
                    if (file.getName().endsWith(".jpg")) {
                        captures.add(file.getPath());
                        imageBytes += file.length();
                    }
                }
            }
            if (!captures.isEmpty()) {
                videoTraces.add(new ScreenTrace(captures, 0L));
            }
            // Every stream is listed, even one with no files, so pendingPaths covers empty folders
            // too.
            streamNames.add(folder.getName());
            pendingPaths.add(stream.getLabel());
        }
        // Null only when no stream has an events file and none has a capture.
        if (sessionChunks.isEmpty() && videoTraces.isEmpty()) {
            return null;
        }
        return new UploadBatch(streamNames, metaBytes, imageBytes, sessionChunks, videoTraces, pendingPaths);
    }
}
