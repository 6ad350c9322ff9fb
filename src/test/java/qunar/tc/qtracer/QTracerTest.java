/*
 * Tests the tracing client end to end against the collector that TestSupport registers in
 * ZooKeeper. Each test starts and closes scopes, then reads the spans that arrive, in arrival
 * order, to check ids, sampling, nesting and annotations. The app's qtrace.properties is
 * republished between steps to change sampleRate, and each test starts from a rate of 1. The trace
 * helper opens and closes one scope and reports its ids, and arrivedUntil drains the collector up
 * to a marker span, which shows which earlier spans were skipped.
 */
package qunar.tc.qtracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

import qunar.tc.qtracer.collector.ReceivedSpan;
import qunar.tc.qtracer.concurrent.QTraceFuture;
import qunar.tc.qtracer.impl.QTraceClientGetter;

/**
 * Tracing through the public API: root and continued traces, child spans, annotations and ids, detach and resume,
 * and work across threads; the spans go the default way, over the network to a collector.
 */
public class QTracerTest extends TestSupport {
    private static QTraceClient client;

    @BeforeClass
    public static void startClient() {
        // One client is shared by all tests in the class, so each test closes or detaches what it
        // opens.
        client = QTraceClientGetter.getClient();
    }

    @Before
    public void traceAll() {
        // A rate of 1 samples every new root trace, so tests that lower it set it back before
        // their closing marker trace.
        config(null, "qtrace.properties", "sampleRate", "1");
    }

    /** opens and closes a span, and answers the ids it had */
    private static String trace(String description, TraceInfo caller) {
        // A null caller starts a new trace; otherwise the caller's trace id and span id are
        // continued. The ids are read before close, while this scope is still current.
        QTraceScope scope = caller == null ? client.startTrace(description) : client.startTrace(description, caller);
        String ids = client.getCurrentTraceId() + " " + client.getCurrentSpanId();
        scope.close();
        return ids;
    }

    /** the descriptions of the spans that arrive, up to the one named last */
    private static List<String> arrivedUntil(String last) throws InterruptedException {
        // Each call to next waits up to five seconds, so a marker that never arrives fails the
        // test instead of hanging. Spans arrive in send order, so any span wrongly sent before the
        // marker shows up in the returned list.
        List<String> descriptions = new ArrayList<String>();
        String description;
        do {
            description = next(collector).description;
            descriptions.add(description);
        } while (!description.equals(last));
        return descriptions;
    }

    @Test
    public void sampledRootSpanIsSentOnClose() throws Exception {
        // Expected id: app name, underscore, today's yyMMdd, a dot, six digits, then host address
        // and PID each after a dot, a dot, digits, and the _s suffix that TraceId.sample reads as
        // SHOULD.
        String day = new SimpleDateFormat("yyMMdd").format(new Date());
        QTraceScope scope = client.startTrace("root");
        String traceId = client.getCurrentTraceId();
        assertTrue(traceId, traceId.matches(Pattern.quote(Util.getAppName() + "_" + day + ".") + "\\d{6}"
                + Pattern.quote("." + Util.getLocalHostAddress() + "." + Util.PID + ".") + "\\d+_s"));
        // A new root span has id 1, and its trace id sits in the logging MDC under qtraceid only
        // while the scope is open.
        assertEquals("1", client.getCurrentSpanId());
        assertEquals(traceId, MDC.get("qtraceid"));
        scope.close();
        assertNull(MDC.get("qtraceid"));

        // Closing the sampled root sends it, and the collector receives the same trace id, span id
        // 1 and description.
        ReceivedSpan span = next(collector);
        assertEquals(traceId, span.traceId);
        assertEquals("1", span.spanId);
        assertEquals("root", span.description);
        assertTrue(span.stop >= span.start);
    }

    @Test
    public void sampleRateDecidesWhichRootsAreSent() throws Exception {
        // With no sampleRate key, and again with a rate of 0, a root trace is not sent.
        config(null, "qtrace.properties");
        trace("no rate", null);
        config(null, "qtrace.properties", "sampleRate", "0");
        trace("rate 0", null);
        // A rate of 3 sends every third root: of six traces, only the 3rd and the 6th arrive.
        config(null, "qtrace.properties", "sampleRate", "3");
        for (int i = 1; i <= 6; i++) {
            trace("one in three " + i, null);
        }
        config(null, "qtrace.properties", "sampleRate", "1");
        trace("end", null);
        // Because spans arrive in order, the list also shows that the two traces before the rate
        // of 3 sent nothing.
        assertEquals(Arrays.asList("one in three 3", "one in three 6", "end"), arrivedUntil("end"));
    }

