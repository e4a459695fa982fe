/*
 * Tests the loader that reads constants from an mda XML file. Each test writes the file to a
 * temporary folder. It then starts the loader in a context with the placeholder configurer and
 * checks the keys in PropertyHolder and the values in SampleMDA.
 */
package com.al.uniconfig.spring;

import static com.al.uniconfig.TestSupport.eventually;
import static com.al.uniconfig.TestSupport.hostProps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.common.context.PropertyHolder;
import com.al.uniconfig.testconst.SampleMDA;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

public class MdaLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File mdaFile(String max) throws Exception {
        File file = new File(folder.getRoot(), "mda.xml");
        // Two mda blocks cover both value forms and both key shapes: module order with MAX as
        // element text, and an empty moduleName with MAX as a value attribute.
        String xml = "<mdas><mda moduleName=\"order\"><const type=\"Integer\" name=\"MAX\">5</const></mda>"
                + "<mda moduleName=\"\"><const type=\"Integer\" name=\"MAX\" value=\"" + max + "\"/></mda></mdas>";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Starts the MDA loader in a context, as the host does, with these local properties. */
    private GenericApplicationContext start(File file, Properties local) {
        UniConfigPropertyPlaceholderConfigurer configurer = new UniConfigPropertyPlaceholderConfigurer();
        // hostProps sets domain crm and points constant writing at the test constant package; the
        // extra pairs can turn the monitor off.
        configurer.setProperties(local);
        UniConfigMDALoader loader = new UniConfigMDALoader();
        loader.setLocation(new FileSystemResource(file));
        GenericApplicationContext context = new GenericApplicationContext();
        context.addBeanFactoryPostProcessor(configurer);
        // Registered with destroy as its destroy method, so closing the context runs destroy.
        context.registerBean(UniConfigMDALoader.class, () -> loader, bd -> bd.setDestroyMethodName("destroy"));
        context.refresh();
        return context;
    }

    /** J1: domain[.module].NAME keys; a missing file fails in product mode only. */
    @Test
    public void loadsKeysAndHandlesMissingFile() throws Exception {
        GenericApplicationContext context = start(mdaFile("7"), hostProps("OPEN_MDA_MONITOR", "N"));
        // Module order yields crm.order.MAX=5, and the empty module name yields crm.MAX=7 with no
        // module segment.
        assertEquals("5", PropertyHolder.getProperties("crm.order.MAX"));
        assertEquals("7", PropertyHolder.getProperties("crm.MAX"));
        context.close();

        UniConfigMDALoader loader = new UniConfigMDALoader();
        loader.setLocation(new FileSystemResource(new File(folder.getRoot(), "missing.xml")));
        // Driven without a context: init then loadProperties, so a missing file surfaces as
        // FileNotFoundException naming the file.
        loader.init(hostProps());
        try {
            loader.loadProperties();
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().contains("missing.xml"));
        }
        // With AL.RunMode=development the same missing file gives empty properties. The property
        // is cleared afterwards so later tests see product mode.
        System.setProperty("AL.RunMode", "development");
        try {
            assertTrue(loader.loadProperties().isEmpty());
        } finally {
            System.clearProperty("AL.RunMode");
        }
    }

    /** J2: a changed file reaches PropertyHolder and the constants; OPEN_MDA_MONITOR=N stops that. */
    @Test
    public void monitorsChangesUnlessSwitchedOff() throws Exception {
        File file = mdaFile("7");
        GenericApplicationContext context = start(file, hostProps());
        assertEquals(Integer.valueOf(7), SampleMDA.MAX);
        long loaded = file.lastModified();
        // The rewritten file is stamped 2000 ms after the loaded one, so its modification time
        // differs from the one first seen.
        mdaFile("8").setLastModified(loaded + 2000);
        // Polls for up to ten seconds while the monitor picks up the change.
        assertTrue(eventually(() -> SampleMDA.MAX == 8));
        assertEquals("8", PropertyHolder.getProperties("crm.MAX"));
        context.close();

        // The same file with the monitor off: six seconds after it changes to 9, crm.MAX still
        // holds the 8 loaded earlier.
        context = start(file, hostProps("OPEN_MDA_MONITOR", "N"));
        mdaFile("9").setLastModified(loaded + 4000);
        Thread.sleep(6000);
        assertEquals("8", PropertyHolder.getProperties("crm.MAX"));
        context.close();
    }
}
