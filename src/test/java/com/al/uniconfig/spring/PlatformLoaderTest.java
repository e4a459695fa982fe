/*
 * Runs the platform property loader against a real EventNotifyServer on a free local port, which
 * answers queries through QryCfgExecutor on an in-memory database. A test calls init and
 * loadProperties with domain demo, module order and a temporary save folder, and publishes the
 * result to PropertyHolder. Changes then arrive as broadcasts. The tests poll PropertyHolder, the
 * registered observer and the saved demo.properties. After each test the loader is destroyed, then
 * the server is stopped.
 */
package com.al.uniconfig.spring;

import static com.al.uniconfig.TestSupport.eventually;
import static com.al.uniconfig.TestSupport.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.common.context.PropertyHolder;
import com.al.uniconfig.TestSupport;
import com.al.uniconfig.notify.CfgModBroadCastMatcher1;
import com.al.uniconfig.notify.QryCfgExecutor;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.linkage.crm.csb.notifiy.BroadEvent;
import com.linkage.crm.csb.notifiy.Event;
import com.linkage.crm.csb.notifiy.EventNotifyServer;
import com.linkage.crm.csb.notifiy.IeventExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The platform loader against a real notify server running QryCfgExecutor on H2. */
public class PlatformLoaderTest {
    /**
     * Static, so the database named platform is filled once for the whole class.
     */
    private static final QryCfgExecutor QRY_CFG = TestSupport.qryCfgExecutor("platform");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final int port = freePort();
    private final EventNotifyServer server = new EventNotifyServer();
    private final UniConfigPropertyLoader loader = new UniConfigPropertyLoader();
    /**
     * Copy-on-write, so reading the list while an observer adds to it cannot fail.
     */
    private final List<Properties> observed = new CopyOnWriteArrayList<Properties>();

    private static int freePort() {
        // Port 0 lets the system choose a free port; the socket closes at once and that port
        // number is then given to the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void startServer() throws Exception {
        Map<String, IeventExecutor> executors = new HashMap<String, IeventExecutor>();
        // Synchronous and asynchronous query codes go to the same executor, and
        // CfgModBroadCastMatcher1 filters broadcast rows for each connected session.
        executors.put("SYN_REQ_QRY_CFG", QRY_CFG);
        executors.put("REQ_QRY_CFG", QRY_CFG);
        server.setPort(port);
        server.setEventExecutors(executors);
        server.setMatcher(new CfgModBroadCastMatcher1());
        server.start();
    }

    /** init and loadProperties, as the placeholder configurer runs them. */
    private Properties load(String... keyValues) throws Exception {
        loader.setLocalSavePath(folder.getRoot().getPath());
        loader.setModules("order");
        Properties config = props("uniconfig.domain", "demo", "uniconfig.serverPorts", "localhost:" + port,
                "constantclass.basepackage", "demo", "constantclass.pattern", "**/*MDA.class");
        config.putAll(props(keyValues));
        // Added before init so changes published from the first load on are recorded.
        ObservablePropertyHolder.addObserver(observed::add);
        loader.init(config);
        Properties props = loader.loadProperties();
        // loadProperties can return null, and a null result is not published.
        if (props != null) {
            PropertyHolder.addProperties(props);
        }
        return props;
    }

