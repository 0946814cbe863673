/*
 * Forwards background events to EventSender and keeps a shared static event counter.
 * writeBackgroundEvent writes every event but starts sending only for the first event after
 * resetBackgroundFlag. The counter changes only through incrementCounter and resetCounter.
 */
package userx;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.server.model.request.ClientParamsRequest;

public class BackgroundEvents {
    private final static AtomicInteger eventCounter = new AtomicInteger(0);
    private static final AtomicBoolean backgroundFlag = new AtomicBoolean(false);

    public static void resetBackgroundFlag() {
        backgroundFlag.set(false);
    }

    public static void writeBackgroundEvent(ClientParamsRequest params) {
        UserXLog.logDebug("UserEventsService", "write background event (type: " + params.getType() + ")");
        EventSender.writeEvent(params.getType(), params.getValue());
        // only the first background event since the last reset starts sending
        if (backgroundFlag.compareAndSet(false, true)) {
            EventSender.startSending();
        }
    }

    public static void resetCounter() {
        eventCounter.set(0);
    }

    public static int getCounter() {
        return eventCounter.get();
    }

    public static void incrementCounter() {
        eventCounter.incrementAndGet();
    }
}
