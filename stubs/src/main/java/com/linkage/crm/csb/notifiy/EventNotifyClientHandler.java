// Stand-in for the maker's event-notify bus (not served by any registry): runs the executor of
// each event that reaches the client and sends back what it returns.
package com.linkage.crm.csb.notifiy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNotifyClientHandler {
    /** The code whose executor runs each time a session with the server is made. */
    public static final String EVENT_ON_SESSION_CREATED = "EVENT_ON_SESSION_CREATED";

    private static final Logger log = LoggerFactory.getLogger(EventNotifyClientHandler.class);

    private final Map<String, IeventExecutor> eventExecutors = new ConcurrentHashMap<String, IeventExecutor>();
    private final EventNotifyClient client;

    EventNotifyClientHandler(EventNotifyClient client) {
        this.client = client;
    }

    public Map<String, IeventExecutor> getEventExecutors() {
        return eventExecutors;
    }

    void handle(Event event) {
        IeventExecutor executor = eventExecutors.get(event.getEventCode());
        if (executor == null) {
            log.warn("No executor for {}", event);
            return;
        }
        try {
            Event reply = executor.execute(event);
            if (reply != null) {
                client.sendEvent(reply);
            }
        } catch (RuntimeException e) {
            log.error("Executor failed on " + event, e);
        }
    }
}