    private Properties saved() throws Exception {
        Properties saved = new Properties();
        // The loader's saved copy sits in localSavePath as demo.properties, named after domain
        // demo.
        try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), "demo.properties"))) {
            saved.load(in);
        }
        return saved;
    }

    @After
    public void stop() throws Exception {
        loader.destroy();
        server.stop();
    }

    /** J3 and J6: the first query is answered and saved; a UniCfgMod broadcast updates it all. */
    @Test
    public void pullsAtStartAndTakesChanges() throws Exception {
        startServer();
        Properties props = load();
        // The first query returns domain rows and order rows. The saved file equals what was
        // loaded, and LOAD_FROM_UNICFG_SUCCESS is TRUE.
        assertEquals("30", props.get("demo.TIMEOUT"));
        assertEquals("Orders are final once paid.", props.get("demo.order.TERMS"));
        assertEquals(props, saved());
        assertEquals(Boolean.TRUE, PropertyHolder.getProperties("LOAD_FROM_UNICFG_SUCCESS"));

        BroadEvent change = new BroadEvent();
        change.setEventCode("UniCfgMod");
        change.setEventContent("[{\"DOMAIN\":\"demo\",\"KEY\":\"TIMEOUT\",\"VALUE\":\"45\"}]");
        // A UniCfgMod broadcast with one changed row reaches this client, and only that key is
        // published, so observed holds {demo.TIMEOUT=45}.
        server.broadcast(change);
        assertTrue(eventually(() -> "45".equals(PropertyHolder.getProperties("demo.TIMEOUT"))));
        assertEquals("[{demo.TIMEOUT=45}]", observed.toString());
        // the file is written after the publish: wait for it the same way
        assertTrue(eventually(() -> {
            try {
                return "45".equals(saved().get("demo.TIMEOUT"));
            } catch (Exception e) {
                return false;
            }
        }));
        // The rewritten file keeps unchanged keys such as demo.order.MAX_ITEMS beside the new
        // value.
        assertEquals("45", saved().get("demo.TIMEOUT"));
        assertEquals("100", saved().get("demo.order.MAX_ITEMS"));
    }

    /** J4: no server, the saved copy; once the server is up, REQ_QRY_CFG refreshes everything. */
    @Test
    public void fallsBackThenRefreshes() throws Exception {
        // A saved copy exists before any server runs; ISO 8859-1 is the encoding Properties.load
        // reads streams in.
        Files.write(new File(folder.getRoot(), "demo.properties").toPath(),
                "demo.TIMEOUT=99\n".getBytes(StandardCharsets.ISO_8859_1));
        // Nothing is listening, so the loader falls back to the saved file and
        // LOAD_FROM_UNICFG_SUCCESS is FALSE.
        assertEquals("99", load().get("demo.TIMEOUT"));
        assertEquals(Boolean.FALSE, PropertyHolder.getProperties("LOAD_FROM_UNICFG_SUCCESS"));

        // Once the server is up, the loader's query eventually succeeds: 99 is replaced by the
        // database's 30, observers see it, and the file is rewritten.
        startServer();
        assertTrue(eventually(() -> "30".equals(PropertyHolder.getProperties("demo.TIMEOUT"))));
        assertEquals("30", observed.get(0).get("demo.TIMEOUT"));
        assertEquals("30", saved().get("demo.TIMEOUT"));
    }

    /** J5: with the platform off nothing connects: no server address is even needed. */
    @Test
    public void disabledPlatformLoadsNothing() throws Exception {
        startServer();
        // Only uniconfig.enabled=false is given, with no domain or server address, and
        // loadProperties returns null.
        loader.init(props("uniconfig.enabled", "false"));
        assertNull(loader.loadProperties());
    }

    /** J7: an executor named in uniconfig.eventExecutors runs for its code; a bad one fails init. */
    @Test
    public void runsConfiguredExecutors() throws Exception {
        startServer();
        // Maps event code Custom to Recorder, so broadcasts with that code are passed to a
        // Recorder the loader builds from the class name.
        load("uniconfig.eventExecutors", "Custom=" + Recorder.class.getName());
        BroadEvent custom = new BroadEvent();
        custom.setEventCode("Custom");
        custom.setEventContent("[{\"DOMAIN\":\"demo\",\"KEY\":\"K\",\"VALUE\":\"V\"}]");
        server.broadcast(custom);
        assertTrue(eventually(() -> Recorder.events.size() == 1));
        assertEquals(custom.getEventContent(), Recorder.events.get(0).getEventContent());

        try {
            // A class name that cannot be loaded makes init throw IllegalArgumentException naming
            // that class.
            new UniConfigPropertyLoader().init(props("uniconfig.domain", "demo", "uniconfig.serverPorts", "localhost:1",
                    "constantclass.basepackage", "demo", "constantclass.pattern", "*.class",
                    "uniconfig.eventExecutors", "Custom=no.such.Executor"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid event executor class:no.such.Executor", e.getMessage());
        }
    }

    public static class Recorder implements IeventExecutor {
        /**
         * Static because the loader builds its own Recorder from the class name, so the test reads
         * the events through the class.
         */
        static final List<Event> events = new CopyOnWriteArrayList<Event>();

        public Event execute(Event event) {
            events.add(event);
            return null;
        }
    }
}
