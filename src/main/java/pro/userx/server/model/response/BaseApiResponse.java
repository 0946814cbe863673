package pro.userx.server.model.response;

/**
 * A server answer: its status, the error code of an ERR answer, and the data of an OK one.
 */
public class BaseApiResponse {
    private final Object data;
    private final ErrorCode errorCode;
    private final Status status;

    /**
     * Any combination is stored; nothing here checks that errorCode and data match the status.
     */
    public BaseApiResponse(Object data, ErrorCode errorCode, Status status) {
        this.data = data;
        this.errorCode = errorCode;
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Status getStatus() {
        return status;
    }
}
