package pro.userx.server.model.request;

/**
 * An event to write: its type and its value.
 */
public class ClientParamsRequest {
    private final String firstArg;
    private final Object secondArg;

    public ClientParamsRequest(String firstArg, Object secondArg) {
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    public String getFirstArg() {
        return firstArg;
    }

    public Object getSecondArg() {
        return secondArg;
    }
}
