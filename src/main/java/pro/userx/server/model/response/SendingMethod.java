package pro.userx.server.model.response;

/**
 * Which networks sessions may be sent over.
 */
public enum SendingMethod {
    ANY,
    WIFI;

    /**
     * An unknown or missing name gives ANY.
     */
    public static SendingMethod parse(String name) {
        for (SendingMethod method : values()) {
            // This is an exact, case-sensitive match, so "wifi" or null fall through to ANY.
            if (method.name().equals(name)) {
                return method;
            }
        }
        return ANY;
    }
}
