/*
 * Turns each event into a JSON object with its type, the current time and its value, and keeps the
 * text in a shared in-memory buffer. flush appends the buffered lines to the events file in the
 * current session folder. A lock on the buffer guards both paths, so events can be written and
 * flushed from different threads.
 */
package userx;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers events and appends them, one JSON object a line, to the current session's events file.
 */
public class EventSender {
    private static final String TAG = "EventSender";
    private static final List<String> buffer = new ArrayList<>();

    public static void writeEvent(String type, Object value) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("time", TimeUtils.currentTimeMillis());
            event.put("value", value);
            synchronized (buffer) {
                buffer.add(event.toString());
            }
        } catch (JSONException e) {
            // If building the JSON fails, the event is dropped and only logged.
            UserXLog.logErrorWithThrowable(TAG, "Unable to write event!", e);
        }
    }

    public static void sendActivityEvent(String name) {
        writeEvent("activity", name);
    }

    public static void flush() {
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return;
            }
            // Append mode keeps earlier flushes. getCurrentStream opens a session folder if none
            // exists yet.
            try (Writer writer = new FileWriter(getFilePath(ServiceLocator.getInstance().getCurrentStream()), true)) {
                for (String line : buffer) {
                    writer.write(line);
                    writer.write('\n');
                }
                // The buffer is cleared only after every line has been written. On an IOException
                // the lines stay buffered for the next flush.
                buffer.clear();
            } catch (IOException e) {
                UserXLog.logErrorWithThrowable(TAG, "Unable to flush events!", e);
            }
        }
    }

    /**
     * Opens the upload gate, stores the buffered events and uploads the stored sessions.
     */
    public static void startSending() {
        UploadGate.setUploadAllowed(true);
        flush();
        SyncScheduler.refresh(false);
    }

    /**
     * For example, the stream "/a/s1" gives "/a/s1/events".
     */
    public static String getFilePath(String stream) {
        return stream + "/events";
    }
}
