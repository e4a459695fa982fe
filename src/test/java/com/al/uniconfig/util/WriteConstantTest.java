/*
 * Tests writing property values into SampleMDA in three ways. The helper is called directly,
 * covering type conversion and skipped fields. The observer writes changed properties. The
 * listener writes into a module's own class loader once the query latch opens.
 */
package com.al.uniconfig.util;

import static com.al.uniconfig.TestSupport.eventually;
import static com.al.uniconfig.TestSupport.hostProps;
import static com.al.uniconfig.TestSupport.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.common.context.PropertyHolder;
import com.al.uniconfig.Constants;
import com.al.uniconfig.testconst.SampleMDA;
import com.al.uniconfig.writeconstant.ModuleClassLoaderHolder;
import com.al.uniconfig.writeconstant.WriteConstantListener;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class WriteConstantTest {
    private static final String PKG = "com.al.uniconfig.testconst";

    /** J13: values converted to each field's type; absent keys and final fields left alone. */
    @Test
    public void writesConvertedValues() throws Exception {
        // COUNT is preset to 42 and only other.COUNT is given, which lacks the crm. prefix, so the
        // field must stay 42.
        SampleMDA.COUNT = 42;
        WriteConstantHelper.writeConstant(null, props("crm.NAME", "n", "crm.MAX", "5", "crm.SIZE", "7",
                "crm.RATE", "1.5", "crm.ON", "true", "crm.FIXED", "x", "other.COUNT", "1"),
                "crm", null, PKG, "**/*MDA.class");
        // Text values were converted: 5 to Integer, 7 to long, 1.5 to double, true to boolean;
        // crm.FIXED names a final field, which stays fixed.
        assertEquals("n", SampleMDA.NAME);
        assertEquals(Integer.valueOf(5), SampleMDA.MAX);
        assertEquals(7L, SampleMDA.SIZE);
        assertEquals(1.5, SampleMDA.RATE, 0);
        assertTrue(SampleMDA.ON);
        assertEquals(42, SampleMDA.COUNT);
        assertEquals("fixed", SampleMDA.FIXED);
        try {
            // many cannot become an int, so WriteConstantException is thrown with the key and
            // value in its message.
            WriteConstantHelper.writeConstant(null, props("crm.COUNT", "many"), "crm", null, PKG, "**/*MDA.class");
            fail();
        } catch (WriteConstantException e) {
            assertTrue(e.getMessage().contains("crm.COUNT=many"));
        }
    }

    /** J13: a changed property reaches the constant class through the observer. */
    @Test
    public void observerWritesChanges() {
        // hostProps in PropertyHolder gives the observer domain crm and the test package to scan.
        PropertyHolder.addProperties(hostProps());
        new WriteConstantObserver().handleProperty(props("crm.NAME", "observed"));
        assertEquals("observed", SampleMDA.NAME);
    }

    /** J14: a module's own class loader gets its module's constants once the latch opens. */
    @Test
    public void writesThroughModuleClassLoader() throws Exception {
        PropertyHolder.addProperties(hostProps("crm.order.NAME", "module", "crm.NAME", "domain"));
        URL classes = SampleMDA.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent makes this loader define its own SampleMDA from the test classes, so
        // this NAME field is separate from the one the test sees.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, null);
        Field name = loader.loadClass(SampleMDA.class.getName()).getField("NAME");

        // Registering the loader for module order writes nothing yet. NAME stays init until the
        // latch is counted down, then takes crm.order.NAME, not crm.NAME.
        new WriteConstantListener().classLoaderCreated("order", loader);
        assertEquals("init", name.get(null));
        Constants.qryCfgDoneLatch.countDown();
        assertTrue(eventually(() -> "module".equals(get(name))));
        assertEquals(loader, ModuleClassLoaderHolder.getClassLoaders().get("order"));

        // Removing the module drops its loader from ModuleClassLoaderHolder.
        new WriteConstantListener().classLoaderRemoved("order");
        assertFalse(ModuleClassLoaderHolder.getClassLoaders().containsKey("order"));
    }

    /**
     * Wraps the checked exception so the field read fits inside a BooleanSupplier lambda.
     */
    private static Object get(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
