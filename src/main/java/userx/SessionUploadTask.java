/*
 * Uploads stored session streams to the upload server. uploadPendingData deletes stale streams,
 * selects streams up to and including lastName, and calls uploadStreams again until it succeeds,
 * the video is refused, or five -1 results occur, stopping early once UploadGate's flag is
 * cleared. uploadStreams builds a batch, then posts session chunks and each video trace through
 * uploadSessionData. uploadSessionData deletes chunk files after an accepted response and returns
 * -1, 0 or 2. Pending files are deleted only when the batch result is 0 or 2.
 */
package userx;

import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import pro.userx.DisplayScale;
import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

public class SessionUploadTask extends BaseUploadTask {

    public SessionUploadTask(Context context) {
        super(context);
    }

    // Returns -1 on failure, 0 on success, 2 when the server does not accept video
    private int uploadSessionData(String streamNames, String url, List<String> names, boolean saveVideo) {
        int res = -1;
        try {
            URL endPoint = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) endPoint.openConnection();
            configureConnection(conn, secure);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Api-Key", RefreshRateProvider.getApiKey());
            conn.setRequestProperty("StreamName", streamNames);
            conn.setRequestProperty("AppPackage", context.getPackageName());
            conn.setRequestProperty("OSName", "ANDROID");
            conn.setRequestProperty("DeviceId", UrlUtils.getDeviceId(context));
            conn.setRequestProperty("DeviceIdV2", UrlUtils.getDeviceIdV2());
            conn.setRequestProperty("Sdk-Version", String.valueOf(BaseApiRequest.SDK_VERSION_CODE));
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Close");
            conn.setDoInput(true);
            conn.connect();
            OutputStream os = conn.getOutputStream();
            for (String chunkName : names) {
                StorageUtils.writeChunk(chunkName, os);
            }
            os.flush();
            os.close();

            int respCode = conn.getResponseCode();
            if (respCode == 200) {
                // parseJson, or an unknown status or error code name, can throw here; the catch
                // below turns that into -1.
                JSONObject respObject = ApiJsonMapper.parseJson(conn.getInputStream());
                BaseApiResponse resp = ApiJsonMapper.parseUploadMetaResponse(respObject);
                if (resp.getStatus() != Status.OK) {
                    UserXLog.logWarning("UploadSessionTask", "Upload status != OK, response: " + respObject.toString());
                    return -1;
                }
                int result = 0;
                if (saveVideo && resp.getData() != null && !((UploadMetaApiResponse) resp.getData()).isCanUploadVideo()) {
                    result = 2;
                }
                for (String name : names) {
                    StorageUtils.deleteFile(name);
                }
                res = result;
            } else {
                UserXLog.logError("Upload error " + respCode);
            }
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("UploadSessionTask", "Unable to upload data!", e);
        }
        return res;
    }

    /**
     * Returns -1 if no batch could be built.
     */
    private int uploadStreams(List<LabeledTime> streams, boolean saveVideo) {
        final UploadBatch batch = StorageUtils.buildBatch(streams);
        if (batch == null) {
            return -1;
        }
        String joinNames = TextUtils.join(",", batch.getStreamNames());
        UserXLog.logDebug("UploadSessionTask", "data to upload: " + batch.getStreamNames() + " streams" +
                " with images, meta bytes: " + batch.getMetaBytes() + ", images bytes: " + batch.getImageBytes());

        int result = 0;

        final List<String> sessionChunks = batch.getSessionChunks();
        // Session chunks go out only when saveVideo is false, and then always with saveVideo true
        // passed down, so the server can answer 2. For example, a server reporting canUploadVideo
        // false yields 2: the videos below are skipped and pending files are still deleted.
        if (!saveVideo && !sessionChunks.isEmpty()) {
            result = uploadSessionData(joinNames, DisplayScale.getUploadServerUrl(RefreshRateProvider.getApiKey()) + "api/uploadSessionV2", sessionChunks, true);
        }

        // Video traces are sent only after a 0 result, and with saveVideo false, so each returns 0
        // or -1.
        if (result == 0) {
            final List<ScreenTrace> videoTraces = batch.getVideoTraces();
            if (!videoTraces.isEmpty()) {
                for (ScreenTrace trace : videoTraces) {
                    result = uploadSessionData(joinNames, DisplayScale.getUploadServerUrl(RefreshRateProvider.getApiKey()) + "api/uploadVideo", trace.getNames(), false);
                    if (result != 0) { // stop at the first failed upload
                        break;
                    }
                }
            }
        }

        // Pending files are deleted after full success (0) or video refusal (2); after -1 they are
        // kept so the streams stay pending.
        if (result == 0 || result == 2) {
            for (String name : batch.getPendingPaths()) {
                String pendingFileName = EventSender.getFilePath(name);
                StorageUtils.deleteFile(pendingFileName);
            }
        }
        return result;
    }

    /**
     * Returns at once if the gate has no flag or the flag is false; the same flag is checked again
     * before every attempt, so clearing it stops the retries.
     */
    public void uploadPendingData(String lastName, boolean saveVideo) {
        AtomicBoolean shouldContinue = UploadGate.getShouldContinue();
        if (shouldContinue == null || !shouldContinue.get()) {
            UserXLog.logDebug("UploadSessionTask", "stop data uploading (immediately after doWork), reason: shouldContinue = false");
            return;
        }

        if (saveVideo) UserXLog.logDebug("UploadSessionTask", "upload video only");

        List<LabeledTime> streams = StorageUtils.loadStreams();
        List<LabeledTime> foundStreams = new ArrayList<>();
        // Stale streams are deleted here and never uploaded.
        for (LabeledTime s : streams) {
            String streamName = s.getLabel();
            if (StorageUtils.isStale(streamName)) {
                StorageUtils.deleteFile(streamName);
            } else {
                foundStreams.add(s);
            }
        }
        List<LabeledTime> selectedStream = new ArrayList<>();
        // Keeps streams in loaded order up to and including the one labelled lastName, or every
        // fresh stream if none matches. With streams a, b and c and lastName b, only a and b are
        // uploaded.
        for (LabeledTime stream : foundStreams) {
            selectedStream.add(stream);
            if (stream.getLabel().equals(lastName)) {
                break;
            }
        }

        if (!selectedStream.isEmpty()) {
            UserXLog.logDebug("UploadSessionTask", "Streams to upload: " + selectedStream.size());
            // Starts at 1 so the loop runs at least once.
            int res = 1;
            int attempt = 0;
            // Up to 5 tries, counting only -1 results. A result of 2 (video refused) ends the loop
            // as 0 does.
            while (res != 0 && res != 2 && attempt < 5) {
                if (!shouldContinue.get()) {
                    UserXLog.logDebug("UploadSessionTask", "stop data uploading, reason: shouldContinue = false");
                    return;
                }

                try {
                    UserXLog.logDebug("UploadSessionTask", "trying to upload data. attempts: " + attempt);
                    res = uploadStreams(selectedStream, saveVideo);
                    if (res == -1) attempt++;
                } catch (Exception e) {
                    UserXLog.logErrorWithThrowable("UploadSessionTask", "Unable to upload data!", e);
                    // An exception escaping uploadStreams ends all retries at once instead of
                    // counting as a failed attempt.
                    break;
                }
            }
        } else {
            UserXLog.logDebug("UploadSessionTask", "No data to upload");
        }
    }
}