    @Test
    public void callersTraceIsContinued() throws Exception {
        String caller = "caller_261211.101010.10.0.0.1.42.7";
        // A caller's id ending _s keeps its trace id and the given span id and is sent; one ending
        // _n keeps both ids but is not sent.
        assertEquals(caller + "_s 1.3", trace("should", new TraceInfo(caller + "_s", "1.3")));
        assertEquals(caller + "_n 1.4", trace("no", new TraceInfo(caller + "_n", "1.4")));
        // The id "on" starts a new trace marked _m with span id 1, which is sent, while
        // NO_NEW_TRACEID starts a new trace marked _n that is not sent.
        assertTrue(trace("on", new TraceInfo("on", null)).endsWith("_m 1"));
        assertTrue(trace("no new id", new TraceInfo("NO_NEW_TRACEID", null)).endsWith("_n 1"));
        // With override on and a rate of 0, the caller's _s decision is redone: the id turns into
        // _n and nothing is sent, while a caller's _m trace is still sent. The finally restores
        // both keys so later tests are not left unsampled.
        config(null, "qtrace.properties", "sampleRate", "0", "override", "true");
        try {
            assertEquals(caller + "_n 1.5", trace("resampled", new TraceInfo(caller + "_s", "1.5")));
            trace("must", new TraceInfo(caller + "_m", "1.6"));
        } finally {
            config(null, "qtrace.properties", "sampleRate", "1", "override", "false");
        }
        trace("end", null);
        assertEquals(Arrays.asList("should", "on", "must", "end"), arrivedUntil("end"));
    }

    @Test
    public void childSpansAreSentInsideSampledTracesOnly() throws Exception {
        // Nested scopes become child spans: the first child of span 1 is 1.1, its child is 1.1.1,
        // and the next sibling is 1.2.
        QTraceScope root = client.startTrace("root");
        String traceId = client.getCurrentTraceId();
        QTraceScope first = client.startTrace("first");
        QTraceScope inner = client.startTrace("inner");
        inner.close();
        first.close();
        client.startTrace("second").close();
        root.close();
        // Each span is sent when it closes, so the innermost arrives first and the root last, all
        // under the root's trace id.
        for (String ids : Arrays.asList("1.1.1 inner", "1.1 first", "1.2 second", "1 root")) {
            ReceivedSpan span = next(collector);
            assertEquals(traceId, span.traceId);
            assertEquals(ids, span.spanId + " " + span.description);
        }

        // Under an unsampled root a child still gets ids, _n and 1.1, but neither span is sent, so
        // "end" is the first to arrive.
        config(null, "qtrace.properties", "sampleRate", "0");
        QTraceScope unsampled = client.startTrace("unsampled");
        assertTrue(trace("unsampled child", null).endsWith("_n 1.1"));
        unsampled.close();
        config(null, "qtrace.properties", "sampleRate", "1");
        trace("end", null);
        assertEquals(Arrays.asList("end"), arrivedUntil("end"));
    }

    @Test
    public void annotationsLandOnTheCurrentSpan() throws Exception {
        QTraceScope root = client.startTrace("root");
        // Annotations made through a scope go to that scope's span; the static QTracer calls go to
        // the current span, which is the child once it is opened.
        root.addAnnotation("scope", "root");
        QTraceScope child = client.startTrace("child");
        QTracer.addKVAnnotation("key", "value");
        QTracer.addTimelineAnnotation("tick");
        child.addTimeAnnotation("tock");
        assertEquals("1.1", client.getCurrentSpanId());
        // Each getNextChildSpanId call hands out the next child id under the current span, 1.1.1
        // and then 1.1.2.
        assertEquals("1.1.1", client.getNextChildSpanId());
        assertEquals("1.1.2", client.getNextChildSpanId());
        child.close();
        root.close();

        ReceivedSpan childSpan = next(collector);
        assertEquals("value", childSpan.annotations.get("key"));
        // Besides the added pair, the sent child carries the app name under qap, and each timeline
        // entry ends with a space and its message, in the order added.
        assertEquals(Util.getAppName(), childSpan.annotations.get("qap"));
        assertEquals(2, childSpan.timeline.size());
        assertTrue(childSpan.timeline.get(0).endsWith(" tick"));
        assertTrue(childSpan.timeline.get(1).endsWith(" tock"));
        ReceivedSpan rootSpan = next(collector);
        // The root keeps its own pair and none of the child's.
        assertEquals("root", rootSpan.annotations.get("scope"));
        assertNull(rootSpan.annotations.get("key"));
    }

