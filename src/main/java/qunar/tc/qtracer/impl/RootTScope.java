/*
 * Opens the top scope of a trace. The constructor builds or adopts the root span, puts its trace
 * id into the SLF4J MDC when the trace is sampled, clears any leftover state in QTraceStatus and
 * makes the root the current span. close() stops the root and hands it to the receiver, then
 * clears the MDC key and the status. detach() only clears them and returns the unstopped span,
 * which the Span-taking constructor can adopt later. An unsampled trace gets a NullSpan instead of
 * a MilliSpan.
 */
package qunar.tc.qtracer.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.QTraceStatus;
import qunar.tc.qtracer.Receiver;
import qunar.tc.qtracer.Span;

class RootTScope implements QTraceScope {

    private static Logger log = LoggerFactory.getLogger(RootTScope.class);

    private final QTraceStatus traceStatus;
    private final Span root;
    private final Receiver<BaseSpan> spanReceiver;

    public RootTScope(String desc, QTraceStatus traceStatus, Receiver<BaseSpan> spanReceiver, Sample sample, String traceId, String spanId, Span span) {
        if (span != null) {
            this.root = span;
        } else {
            // traceId() keeps an incoming id whose suffix matches sample, rewrites a mismatched
            // suffix, and replaces absent or special ids with a fresh one; a missing span id
            // becomes "1".
            traceId = TraceId.traceId(sample, traceId);
            spanId = TraceId.spanId(spanId);

            this.root = sample == Sample.NO ? new NullSpan(desc, traceId, spanId) : new MilliSpan(desc, traceId, spanId);
        }


        // Only sampled traces write "qtraceid" to the MDC, but both close paths remove it whatever
        // the sample was.
        if (sample != Sample.NO) {
            MDC.put("qtraceid", root.getTraceId());
        }

        this.traceStatus = traceStatus;
        this.spanReceiver = spanReceiver;

        traceStatus.remove(); // 专门为rootTScope加的注释, 保证之前不留的span是null, 不然计算开关的时候会缺省是上一次请求的值
        traceStatus.setCurrentSpan(root);
    }

    public RootTScope(String desc, QTraceStatus traceStatus, Receiver<BaseSpan> spanReceiver, Sample sample, String traceId, String spanId) {
        this(desc, traceStatus, spanReceiver, sample, traceId, spanId, null);
    }

    public RootTScope(String desc, QTraceStatus traceStatus, Receiver<BaseSpan> spanReceiver, Sample sample) {
        // A freshly generated id already carries sample's suffix, so traceId() returns it
        // unchanged; the root span id is "1".
        this(desc, traceStatus, spanReceiver, sample, TraceId.next(sample), "1", null);
    }

    /**
     * An adopted span keeps its own ids; sample here only decides whether its trace id goes into
     * the MDC.
     */
    public RootTScope(Span span, QTraceStatus traceStatus, Receiver<BaseSpan> spanReceiver, Sample sample) {
        this(null, traceStatus, spanReceiver, sample, null, null, span);
    }

    @Override
    public void addAnnotation(String key, String value) {
        root.addKVAnnotation(key, value);
    }

    @Override
    public void addTimeAnnotation(String message) {
        root.addTimelineAnnotation(message);
    }

    @Override
    public void close() {
        defaultClose(true);
    }

    @Override
    public Span detach() {
        defaultClose(false);
        return root;
    }

    private void defaultClose(boolean send) {
        Span currentSpan = traceStatus.getCurrentSpan();

        // A mismatch is only logged at debug level; the state below is still cleared.
        if (root != currentSpan) {
            log.debug("root != currentSpan, threadlocal is not right");
        }

        if (root != null) {
            // On detach, the span is neither stopped nor sent, so its timing and delivery stay
            // with whoever holds it next.
            if (send) {
                root.stop();
                spanReceiver.receive((BaseSpan) root);
            }
            MDC.remove("qtraceid");
            traceStatus.remove();
        }
    }
}
