package pro.userx.server.model.response;

/**
 * Error codes the server sends with an ERR status.
 */
public enum ErrorCode {
    /**
     * The only code defined; valueOf on any other name throws.
     */
    INVALID_API_KEY
}
