package pro.userx;

/**
 * The kinds of recorder event.
 */
public enum EventType {
    /**
     * The only kind; RecordEvent pairs it with a request time.
     */
    REDRAW
}
