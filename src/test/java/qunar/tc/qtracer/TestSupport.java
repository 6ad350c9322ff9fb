package qunar.tc.qtracer;

import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.collector.ReceivedSpan;
import qunar.tc.qtracer.collector.SpanCollector;

/**
 * Config pushes, an in-process ZooKeeper that the QTrace group points at, and waiting for spans.
 * A test class that extends it has a ZooKeeper and a collector registered in it.
 */
public class TestSupport {
    protected static TestingServer zooKeeper;
    protected static SpanCollector collector;

    @BeforeClass
    public static void startServers() throws Exception {
        zooKeeper = zooKeeper();
        // Port 0 lets the collector take any free port.
        collector = new SpanCollector(zooKeeper.getConnectString(), 0);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        collector.close();
        zooKeeper.close();
    }

    /**
     * Publishes a new version of the app's own config file (group null) or of a group's.
     */
    public static void config(String group, String file, String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        // keyValues alternate key and value. An odd count throws on the missing value. The new
        // version holds only the pairs given, so config(null, file) drops every key.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        (group == null ? MapConfig.get(file) : MapConfig.get(group, file, Feature.DEFAULT)).load(map);
    }

    public static TestingServer zooKeeper() throws Exception {
        TestingServer zooKeeper = new TestingServer();
        config("QTrace", "server.properties", "server.zkaddress", zooKeeper.getConnectString());
        return zooKeeper;
    }

    public static ReceivedSpan next(SpanCollector collector) throws InterruptedException {
        // Fails after 5 s instead of hanging when no span arrives.
        ReceivedSpan span = collector.received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no span arrived at " + collector.getAddress(), span);
        return span;
    }
}
