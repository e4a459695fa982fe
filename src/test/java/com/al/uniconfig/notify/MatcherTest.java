/*
 * Tests the two broadcast matchers on UniCfgMod events and session maps. CfgModBroadCastMatcher
 * decides from the event's target or, when there is none, from the first row's DOMAIN and
 * ENV_TYPE, and passes the content on unchanged. CfgModBroadCastMatcher1 cuts the rows down to
 * those the session should receive. It fails when no rows remain or the content is not JSON.
 */
package com.al.uniconfig.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.linkage.crm.csb.notifiy.BroadEvent;
import com.linkage.crm.csb.notifiy.MatchResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MatcherTest {

    private static BroadEvent event(String target, String json) {
        BroadEvent event = new BroadEvent();
        event.setEventCode("UniCfgMod");
        event.setTarget(target);
        event.setEventContent(json);
        return event;
    }

    /**
     * Arguments alternate key then value, as TestSupport.props does.
     */
    private static Map<String, String> session(String... keyValues) {
        Map<String, String> info = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            info.put(keyValues[i], keyValues[i + 1]);
        }
        return info;
    }

    /** J9: target by domain and env, by session, or the first row's DOMAIN and ENV_TYPE. */
    @Test
    public void matchesByTarget() {
        CfgModBroadCastMatcher matcher = new CfgModBroadCastMatcher();
        String rows = "[{\"DOMAIN\":\"demo\",\"ENV_TYPE\":\"test\",\"KEY\":\"A\",\"VALUE\":\"1\"}]";
        Map<String, String> test = session("domain", "demo", "envType", "test", "sessionId", "3");
        Map<String, String> plain = session("domain", "demo", "sessionId", "2");

        // domain=TEST::DEMO matches the session with envType test and domain demo despite the case
        // difference; the lower-case form fails for the session without envType.
        MatchResult result = matcher.isMatch(event("domain=TEST::DEMO", rows), test);
        assertTrue(result.isMatch());
        assertEquals(rows, result.getEvent().getEventContent());
        assertFalse(matcher.isMatch(event("domain=test::demo", rows), plain).isMatch());
        // sessid=1_3 matches the session whose sessionId is 3, not the one with 2.
        assertTrue(matcher.isMatch(event("sessid=1_3", rows), test).isMatch());
        assertFalse(matcher.isMatch(event("sessid=1_3", rows), plain).isMatch());
        // Without a target the first row decides: DOMAIN demo with ENV_TYPE test needs a session
        // with envType test, while a row without ENV_TYPE matches the session that has none.
        assertTrue(matcher.isMatch(event(null, rows), test).isMatch());
        assertFalse(matcher.isMatch(event(null, rows), plain).isMatch());
        assertTrue(matcher.isMatch(event(null, "[{\"DOMAIN\":\"demo\",\"KEY\":\"A\"}]"), plain).isMatch());
        // Content that is not JSON gives no match.
        assertFalse(matcher.isMatch(event(null, "not json"), test).isMatch());
    }

    /** J10: only the rows of the session's domain, modules and target sessions are sent. */
    @Test
    public void keepsMatchingRows() {
        CfgModBroadCastMatcher1 matcher = new CfgModBroadCastMatcher1();
        // The session takes module order in its own domain, and module x of domain other through
        // modulesWithDomainPrefix.
        Map<String, String> info = session("domain", "demo", "modules", "order",
                "modulesWithDomainPrefix", "other.x", "sessionId", "1");
        String rows = "[{\"DOMAIN\":\"demo\",\"KEY\":\"A\"},"
                + "{\"DOMAIN\":\"demo\",\"MODULE\":\"order\",\"KEY\":\"B\"},"
                + "{\"DOMAIN\":\"demo\",\"MODULE\":\"pay\",\"KEY\":\"C\"},"
                + "{\"DOMAIN\":\"other\",\"KEY\":\"D\"},"
                + "{\"DOMAIN\":\"other\",\"MODULE\":\"x\",\"KEY\":\"E\"},"
                + "{\"DOMAIN\":\"demo\",\"KEY\":\"F\",\"target\":\"2&3\"},"
                + "{\"DOMAIN\":\"demo\",\"MODULE\":\"order\",\"KEY\":\"G\",\"target\":\"3&1\"}]";

        MatchResult result = matcher.isMatch(event(null, rows), info);
        assertTrue(result.isMatch());
        assertEquals("UniCfgMod", result.getEvent().getEventCode());
        // Kept: A (domain row, no module), B (own module), E (other.x), G (own module, target 3&1
        // includes sessionId 1). Dropped: C (module pay), D (other domain without module), F
        // (target 2&3). Kept rows keep their order and fields.
        assertEquals("[{\"DOMAIN\":\"demo\",\"KEY\":\"A\"},{\"DOMAIN\":\"demo\",\"MODULE\":\"order\",\"KEY\":\"B\"},"
                + "{\"DOMAIN\":\"other\",\"MODULE\":\"x\",\"KEY\":\"E\"},"
                + "{\"DOMAIN\":\"demo\",\"MODULE\":\"order\",\"KEY\":\"G\",\"target\":\"3&1\"}]",
                result.getEvent().getEventContent());
        // When no row survives the filter there is no match, and the same holds for malformed
        // JSON.
        assertFalse(matcher.isMatch(event(null, "[{\"DOMAIN\":\"demo\",\"MODULE\":\"pay\",\"KEY\":\"C\"}]"), info).isMatch());
        assertFalse(matcher.isMatch(event(null, "{"), info).isMatch());
    }
}
