/*
 * Checks how the placeholder configurers resolve placeholders and what else refresh does. The main
 * configurer resolves from its local properties, writes constants and leaves the query latch at
 * zero. It registers observers from a list and, with auto-scan, from PropertyObserver beans. The
 * module configurer resolves from PropertyHolder.
 */
package com.al.uniconfig.spring;

import static com.al.uniconfig.TestSupport.hostProps;
import static com.al.uniconfig.TestSupport.placeholderBean;
import static org.junit.Assert.assertEquals;

import com.al.common.context.PropertyHolder;
import com.al.uniconfig.Constants;
import com.al.uniconfig.testconst.SampleMDA;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class PlaceholderTest {

    /** J11: domain prefix first, BSS_ENCRYPT, plain fallback; constants, latch and observers. */
    @Test
    public void resolvesWritesAndRegisters() {
        List<Properties> listed = new ArrayList<Properties>();
        List<Properties> scanned = new ArrayList<Properties>();
        UniConfigPropertyPlaceholderConfigurer configurer = new UniConfigPropertyPlaceholderConfigurer();
        configurer.setProperties(hostProps("crm.NAME", "prefixed", "NAME", "plain", "crm.SECRET", "s3",
                "PLAIN", "only plain"));
        configurer.setPropObservers(Collections.<PropertyObserver>singletonList(listed::add));
        // With auto-scan on, the PropertyObserver bean registered below is found and added as well
        // as the listed one.
        configurer.setAutoScanPropObserver(true);
        GenericApplicationContext context = new GenericApplicationContext();
        context.addBeanFactoryPostProcessor(configurer);
        context.registerBean("scanned", PropertyObserver.class, () -> scanned::add);
        placeholderBean(context, "name", "${NAME}");
        placeholderBean(context, "secret", "${BSS_ENCRYPT:SECRET}");
        placeholderBean(context, "plain", "${PLAIN}");
        context.refresh();

        // ${NAME} takes crm.NAME over plain NAME, ${BSS_ENCRYPT:SECRET} resolves through
        // crm.SECRET to s3, and ${PLAIN} falls back to the unprefixed key because crm.PLAIN is
        // absent.
        assertEquals("prefixed", context.getBean("name"));
        assertEquals("s3", context.getBean("secret"));
        assertEquals("only plain", context.getBean("plain"));
        // Refresh also wrote crm.NAME into SampleMDA.NAME and left the query latch at zero.
        assertEquals("prefixed", SampleMDA.NAME);
        assertEquals(0, Constants.qryCfgDoneLatch.getCount());
        // One change reaches both the listed observer and the scanned bean once each, as a
        // Properties holding only that key.
        ObservablePropertyHolder.addProperty("crm.NAME", "changed");
        assertEquals("[{crm.NAME=changed}]", listed.toString());
        assertEquals("[{crm.NAME=changed}]", scanned.toString());
        context.close();
    }

    /** J12: a module context resolves a key that only PropertyHolder holds. */
    @Test
    public void moduleContextUsesPropertyHolder() {
        // The module configurer is given no properties, so HELD can only resolve through crm.HELD
        // in PropertyHolder.
        PropertyHolder.addProperties(hostProps("crm.HELD", "from holder"));
        GenericApplicationContext context = new GenericApplicationContext();
        context.addBeanFactoryPostProcessor(new ModulePropertyPlaceholderConfigurer());
        placeholderBean(context, "held", "${HELD}");
        context.refresh();
        assertEquals("from holder", context.getBean("held"));
        context.close();
    }
}
