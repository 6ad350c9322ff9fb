/*
 * Wraps a Guava ListenableFuture so that listener callbacks run traced under a span fixed at
 * construction. Only addListener changes behaviour: each listener is wrapped in a QTraceListener
 * that carries parentSpan and opens a root scope on it around the callback. Cancellation, status
 * and both get calls pass straight through to the wrapped future.
 */
package qunar.tc.qtracer.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import qunar.tc.qtracer.Span;

public class QTraceFuture<V> implements ListenableFuture<V> {
    private ListenableFuture<V> proxy;
    private Span parentSpan;

    public QTraceFuture(ListenableFuture<V> proxy, Span parentSpan) {
        this.proxy = proxy;
        this.parentSpan = parentSpan;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        // A new QTraceListener is made per registration, so each callback opens and closes its own
        // scope on the same span.
        proxy.addListener(new QTraceListener(listener, this.parentSpan), executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return proxy.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return proxy.isCancelled();
    }

    @Override
    public boolean isDone() {
        return proxy.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return proxy.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return proxy.get(timeout, unit);
    }
}
