/*
 * Runs a Callable inside a child span of the trace that was current when the wrapper was built.
 * The one-argument constructor reads the trace id and reserves the next child span id on the
 * constructing thread. call() then starts a scope with those ids on the running thread and closes
 * it in finally, even if the task throws. If there was no current span at construction, both ids
 * are null and the task runs untraced.
 */
package qunar.tc.qtracer.concurrent;

import java.util.concurrent.Callable;

import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.TraceInfo;
import qunar.tc.qtracer.impl.QTraceClientGetter;

public class QTraceCallable<V> implements Callable<V> {
    private final Callable<V> impl;
    private final String traceId;
    private final String nextChildSpanId;
    private final String description;

    public QTraceCallable(Callable<V> impl) {
        // getNextChildSpanId consumes an index from the current span's child counter, so each
        // wrapper gets its own id, e.g. parent 1 gives 1.1 and then 1.2.
        this(impl, QTraceClientGetter.getClient().getCurrentTraceId(), QTraceClientGetter.getClient().getNextChildSpanId());
    }

    public QTraceCallable(Callable<V> impl, String traceId, String nextChildSpanId) {
        this(impl, traceId, nextChildSpanId, null);
    }

    public QTraceCallable(Callable<V> impl, String traceId, String nextChildSpanId, String description) {
        this.impl = impl;
        this.traceId = traceId;
        this.nextChildSpanId = nextChildSpanId;
        this.description = description;
    }

    public V call() throws Exception {
        // Both ids must be present; if either is null, the task runs without opening a scope.
        if (traceId != null && nextChildSpanId != null) {
            QTraceScope chunk = QTraceClientGetter.getClient().startTrace(getDescription(),
                    new TraceInfo(traceId, nextChildSpanId));
            try {
                return impl.call();
            } finally {
                chunk.close();
            }
        } else {
            return impl.call();
        }
    }

    private String getDescription() {
        // Falls back to the name of the thread running the task, not the one that built the
        // wrapper.
        return (description == null) ? Thread.currentThread().getName() : description;
    }
}
