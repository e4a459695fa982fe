// Stand-in for the maker's event-notify bus (not served by any registry): an event that the
// server broadcasts, with an optional target.
package com.linkage.crm.csb.notifiy;

public class BroadEvent extends Event {
    private static final long serialVersionUID = 1L;

    private String target;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