    @Test
    public void detachedSpanIsResumedElsewhereAndFutureListenersRunInsideIt() throws Exception {
        QTraceScope scope = client.startTrace("detached");
        // Detaching takes the span off this thread, leaving no current trace, while the returned
        // span can still be resumed by another thread.
        final Span span = scope.detach();
        assertNull(client.getCurrentTraceId());

        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                // startTrace(span) resumes the detached span on the other thread; closing it there
                // sends the span with its original id 1 and the annotation added there.
                QTraceScope resumed = client.startTrace(span);
                client.addAnnotationToCurrentSpan("resumed", "yes");
                resumed.close();
            }
        });
        other.start();
        other.join();
        ReceivedSpan sent = next(collector);
        assertEquals(span.getTraceId() + " 1 detached yes",
                sent.traceId + " " + sent.spanId + " " + sent.description + " " + sent.annotations.get("resumed"));

        final AtomicReference<String> seen = new AtomicReference<String>();
        SettableFuture<String> future = SettableFuture.create();
        // With directExecutor the listener runs on this thread during future.set, inside the span,
        // so it sees the span's ids, and no trace is current afterwards. After the future
        // completes, another span arrives carrying QTRACE_STATUS set to OK.
        new QTraceFuture<String>(future, span).addListener(new Runnable() {
            @Override
            public void run() {
                seen.set(client.getCurrentTraceId() + " " + client.getCurrentSpanId());
            }
        }, MoreExecutors.directExecutor());
        future.set("done");
        assertEquals(span.getTraceId() + " 1", seen.get());
        assertNull(client.getCurrentTraceId());
        assertEquals("OK", next(collector).annotations.get("QTRACE_STATUS"));
    }

    @Test
    public void wrappedTasksRunAsChildSpansOnOtherThreads() throws Exception {
        // The Callable reports the trace and span ids current on whichever thread runs it.
        Callable<String> ids = new Callable<String>() {
            @Override
            public String call() {
                return client.getCurrentTraceId() + " " + client.getCurrentSpanId();
            }
        };
        final AtomicReference<String> fromRunnable = new AtomicReference<String>();
        ExecutorService plain = Executors.newSingleThreadExecutor();
        // Wrapping the executor itself makes each task submitted to it carry the submitter's span,
        // without wrapping each task.
        ExecutorService wrapped = QTracer.wrap(Executors.newSingleThreadExecutor());

        QTraceScope root = client.startTrace("root");
        String traceId = client.getCurrentTraceId();
        // A final copy lets the anonymous Runnable use the Callable, since the local ids is not
        // declared final.
        final Callable<String> idsInRunnable = ids;
        Thread thread = new Thread(QTracer.wrap(new Runnable() {
            @Override
            public void run() {
                try {
                    fromRunnable.set(idsInRunnable.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }));
        thread.start();
        thread.join();
        // Each wrapped task runs as a new child of the root, numbered in the order the tasks are
        // wrapped or submitted: 1.1 from the thread, 1.2 from the wrapped Callable, 1.3 from the
        // wrapped executor.
        assertEquals(traceId + " 1.1", fromRunnable.get());
        assertEquals(traceId + " 1.2", plain.submit(QTracer.wrap(ids)).get());
        assertEquals(traceId + " 1.3", wrapped.submit(ids).get());
        // An unwrapped task on a plain executor sees no trace, and the two null ids concatenate to
        // "null null".
        assertEquals("null null", plain.submit(ids).get());
        root.close();
        plain.shutdown();
        wrapped.shutdown();

        // The three task spans and the root are compared as a set, since their order of arrival is
        // not fixed.
        Set<String> arrived = new HashSet<String>();
        for (int i = 0; i < 4; i++) { // the executor's task may end after the future is done
            ReceivedSpan span = next(collector);
            arrived.add(span.traceId + " " + span.spanId);
        }
        assertEquals(new HashSet<String>(Arrays.asList(traceId + " 1.1", traceId + " 1.2", traceId + " 1.3", traceId + " 1")), arrived);
    }
}
