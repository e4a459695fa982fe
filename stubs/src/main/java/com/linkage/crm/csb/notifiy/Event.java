// Stand-in for the maker's event-notify bus (not served by any registry): an event, a code and
// its content.
package com.linkage.crm.csb.notifiy;

import java.io.Serializable;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private String eventCode;
    private String eventContent;

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventContent() {
        return eventContent;
    }

    public void setEventContent(String eventContent) {
        this.eventContent = eventContent;
    }

    public String toString() {
        return "Event[eventCode=" + eventCode + ", eventContent=" + eventContent + "]";
    }
}
