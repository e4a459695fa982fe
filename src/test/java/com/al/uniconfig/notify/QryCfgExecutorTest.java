/*
 * Runs configuration queries straight through QryCfgExecutor on the example data and checks the
 * rows that come back. Rows are keyed as KEY or MODULE.KEY in a TreeMap, so the comparison does
 * not depend on row order.
 */
package com.al.uniconfig.notify;

import static org.junit.Assert.assertEquals;

import com.al.uniconfig.TestSupport;
import com.al.uniconfig.util.JsonUtil;
import com.linkage.crm.csb.notifiy.Event;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

/** J8: the platform's query, as the server calls it. */
public class QryCfgExecutorTest {
    /**
     * One database named qry is filled once and shared by every test in the class.
     */
    private static final QryCfgExecutor executor = TestSupport.qryCfgExecutor("qry");

    private static Event query(String code, String content) {
        Event event = new Event();
        event.setEventCode(code);
        event.setEventContent(content);
        return executor.execute(event);
    }

    /** KEY or MODULE.KEY to VALUE, of the reply's rows. */
    private Map<String, String> rows(String content) throws Exception {
        Event reply = query("REQ_QRY_CFG", content);
        assertEquals("RES_QRY_CFG", reply.getEventCode());
        List<Map<String, String>> rows = JsonUtil.getJsonConverter().getMapper()
                .readValue(reply.getEventContent(), new TypeReference<List<Map<String, String>>>() {});
        Map<String, String> values = new TreeMap<String, String>();
        for (Map<String, String> row : rows) {
            // A row without MODULE gives key TIMEOUT; a row with MODULE order gives
            // order.MAX_ITEMS.
            values.put((row.get("MODULE") == null ? "" : row.get("MODULE") + ".") + row.get("KEY"), row.get("VALUE"));
        }
        return values;
    }

    @Test
    public void answersByDomainEnvTypeAndModules() throws Exception {
        // Domain demo alone returns domain rows plus the order and pay rows; adding envType test
        // returns a different set, TIMEOUT=5 and order.MAX_ITEMS=3.
        assertEquals("{TIMEOUT=30, TITLE=Demo shop, order.MAX_ITEMS=100, order.TERMS=Orders are final once paid., pay.CURRENCY=EUR}",
                rows("{\"domain\":\"demo\"}").toString());
        assertEquals("{TIMEOUT=5, order.MAX_ITEMS=3}", rows("{\"domain\":\"demo\",\"envType\":\"test\"}").toString());
        // modules keeps domain rows and only order's rows; modulesWithDomainPrefix demo.pay adds
        // pay's rows, and on its own it returns only those.
        assertEquals("[TIMEOUT, TITLE, order.MAX_ITEMS, order.TERMS]",
                rows("{\"domain\":\"demo\",\"modules\":\"order\"}").keySet().toString());
        assertEquals("[TIMEOUT, TITLE, order.MAX_ITEMS, order.TERMS, pay.CURRENCY]",
                rows("{\"domain\":\"demo\",\"modules\":\"order\",\"modulesWithDomainPrefix\":\"demo.pay\"}").keySet().toString());
        assertEquals("{pay.CURRENCY=EUR}", rows("{\"modulesWithDomainPrefix\":\"demo.pay\"}").toString());
    }

    @Test
    public void synchronousCodeAndInvalidParam() {
        // The synchronous code is answered with SYN_RES_QRY_CFG. Content that is not JSON gets the
        // same code, with an error text naming the parameter.
        assertEquals("SYN_RES_QRY_CFG", query("SYN_REQ_QRY_CFG", "{\"domain\":\"demo\"}").getEventCode());
        Event reply = query("SYN_REQ_QRY_CFG", "domain=demo");
        assertEquals("SYN_RES_QRY_CFG", reply.getEventCode());
        assertEquals("The qryParam[domain=demo] is invalid!", reply.getEventContent());
    }
}
