/*
 * Checks that the Netty client reconnects on its own: it sends a span to a collector, sees the
 * connection drop when that collector closes, and after a new collector starts on the same port it
 * becomes active again and delivers the next span.
 */
package qunar.tc.qtracer.netty;

import static org.junit.Assert.assertEquals;
import static qunar.tc.qtracer.TestSupport.next;

import com.google.common.net.HostAndPort;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.codec.support.BaseSpanSerializer;
import qunar.tc.qtracer.collector.SpanCollector;

public class NettyClientTest {
    /**
     * Only the ids and description are set, so the annotation map and timeline stay null and go
     * out as empty counts.
     */
    private static BaseSpan span(String description) {
        return new BaseSpan(description, "trace", "1") {
            @Override
            public boolean isLog() {
                return true;
            }
        };
    }

    /**
     * Polls every 10 ms for up to five seconds, then asserts the state, so a timeout fails with
     * the value last seen.
     */
    private static void awaitActive(NettyClient<?> client, boolean active) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; client.isActive() != active && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(active, client.isActive());
    }

    @Test
    public void droppedConnectionIsMadeAgain() throws Exception {
        try (TestingServer zooKeeper = new TestingServer()) {
            SpanCollector server = new SpanCollector(zooKeeper.getConnectString(), 0);
            NettyClient<BaseSpan> client = new NettyClient<BaseSpan>(new ArrayBlockingQueue<BaseSpan>(10), 10,
                    new NettyClient.Config<BaseSpan>(server.getAddress(), new BaseSpanSerializer(), 1000, 60000, 30000, 30000, 0));
            client.write(span("before"));
            assertEquals("before", next(server).description);

            server.close();
            awaitActive(client, false);
            // The port is read from the closed collector's address, so the client's fixed address
            // reaches the new collector.
            server = new SpanCollector(zooKeeper.getConnectString(), HostAndPort.fromString(server.getAddress()).getPort());
            awaitActive(client, true);
            client.write(span("after"));
            assertEquals("after", next(server).description);
            client.close();
            server.close();
        }
    }
}
