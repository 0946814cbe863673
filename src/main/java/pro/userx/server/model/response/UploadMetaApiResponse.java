package pro.userx.server.model.response;

/**
 * The data of an upload answer: whether the server takes video.
 */
public class UploadMetaApiResponse {
    private final boolean canUploadVideo;

    /**
     * Set once at construction; false means the server takes no video.
     */
    public UploadMetaApiResponse(boolean canUploadVideo) {
        this.canUploadVideo = canUploadVideo;
    }

    public boolean isCanUploadVideo() {
        return canUploadVideo;
    }
}
