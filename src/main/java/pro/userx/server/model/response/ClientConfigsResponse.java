/*
 * Holds the settings the server sends to the client: permissions to record and save video, frame
 * rate, allowed network, analytics toggles, icon upload, debug and blocking. Every value is set in
 * the constructor and never changes. With no getters, toString is the only way this class exposes
 * the values.
 */
package pro.userx.server.model.response;

/**
 * The client settings the server sends.
 */
public class ClientConfigsResponse {
    private final boolean allowSaveVideo;
    private final SendingMethod sendingMethod;
    /**
     * Frames per second as the server sends it; nothing here checks its range.
     */
    private final int fps;
    private final boolean crashlyticsEnabled;
    private final boolean googleAnalyticsEnabled;
    private final boolean needToUploadAppIcon;
    private final boolean allowRecordSession;
    private final boolean manualVideoRecordEnabled;
    private final boolean debug;
    private final boolean screensCompareDisabled;
    private final boolean blocked;
    /**
     * Set independently of blocked; the constructor does not tie the two together.
     */
    private final long blockingDuration;
    private final boolean allowTriggerMode;

    /**
     * Arguments follow the field order. All but three are booleans, so swapping two boolean
     * arguments still compiles, and callers must keep this order.
     */
    public ClientConfigsResponse(boolean allowSaveVideo, SendingMethod sendingMethod, int fps, boolean crashlyticsEnabled,
                                 boolean googleAnalyticsEnabled, boolean needToUploadAppIcon, boolean allowRecordSession,
                                 boolean manualVideoRecordEnabled, boolean debug, boolean screensCompareDisabled,
                                 boolean blocked, long blockingDuration, boolean allowTriggerMode) {
        this.allowSaveVideo = allowSaveVideo;
        this.sendingMethod = sendingMethod;
        this.fps = fps;
        this.crashlyticsEnabled = crashlyticsEnabled;
        this.googleAnalyticsEnabled = googleAnalyticsEnabled;
        this.needToUploadAppIcon = needToUploadAppIcon;
        this.allowRecordSession = allowRecordSession;
        this.manualVideoRecordEnabled = manualVideoRecordEnabled;
        this.debug = debug;
        this.screensCompareDisabled = screensCompareDisabled;
        this.blocked = blocked;
        this.blockingDuration = blockingDuration;
        this.allowTriggerMode = allowTriggerMode;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, which makes it the one readable view of all the
        // settings, for example in logs.
        return "ClientConfigsResponse{" +
                "allowSaveVideo=" + allowSaveVideo +
                ", sendingMethod=" + sendingMethod +
                ", fps=" + fps +
                ", crashlyticsEnabled=" + crashlyticsEnabled +
                ", googleAnalyticsEnabled=" + googleAnalyticsEnabled +
                ", needToUploadAppIcon=" + needToUploadAppIcon +
                ", allowRecordSession=" + allowRecordSession +
                ", manualVideoRecordEnabled=" + manualVideoRecordEnabled +
                ", debug=" + debug +
                ", screensCompareDisabled=" + screensCompareDisabled +
                ", blocked=" + blocked +
                ", blockingDuration=" + blockingDuration +
                ", allowTriggerMode=" + allowTriggerMode +
                '}';
    }
}
