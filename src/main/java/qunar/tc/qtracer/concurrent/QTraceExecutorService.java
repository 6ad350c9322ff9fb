/*
 * Decorator that changes only how tasks reach the delegate. Shutdown and termination calls pass
 * straight through, so the delegate's lifecycle is this executor's lifecycle.
 */
package qunar.tc.qtracer.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 提交的每个任务都以调用方trace的子span运行; submit/invokeAll/invokeAny都经过execute
 */
public class QTraceExecutorService extends AbstractExecutorService {
    private final ExecutorService delegate;

    public QTraceExecutorService(ExecutorService delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        // Wrapping happens on the submitting thread, before the delegate hands the task to a
        // worker.
        delegate.execute(new QTraceRunnable(command));
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // The returned pending tasks are the QTraceRunnable wrappers the delegate received, not
        // the original commands.
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
