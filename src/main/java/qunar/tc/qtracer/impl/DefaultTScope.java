/*
 * Child scope: on construction it makes a child of the thread's current span and sets that child
 * as current. close stops the child, hands it to the receiver and restores the parent. detach
 * restores the parent without stopping or sending the child. Scopes must close in reverse order of
 * opening for the current span to unwind correctly.
 */
package qunar.tc.qtracer.impl;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.QTraceStatus;
import qunar.tc.qtracer.Receiver;
import qunar.tc.qtracer.Span;

class DefaultTScope implements QTraceScope {
    protected final Span parent;
    protected final Span current;
    protected final QTraceStatus status;
    protected final Receiver<BaseSpan> spanReceiver;

    public DefaultTScope(String msg, QTraceStatus status, Receiver<BaseSpan> spanReceiver) {
        this.status = status;
        this.spanReceiver = spanReceiver;
        this.parent = status.getCurrentSpan();

        // Requires a current span; the clients construct this only after finding one.
        this.current = parent.child(msg);
        status.setCurrentSpan(current);
    }

    @Override
    public void addAnnotation(String key, String value) {
        current.addKVAnnotation(key, value);
    }

    @Override
    public void addTimeAnnotation(String msg) {
        current.addTimelineAnnotation(msg);
    }

    @Override
    public void close() {
        if (current != null) {
            current.stop();
            // The receiver takes BaseSpan, so current must be a BaseSpan subclass such as
            // MilliSpan.
            spanReceiver.receive((BaseSpan) current);
        }
        status.setCurrentSpan(parent);
    }

    @Override
    public Span detach() {
        // The returned span is neither stopped nor sent, so the caller takes over ending it.
        status.setCurrentSpan(parent);
        return current;
    }
}
