package qunar.tc.qtracer.spanreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static qunar.tc.qtracer.TestSupport.config;
import static qunar.tc.qtracer.TestSupport.next;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.TestSupport;
import qunar.tc.qtracer.collector.ReceivedSpan;
import qunar.tc.qtracer.collector.SpanCollector;
import qunar.tc.qtracer.impl.QTraceClientGetter;

/**
 * Job h: spans reach the trace servers registered in ZooKeeper, as the servers come and go.
 */
public class RpcSpanReceiverTest {
    private static TestingServer zooKeeper;
    private static SpanCollector collector;
    private static QTraceClient client;

    @BeforeClass
    public static void start() throws Exception {
        zooKeeper = TestSupport.zooKeeper();
        collector = new SpanCollector(zooKeeper.getConnectString(), 0);
        client = QTraceClientGetter.getClient();
    }

    @AfterClass
    public static void stop() throws Exception {
        collector.close();
        zooKeeper.close();
    }

    private static void traceWithChild(String description) {
        QTraceScope root = client.startTrace(description);
        client.startTrace(description + " child").close();
        root.close();
    }

    /** where the two spans of one trace arrived, waiting up to a second */
    private static Set<SpanCollector> arrivals(SpanCollector... collectors) throws InterruptedException {
        Set<SpanCollector> where = new HashSet<SpanCollector>();
        int spans = 0;
        for (long end = System.currentTimeMillis() + 1000; spans < 2 && System.currentTimeMillis() < end; ) {
            for (SpanCollector c : collectors) {
                if (c.received.poll(10, TimeUnit.MILLISECONDS) != null) {
                    where.add(c);
                    spans++;
                }
            }
        }
        return spans == 2 ? where : new HashSet<SpanCollector>();
    }

    @Test
    public void spansGoInBatches() throws Exception {
        for (int i = 0; i < 200; i++) {
            client.startTrace("span " + i).close();
        }
        int largestBatch = 0;
        for (int i = 0; i < 200; i++) {
            ReceivedSpan span = next(collector);
            assertEquals("span " + i, span.description);
            largestBatch = Math.max(largestBatch, span.batchSize);
        }
        assertTrue("largest batch " + largestBatch, largestBatch > 1);
    }

    @Test
    public void serversJoiningAndLeavingAreFollowed() throws Exception {
        SpanCollector joined = new SpanCollector(zooKeeper.getConnectString(), 0);
        boolean joinedUsed = false;
        for (int i = 0; i < 100 && !joinedUsed; i++) {
            traceWithChild("trace " + i);
            Set<SpanCollector> where = arrivals(collector, joined);
            assertEquals("trace " + i + " arrived at " + where, 1, where.size());
            joinedUsed = where.contains(joined);
        }
        assertTrue("the server that joined got no trace", joinedUsed);

        joined.close();
        int arrivedAfterLeaving = 0;
        for (int i = 0; i < 20; i++) {
            traceWithChild("after leaving " + i);
            if (arrivals(collector).size() == 1) { // the first few may still go to the leaving server
                arrivedAfterLeaving++;
            } else {
                assertEquals("a trace was lost after the server left was dropped", 0, arrivedAfterLeaving);
            }
        }
        assertTrue(arrivedAfterLeaving > 10);
        assertTrue(joined.received.isEmpty());

        collector.close();
        long before = System.nanoTime();
        traceWithChild("no server");
        assertTrue(System.nanoTime() - before < TimeUnit.MILLISECONDS.toNanos(500));

        collector = new SpanCollector(zooKeeper.getConnectString(), 0);
        boolean back = false;
        for (int i = 0; i < 50 && !back; i++) { // until a trace sent now arrives whole
            traceWithChild("server back " + i);
            for (ReceivedSpan span; !back && (span = collector.received.poll(100, TimeUnit.MILLISECONDS)) != null; ) {
                back = span.description.equals("server back " + i);
            }
        }
        assertTrue("the server that came back got no trace", back);
    }

    @Test
    public void nothingIsSentWhileThePermitSwitchIsOff() throws Exception {
        config("QTrace", "permit.properties", "switch", "false");
        client.startTrace("switched off").close();
        config("QTrace", "permit.properties", "switch", "true");
        client.startTrace("switched on").close();
        assertEquals("switched on", next(collector).description);
    }
}
