// Stand-in for the maker's event-notify bus (not served by any registry): decides whether, and
// what, a broadcast sends to a session.
package com.linkage.crm.csb.notifiy;

import java.util.Map;

public interface IMatcher {
    MatchResult isMatch(BroadEvent event, Map<String, String> registerInfo);
}
