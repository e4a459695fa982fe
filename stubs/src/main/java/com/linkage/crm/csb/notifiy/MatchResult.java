// Stand-in for the maker's event-notify bus (not served by any registry): a matcher's answer.
package com.linkage.crm.csb.notifiy;

public class MatchResult {
    private boolean match;
    private Event event;

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
