/*
 * Runs a Runnable inside a child span of the trace current at construction. The one-argument
 * constructor takes the trace id and reserves a child span id on the thread that builds the
 * wrapper. run() uses them to start a scope on the executing thread and closes it in finally, so
 * the span ends even when the task throws. With no current span at construction, both ids are null
 * and the task runs untraced.
 */
package qunar.tc.qtracer.concurrent;

import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.TraceInfo;
import qunar.tc.qtracer.impl.QTraceClientGetter;

public class QTraceRunnable implements Runnable {
    private final String traceId;
    private final String nextChildSpanId;
    private final Runnable runnable;
    private final String description;

    public QTraceRunnable(Runnable runnable) {
        // Each call reserves a fresh child index from the current span, so wrapping two tasks
        // gives two sibling ids such as 1.1 and 1.2.
        this(runnable, QTraceClientGetter.getClient().getCurrentTraceId(), QTraceClientGetter.getClient().getNextChildSpanId());
    }

    public QTraceRunnable(Runnable runnable, String traceId, String nextChildSpanId) {
        this(runnable, traceId, nextChildSpanId, null);
    }

    public QTraceRunnable(Runnable runnable, String traceId, String nextChildSpanId, String description) {
        this.traceId = traceId;
        this.nextChildSpanId = nextChildSpanId;
        this.runnable = runnable;
        this.description = description;
    }

    @Override
    public void run() {
        // A scope opens only when both ids exist; otherwise the task runs directly.
        if (traceId != null && nextChildSpanId != null) {
            QTraceScope chunk = QTraceClientGetter.getClient().startTrace(getDescription(),
                    new TraceInfo(traceId, nextChildSpanId));
            try {
                runnable.run();
            } finally {
                chunk.close();
            }
        } else {
            runnable.run();
        }
    }

    private String getDescription() {
        // Uses the executing thread's name when no description was given, e.g. a pool worker's
        // name.
        return (description == null) ? Thread.currentThread().getName() : description;
    }
}
