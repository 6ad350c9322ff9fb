/*
 * Static entry point over one shared trace client. The annotation calls go to the client's current
 * span, if there is one. The Runnable and Callable wrap methods return decorators that read the
 * current trace id and reserve a child span id at wrap time, so the work joins that trace wherever
 * it later runs.
 */
package qunar.tc.qtracer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import qunar.tc.qtracer.concurrent.QTraceCallable;
import qunar.tc.qtracer.concurrent.QTraceExecutorService;
import qunar.tc.qtracer.concurrent.QTraceRunnable;
import qunar.tc.qtracer.impl.QTraceClientGetter;

public class QTracer {
    /**
     * Resolved once, when the class loads. Every static method here delegates to this single
     * instance.
     */
    private static final QTraceClient client = QTraceClientGetter.getClient();

    public static void addKVAnnotation(String key, String value) {
        client.addAnnotationToCurrentSpan(key, value);
    }

    public static void addTimelineAnnotation(String message) {
        client.addTimelineAnnotationToCurrentSpan(message);
    }

    public static ExecutorService wrap(ExecutorService executorService) {
        return new QTraceExecutorService(executorService);
    }

    public static Runnable wrap(Runnable runnable) {
        return new QTraceRunnable(runnable);
    }

    public static <V> Callable<V> wrap(Callable<V> callable) {
        return new QTraceCallable<V>(callable);
    }

    // not provided for direct use
    private QTracer() {
    }
}
