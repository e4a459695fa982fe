/*
 * Tests property change observers and queries of PropertyHolder by module and key prefix, all
 * under domain crm. It also tests UniCfgUtil's override and prefix-trimming helpers.
 */
package com.al.uniconfig.util;

import static com.al.uniconfig.TestSupport.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.al.common.context.PropertyHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;

/** J15: observers and property queries by module and prefix; UniCfgUtil's overrides. */
public class PropertyQueryTest {

    @Test
    public void observersAndQueries() {
        PropertyHolder.addProperties(props("uniconfig.domain", "crm", "crm.A", "1", "crm.order.B", "2",
                "crm.order.BC", "3", "other.A", "4"));
        List<Properties> seen = new ArrayList<Properties>();
        PropertyObserver observer = seen::add;
        ObservablePropertyHolder.addObserver(observer);
        ObservablePropertyHolder.addProperty("crm.order.D", "5");
        ObservablePropertyHolder.removeObserver(observer);
        ObservablePropertyHolder.addProperties(props("crm.E", "6"));
        // Only the change made while the observer was registered is seen, delivered as a
        // Properties holding just that key.
        assertEquals("[{crm.order.D=5}]", seen.toString());

        // With domain crm, module order and key B resolve to crm.order.B.
        assertEquals("2", ObservablePropertyHolder.getProperty("order", "B"));
        // Module order returns every crm.order. key, including D added above.
        assertEquals("{crm.order.B=2, crm.order.BC=3, crm.order.D=5}",
                new TreeMap<Object, Object>(ObservablePropertyHolder.getProperties("order")).toString());
        // Prefix B under module order matches both B and BC. For the given properties with no
        // module, prefix A keeps crm.A but not crm.order.A.
        assertEquals("{crm.order.B=2, crm.order.BC=3}",
                new TreeMap<String, Object>(ObservablePropertyHolder.getPropertyByPrefix(null, "order", "B")).toString());
        assertEquals("{crm.A=1}", ObservablePropertyHolder.getPropertyByPrefix(props("crm.A", "1", "crm.order.A", "2"),
                null, "A").toString());
    }

    @Test
    public void overridesAndTrimsPrefixes() {
        PropertyHolder.addProperties(props("uniconfig.domain", "crm", "crm.order.B", "2", "crm.pay.B", "9"));
        Properties local = props("B", "local", "C", "kept");
        // B takes crm.order.B's value 2, C keeps its local value, and crm.pay.B has no effect.
        UniCfgUtil.overrideFromUniConfig(local, "order");
        assertEquals("{B=2, C=kept}", new TreeMap<Object, Object>(local).toString());
        // Trimming strips crm.order. from each key, and null properties are rejected with
        // IllegalArgumentException.
        assertEquals("{B=2}", UniCfgUtil.trimUniCfgPrefix(props("crm.order.B", "2"), "order").toString());
        try {
            UniCfgUtil.trimUniCfgPrefix(null, "order");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("props must not be null", e.getMessage());
        }
    }
}
