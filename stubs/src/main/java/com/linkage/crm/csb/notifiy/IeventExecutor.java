// Stand-in for the maker's event-notify bus (not served by any registry): runs an event of its
// code; a non-null result is sent back.
package com.linkage.crm.csb.notifiy;

public interface IeventExecutor {
    Event execute(Event event);
}
