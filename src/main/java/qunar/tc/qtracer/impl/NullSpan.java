/*
 * Children are NullSpans too, sharing the traceId and numbered from this span's counter, so a
 * whole unsampled subtree stays inert while its ids still propagate.
 */
package qunar.tc.qtracer.impl;

import java.util.concurrent.atomic.AtomicInteger;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.Span;

/**
 * 不采样的trace中的span: 什么都不记录, 也不发送, 只把traceId传递下去
 */
class NullSpan extends BaseSpan implements Span {
    /**
     * Atomic so that concurrent child creation never hands out the same suffix twice.
     */
    private final AtomicInteger index = new AtomicInteger(0);

    public NullSpan(String description, String traceId, String spanId) {
        super(description, traceId, spanId);
    }

    @Override
    public void stop() {
    }

    @Override
    public Span child(String description) {
        return new NullSpan(description, traceId, getChildNextId());
    }

    @Override
    public void addKVAnnotation(String key, String value) {
    }

    @Override
    public void addTimelineAnnotation(String message) {
    }

    @Override
    public String getChildNextId() {
        // Dotted hierarchical id: a parent "1.2" yields "1.2.1", then "1.2.2". The counter is
        // incremented before use, so numbering starts at 1.
        return spanId + "." + index.incrementAndGet();
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public String getSpanId() {
        return spanId;
    }

    @Override
    public boolean isLog() {
        return false;
    }
}
