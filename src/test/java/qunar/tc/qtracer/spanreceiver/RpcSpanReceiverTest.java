/*
 * Runs the QTrace client's span sending end to end. Spans started and closed through one shared
 * client are checked as they land in the queues of SpanCollector servers, which register
 * themselves in the test's ZooKeeper. The tests cover batching, a very long description,
 * collectors joining and leaving, and a config switch that stops sending. nextArrival and
 * traceWithChild poll several collectors at once to learn which one a span reached. The tests
 * share the static client and the inherited collector field, which
 * serversJoiningAndLeavingAreFollowed closes and replaces.
 */
package qunar.tc.qtracer.spanreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.TestSupport;
import qunar.tc.qtracer.collector.ReceivedSpan;
import qunar.tc.qtracer.collector.SpanCollector;
import qunar.tc.qtracer.impl.QTraceClientGetter;

/**
 * Spans reach the trace servers registered in ZooKeeper, as the servers come and go.
 */
public class RpcSpanReceiverTest extends TestSupport {
    /**
     * Fetched once for the class and never closed, so every test sends through the same client.
     */
    private static QTraceClient client;

    @BeforeClass
    public static void startClient() {
        client = QTraceClientGetter.getClient();
    }

    /** the collector that the next span reaches, waiting up to a second; null if none */
    private static SpanCollector nextArrival(SpanCollector... collectors) throws InterruptedException {
        // Each collector is polled for up to 10 ms in turn, so with two collectors a round takes
        // up to 20 ms. The deadline is checked only between rounds. A hit removes that span from
        // its queue and ends the search.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            for (SpanCollector c : collectors) {
                if (c.received.poll(10, TimeUnit.MILLISECONDS) != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** traces a root and its child, each sent after the one before arrived, and answers where they arrived */
    private static Set<SpanCollector> traceWithChild(String description, SpanCollector... collectors) throws InterruptedException {
        // A set, so two arrivals at one collector count once. A span that never arrives adds null,
        // so {collector} means both spans reached the same collector.
        Set<SpanCollector> where = new HashSet<SpanCollector>();
        QTraceScope root = client.startTrace(description);
        // The child is opened and closed while the root is still open, so the child is sent first.
        client.startTrace(description + " child").close();
        where.add(nextArrival(collectors));
        root.close();
        where.add(nextArrival(collectors));
        return where;
    }

    @Test
    public void spansGoInBatches() throws Exception {
        // All 200 are closed before any is read, so many can be pending at once and several can
        // share one frame.
        for (int i = 0; i < 200; i++) {
            client.startTrace("span " + i).close();
        }
        int largestBatch = 0;
        for (int i = 0; i < 200; i++) {
            ReceivedSpan span = next(collector);
            // Spans must arrive in the order they were closed.
            assertEquals("span " + i, span.description);
            largestBatch = Math.max(largestBatch, span.batchSize);
        }
        assertTrue("largest batch " + largestBatch, largestBatch > 1);
    }

    @Test
    public void aLongDescriptionIsSentWithTheSpansAfterIt() throws Exception {
        // 70005 characters, each one UTF-8 byte.
        String description = "long " + Strings.repeat("x", 70000);
        client.startTrace(description).close();
        client.startTrace("after it").close();
        ReceivedSpan span;
        do { // what a server that came back last may still get comes before
            span = next(collector);
        } while (!span.description.startsWith("long "));
        assertEquals(description, span.description);
        // The span closed right after the long one still arrives next.
        assertEquals("after it", next(collector).description);
    }

    @Test
    public void serversJoiningAndLeavingAreFollowed() throws Exception {
        // Port 0 lets the system pick a free port. The collector registers itself in the same
        // ZooKeeper.
        SpanCollector joined = new SpanCollector(zooKeeper.getConnectString(), 0);
        boolean used = false;
        for (int i = 0; i < 100 && !used; i++) { // until the receiver has heard of it
            used = traceWithChild("joining " + i, collector, joined).contains(joined);
        }
        int onJoined = 0;
        for (int i = 0; i < 30; i++) {
            Set<SpanCollector> where = traceWithChild("trace " + i, collector, joined);
            // Size 1: root and child arrived at the same collector, or neither arrived.
            assertEquals("trace " + i + " arrived at " + where, 1, where.size());
            onJoined += where.contains(joined) ? 1 : 0;
        }
        // Strictly between 0 and 30, so traces are spread over both collectors.
        assertTrue("the server that joined got " + onJoined + " of 30 traces", onJoined > 0 && onJoined < 30);

        joined.close();
        int arrivedAfterLeaving = 0;
        for (int i = 0; i < 20; i++) {
            // After the first trace that fully reaches collector, every later one must too.
            // Failures are allowed only before it.
            if (traceWithChild("after leaving " + i, collector, joined).equals(Collections.singleton(collector))) {
                arrivedAfterLeaving++;
            } else { // only the first few may still go to the leaving server
                assertEquals("a trace was lost after the server that left was dropped", 0, arrivedAfterLeaving);
            }
        }
        // More than 10 of 20 means at most 9 traces went astray after the server left.
        assertTrue(arrivedAfterLeaving > 10);

        collector.close();
        long before = System.nanoTime();
        client.startTrace("no server").close();
        // With no server registered, starting and closing a trace still returns within 500 ms.
        assertTrue(System.nanoTime() - before < TimeUnit.MILLISECONDS.toNanos(500));

        // Replaces the shared field, so later reads of collector get the new server.
        collector = new SpanCollector(zooKeeper.getConnectString(), 0);
        boolean back = false;
        for (int i = 0; i < 50 && !back; i++) {
            back = traceWithChild("server back " + i, collector).equals(Collections.singleton(collector));
        }
        assertTrue("the server that came back got no trace", back);
    }

    @Test
    public void nothingIsSentWhileThePermitSwitchIsOff() throws Exception {
        config("QTrace", "permit.properties", "switch", "false");
        client.startTrace("switched off").close();
        config("QTrace", "permit.properties", "switch", "true");
        client.startTrace("switched on").close();
        String description;
        do { // what a server that came back last may still get comes before
            description = next(collector).description;
            // Every span read before "switched on" must differ from the one closed while the
            // switch was off.
            assertNotEquals("switched off", description);
        } while (!description.equals("switched on"));
    }
}
