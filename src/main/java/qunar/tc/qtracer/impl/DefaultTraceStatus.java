/*
 * Keeps the current span in one static ThreadLocal, so each thread has its own value and all
 * instances share it. remove clears only the calling thread's entry.
 */
package qunar.tc.qtracer.impl;

import qunar.tc.qtracer.QTraceStatus;
import qunar.tc.qtracer.Span;

class DefaultTraceStatus implements QTraceStatus {
    private static final ThreadLocal<Span> local = new ThreadLocal<Span>();

    @Override
    public void setCurrentSpan(Span span) {
        local.set(span);
    }

    @Override
    public void remove() {
        local.remove();
    }

    @Override
    public Span getCurrentSpan() {
        return local.get();
    }
}
