package pro.userx;

/**
 * One recorder event: what to do and when it was asked for.
 */
public class RecordEvent {
    private final EventType type;
    private final long time;

    /**
     * The time is stored as the caller gives it and is not checked.
     */
    public RecordEvent(EventType type, long time) {
        this.type = type;
        this.time = time;
    }
}
