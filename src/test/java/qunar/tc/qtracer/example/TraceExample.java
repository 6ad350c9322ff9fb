/*
 * Runs a small traced request against an in-process ZooKeeper and a collector registered in it.
 * The request span gets an annotation, a child span with a timeline entry, and a task on a wrapped
 * executor. It then waits for the spans to reach the collector before try-with-resources closes
 * both servers.
 */
package qunar.tc.qtracer.example;

import com.google.common.collect.ImmutableMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;

import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.QTracer;
import qunar.tc.qtracer.collector.SpanCollector;
import qunar.tc.qtracer.impl.QTraceClientGetter;

/**
 * Traces one request with a child span, an annotation and a task on a wrapped executor,
 * and shows what the collector (stubs/) received through ZooKeeper.
 */
public class TraceExample {
    public static void main(String[] args) throws Exception {
        try (TestingServer zooKeeper = new TestingServer();
             SpanCollector collector = new SpanCollector(zooKeeper.getConnectString(), 0)) {
            // The QTrace group's server.properties points the client at this ZooKeeper, where the
            // collector is registered; it is published before the client is obtained.
            MapConfig.get("QTrace", "server.properties", Feature.DEFAULT)
                    .load(ImmutableMap.of("server.zkaddress", zooKeeper.getConnectString()));

            System.setProperty("qunar.app.name", "order-service");
            QTraceClient client = QTraceClientGetter.getClient();
            ExecutorService executor = QTracer.wrap(Executors.newSingleThreadExecutor());

            QTraceScope request = client.startTrace("GET /orders/42");
            QTracer.addKVAnnotation("user", "alice");
            QTraceScope query = client.startTrace("load order");
            query.addTimeAnnotation("cache miss");
            query.close();
            // get() waits for the task, so its span ends while the request scope is still open.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    QTracer.addKVAnnotation("mail", "sent");
                }
            }).get();
            request.close();
            executor.shutdown();

            // poll returns null after five seconds instead of failing, so a span that never comes
            // only ends the wait.
            for (int i = 0; i < 3; i++) { // the collector prints each span as it arrives
                collector.received.poll(5, TimeUnit.SECONDS);
            }
        }
    }
}
