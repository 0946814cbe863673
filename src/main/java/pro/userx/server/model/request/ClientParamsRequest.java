package pro.userx.server.model.request;

/**
 * An event to write: its type and its value.
 */
public class ClientParamsRequest {
    private final String type;
    private final Object value;

    /**
     * Neither argument is checked; a null type or value is stored as is.
     */
    public ClientParamsRequest(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
